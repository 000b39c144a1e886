/*
 * A structure-tree node that points at one marked-content sequence inside its context's page or
 * other content stream. The constructor adds "page" and "stream" attributes that are worked out
 * again on each read from the owner document. attach builds the MCR dictionary on its first call
 * and reuses it after that. attach also gives the page a "Tabs" entry of "S" when it has none. The
 * flags and parent link are plain state for callers to set and read.
 */
package org.galteza.pdf2;

/**
 * A node in the structure tree that references the content stream.
 *
 */
class ContentMarkedRef extends PdfStructureNode {
	/**
	 * The marked-content-id. Only a non-negative value is written
	 * as the "mcid" attribute.
	 * 
	 * @see #getMcid()
	 */
	private final int mcid;
	private boolean marked, suppressed, started, ended, inline;
	private String altText; 
	private ContentMarkedRef parent;
	
	ContentMarkedRef(ContentContext context, int mcid) {
		super("bfo:content", context);
		this.mcid = mcid;
		
		setAttributeNode(new StructureAttribute("page", null) {
			@Override
			public String getValue() {
				PDFPage page = getPage2();
				StructureDocument doc;
				if (page != null && (doc = (StructureDocument) getOwnerDocument())!=null) {
					// Zero-based position of the page in the document's page list; "none" when
					// there is no owner document or the page is not in the list.
					int p = doc.getPDF().getPages().indexOf(page);
					if (p >= 0)
						return Integer.toString(p);
				}
				return "none";
			}
		});
		// A content stream that is not a page also needs its own identity recorded.
		if (!(getContext().getStream() instanceof PDFPage)) {
			setAttributeNode(new StructureAttribute("stream", null) {
				@Override
				public String getValue() {
					PDFObject stream = getContext().getStream();
					StructureDocument doc = (StructureDocument) getOwnerDocument();
					XRefTable.XRefEntry ref = doc == null ? null : doc.getPDF().getXref().findEntry(stream); 
					// Gives "objNum/gen", for example "12/0", when the stream has a
					// cross-reference entry, and otherwise the stream's hash in hex.
					return ref != null ? ref.getObjNum()+"/"+ref.getGen() : Integer.toHexString(stream.hashCode());
				}
			});
		}
		if (mcid >= 0)
			setAttribute("mcid", Integer.toString(mcid));
	}
	
	int getMcid() {
		return mcid;
	}
	
	void setInline(boolean inline) {
		this.inline = inline;
	}
	
	void setParent(ContentMarkedRef parent) {
		this.parent = parent;
	}
	
	ContentMarkedRef getParent()  {
		return parent;
	}
	
	boolean isInline() {
		return inline;
	}
	
	boolean isMarked() {
		return marked;
	}
	
	void mark() {
		marked = true;
	}
	
	void setSuppressed(boolean suppressed) {
		this.suppressed = suppressed;
	}

	void end() {
		ended = true;
	}
	
	void start() {
		started = true;
	}
	
	boolean isEnded() {
		return ended;
	}
	
	boolean isStarted() {
		return started;
	}	
	
	void setAltText(String alt) {
		altText = alt;
	}
	
	String getAltText() {
		return altText;
	}

	@Override
	void attach(StructureDocument document) {
		// The "Tabs" check below still runs on every attach.
		if (map == null) {
			map = new PDFDictionary("MCR");
			map.initialize();
			map.put("MCID", PDFNumber.valueOf(mcid));
			PDFObject object = getContext().getStream();
			if (object instanceof PDFPage) {
				map.put("Pg", (PDFPage)object);
			} else {
				// For a non-page stream, "Stm" names the stream and "Pg" still gives the page it
				// belongs to.
				map.put("Stm", object);
				map.put("Pg", getContext().getPage());
			}
		}
		PDFPage page = getContext().getPage();
		if (!page.has("Tabs")) {
			page.put("Tabs", new PDFName("S"));
		}
	}
	
}
