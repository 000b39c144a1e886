package org.galteza.pdf2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.galteza.util.BitStreamOutputStream;
import org.galteza.util.CountingOutputStream;

/**
 * pdf2 - Support for writing Linearized PDF
 *
 */
class LinearizedPdfWriter {

	/**
	 * A walk never enters another page and never follows a page's Parent. Otherwise each page's
	 * map would reach the whole page tree.
	 */
	private static final ReferenceFilter traversalFilter = new ReferenceFilter() {
		boolean isTraversable(PDFObject parent, PDFObject child) {
			return !(child instanceof PDFPage) && 
						(!(parent instanceof PDFPage) || child != ((PDFPage)parent).get("Parent"));
		}
	};

	private final PDF document;
	private final XRefTable xrefTable;
	private PDFDictionary linearizedDict;
	private PDFStream mainStream;
	private Map[] pageObjectMaps;
	private Map sharedObjectMap;
	private Set catalogObjects;
	private Set unsharedObjects;
	private List objectOrder;
	private List pages;
	private int pageCount;
	private int firstPageIndex;

	LinearizedPdfWriter(PDF document) {
		this.document = document;
		xrefTable = document.getXref();
		pageCount = document.getNumberOfPages();
		firstPageIndex = 0;
		linearizedDict = new PDFDictionary();
		mainStream = new PDFStream();
	}

	/**
	 * Build the LinearizedPdf framework. Main steps
	 * <ol><li> Resolve all external references
	 * <li> Work out which objects belong to each page and which are shared
	 * <li> Create the objectOrder Collection that describes the order in the file.
	 * </ol>
	 */
	void build() {
		// 1 - Collect the modified xref entries and resolve the references they hold
		List xrefEntries = new ArrayList();
		// Walks every xref section through getPrev and keeps only modified entries.
		XRefTable xref = xrefTable;
		do {
			Iterator i = xref.entryIterator();
		    while (i.hasNext()) {
				XRefTable.XRefEntry e = (XRefTable.XRefEntry)i.next();
				if (e.isModified())
					xrefEntries.add(e);
			}
			xref = xref.getPrev();
		} while (xref != null);
		// After this, dictionaries and arrays hold target objects instead of IndirectReferences,
		// so the walks below see the objects themselves.
		resolveReferences(xrefEntries);

		// 2 - Collect the catalog objects and find the first page
		catalogObjects = findCatalogRoots();

		// 3 - Build a Map for each page to work out what objects get into each page.
		// References to the same objects are shared between the Maps.
		pageObjectMaps = new Map[pageCount];
		pages = new ArrayList(document.getPages());
		for (int i=0;i<pageCount;i++) {
			PDFPage p = (PDFPage)pages.get(i);
			pageObjectMaps[i] = new LinkedHashMap();
			collectReachable(p, pageObjectMaps[i], traversalFilter);
		}
		// Outline objects are filed under the first page, so findCatalogRoots must already have
		// set firstPageIndex.
		if ("UseOutlines".equals(document.getOption("pagemode"))) {
			collectReachable(document.getDictionary("Root").getDictionary("Outlines"), 
					pageObjectMaps[firstPageIndex], traversalFilter);
		}

		// 4 - Work out which objects are shared between pages or with the catalog
		sharedObjectMap = new LinkedHashMap();
		// An object becomes shared when it is seen a second time, whether the first sighting was
		// in the catalog or an earlier page.
		Set sharedObjects = new HashSet();
		sharedObjects.addAll(catalogObjects);
		for (int i=0;i<pageCount;i++) {
			Iterator j = pageObjectMaps[i].keySet().iterator();
			while (j.hasNext()) {
				PDFObject o = (PDFObject)j.next();
				if (sharedObjects.contains(o)) {
					sharedObjectMap.put(o, null); // Value is filled at write time
				} else 
					sharedObjects.add(o);
			}
		}

		// 5 - Find modified objects that aren't collected from any page or the catalog
		unsharedObjects = new LinkedHashSet();
		for (Iterator i = xrefEntries.iterator(); i.hasNext();) {
			XRefTable.XRefEntry p = (XRefTable.XRefEntry)i.next();
			PDFObject object = p.getObject();
			if (!sharedObjects.contains(object) && p.isModified())
				unsharedObjects.add(object);
		}

        // 6 - Build the ordered list of objects to write
		objectOrder = new ArrayList(xrefEntries.size()+2);
		
		for (int i=0;i<pageCount;i++) { // Write all other pages
			if (i != firstPageIndex) {
				Iterator j = pageObjectMaps[i].keySet().iterator();
				while (j.hasNext()) {
					PDFObject o = (PDFObject)j.next();
					if (!sharedObjectMap.containsKey(o)) // must do *after* we've collected all the shared objects
						objectOrder.add(o);
				}
			}
		}

		sharedObjectMap.keySet().removeAll(catalogObjects); // Catalog objects always get written immediately prior to the first page
		// Shared objects reachable from the first page are written with it. Other pages get their
		// ids through the first page's map in computePageHints.
		sharedObjectMap.keySet().removeAll(pageObjectMaps[firstPageIndex].keySet());
		objectOrder.addAll(sharedObjectMap.keySet()); // Write shared objects (general resources etc)

		objectOrder.addAll(unsharedObjects);				// Write non-shared objects that aren't attached to pages

		// The list ends with the linearization dictionary, the catalog objects, the first page and
		// the hint stream.
		objectOrder.add(linearizedDict);
		objectOrder.addAll(catalogObjects);					// Write all objects attached to the catalog
		objectOrder.addAll(pageObjectMaps[firstPageIndex].keySet());		// Write First Page

		objectOrder.add(mainStream);
		// The hint stream is finished empty here so it has data and a Length. render() refills it
		// once offsets are known.
		PDFStreamWriter cw = new PDFStreamWriter(mainStream);
		cw.finish();
	}

	/**
	 * Get the list of objects, in write order, to write to the file
	 */
	List getObjectOrder() {
		return objectOrder;
	}

	/**
	 * Resolve all References reachable from the objects of the collection by replacing
	 * the references with direct references to their targets. References in
	 * dictionaries that resolve to null are removed.
	 */
	private void resolveReferences(Collection objects) {
		Stack stack = new Stack();
		// The document is pushed only once, so it is processed in the pass for the first entry
		// only.
		stack.push(document);
		Iterator i = objects.iterator();
		while (i.hasNext()) {
			XRefTable.XRefEntry p = (XRefTable.XRefEntry)i.next();
			stack.push(p.getObject());
			while(!stack.isEmpty()) {
				PDFObject o = (PDFObject)stack.pop();
				if (o instanceof PDFWrapperObject)
					o = ((PDFWrapperObject)o).getValue();
				if (o instanceof PDFStream)
					o = ((PDFStream)o).getDict();
				if (o instanceof PDFDictionary) {
					PDFDictionary.EntryCursor c = ((PDFDictionary)o).cursor();
					while(c.next()) {
						// Dictionary entries that resolve to NULL are removed. Only direct
						// dictionaries are descended into; referenceable ones are not.
						PDFObject value = c.getObjectOrRef();
						if (value instanceof IndirectReference) {
							PDFObject r = ((IndirectReference)value).resolve();
							if (r == PDFObject.NULL) {
								c.remove();
							} else {
								c.setObject(r);
							}
						} else if (!value.isReferenceable() && value.isContainer())
							stack.push(value);
					}
				} else if (o instanceof PDFArray) {
					PDFArray array = (PDFArray)o;
					for (int j=0;j<array.size();j++) {
						PDFObject item = array.getRaw(j);
						if (item instanceof IndirectReference) {
							// Unlike dictionaries, array slots keep a resolved NULL.
							array.set(j, ((IndirectReference)item).resolve());
						} else if (!item.isReferenceable() && item.isContainer())
							stack.push(item);
					}
				}
			}
		}
	}

	/**
	 * Build the Dictionary that will appear in the Linearized block. 
	 * <ul><li><strong>localOffset</strong> the local offset of the hint stream</li>
	 *		<li><strong>hintSize</strong> the size of the hint stream</li>
	 *		<li><strong>fileSize</strong> the length of the complete file</li>
	 *		<li><strong>xrefOffset</strong> the offset of the XRef table</li>
	 * </ul>
	 */
	PDFDictionary buildLinearizedDict(int localOffset, int hintSize, int fileSize, int xrefOffset) {
		linearizedDict.put("Linearized", new PDFNumber(1));
		linearizedDict.put("L", new PDFNumber(fileSize));
		PDFArray h = new PDFArray(2);
		h.add(new PDFNumber(localOffset));
		h.add(new PDFNumber(hintSize));
		linearizedDict.put("H", h);
		linearizedDict.put("O", new PDFNumber(xrefTable.findEntry((PDFPage)pages.get(firstPageIndex)).getObjNum()));
		linearizedDict.put("N", new PDFNumber(pageCount));
		// T and E are moved on by hintSize. xrefOffset and object 1's offset must therefore come
		// from a layout that does not yet count the hint stream's bytes.
		linearizedDict.put("T", new PDFNumber(xrefOffset+hintSize));
		XRefTable.XRefEntry p = xrefTable.findEntryByNum(1,0);
		linearizedDict.put("E", new PDFNumber(p.getOffset()+hintSize));
		return linearizedDict;
	}

	/**
	 * Render the main Linearized PDFStream that describes the offsets and size of
	 * objects needed for Linearized Pdf to work. This method is called after
	 * the objects and offsets are known, and can't be called before then.
	 * The stream contains the Page Hints followed by the Shared Hints.
	 */
	PDFStream render() throws IOException {
		// Shared hints must be written first, because that numbers the first-page and shared
		// objects that computePageHints reads. They are buffered so they can follow the page hints
		// in the stream.
		ByteArrayOutputStream bais = new ByteArrayOutputStream();
		writeSharedHints(bais);
		PDFStreamWriter content = new PDFStreamWriter(mainStream);
		CountingOutputStream baos = new CountingOutputStream(content.getOutputStream());
		writePageHints(baos);
		// S is the byte offset of the shared hint table, which equals the length of the page hint
		// table.
		mainStream.getDict().put("S", new PDFNumber(baos.tell()));
		baos.write(bais.toByteArray());
		baos.close();
		content.finish();
		return mainStream;
	}

	/**
	 * Collect the catalog and the objects attached to it: the PageMode and OpenAction
	 * if they are referenceable, the AcroForm and the Encrypt entry. If the OpenAction
	 * points to a page, that page becomes the first page.
	 * @return the set of catalog objects
	 */
	private Set findCatalogRoots() {
		Map catalogPageMap = new LinkedHashMap();
		PDFDictionary rootDict = document.getDictionary("Root");
		PDFAction oa = rootDict.getAction("OpenAction");
		PDFName pagemode = rootDict.getName("PageMode");
		PDFDictionary acroForm = rootDict.getDictionary("AcroForm");
		PDFDictionary encryptionDict = document.getDictionary("Encrypt");
		catalogPageMap.put(rootDict, null);
		if (pagemode != null && pagemode.isReferenceable())
			catalogPageMap.put(pagemode, null);
		if (oa != null) {
			if (oa.isReferenceable())
				catalogPageMap.put(oa, null);
			PDFPage dest = oa.getPage();
			if (dest != null) {
				// A page number of 0 or less gives first page index 0.
				int pageno = dest.getPageNumber()-1;
				firstPageIndex = Math.max(0, pageno);
			}
		}
		if (acroForm != null)
			catalogPageMap.put(rootDict.getDictionary("AcroForm"), null);
		if (encryptionDict != null)
			catalogPageMap.put(encryptionDict, null);
		// Drops a null key in case one of the lookups above returned null. The LinkedHashMap keeps
		// Root first.
		catalogPageMap.remove(null);
		return catalogPageMap.keySet();
	}

	/**
	 * Smallest i with v < 2^i: 0 gives 0, 1 gives 1, 255 gives 8, 256 gives 9. A negative v gives
	 * 0.
	 */
	private static final int bitsRequired(int v) {
		for (int i=0;i<33;i++) {
			if (v < (1L << i))
				return i;
		}
		throw new IllegalArgumentException(Integer.toString(v));
	}

	/**
	 * Work out and write the Page Hints.
	 */
	private void writePageHints(CountingOutputStream bout) throws IOException {
		BitStreamOutputStream bs = new BitStreamOutputStream(bout);

		int minobjcount = Integer.MAX_VALUE;
		int minlength = Integer.MAX_VALUE;
		int minshared = Integer.MAX_VALUE;
		int minid = Integer.MAX_VALUE;
		int minshareid = Integer.MAX_VALUE;
		int minstofs = Integer.MAX_VALUE;
		int minendofs = Integer.MAX_VALUE;

		int maxobjcount = 0;
		int maxlength = 0;
		int maxshared = 0;
		int maxid = 0;
		int maxshareid = 0;
		int maxstofs = 0;
		int maxendofs = 0;

		int sharedRefBits = 4;
		int diffBits = 8;

		PageHintInfo[] pageInfo = new PageHintInfo[pageCount];
		for (int p=0;p<pageCount;p++) {
			PageHintInfo pi = pageInfo[p] = computePageHints(p);
			minobjcount = Math.min(minobjcount, pi.objectCount);
			maxobjcount = Math.max(maxobjcount, pi.objectCount);
			minlength = Math.min(minlength, pi.length);
			maxlength = Math.max(maxlength, pi.length);
			// The first page is left out of the shared-reference ranges unless it is the only
			// page. Its lists are emptied below, as the first page lists no shared objects.
			if (p != firstPageIndex || pageCount == 1) { // The first Page gets excluded from this
				int len = pi.objectIds.length;
				minshared = Math.min(minshared, len);
				maxshared = Math.max(maxshared, len);
				for (int i=0;i<len;i++) {
					minid = Math.min(minid, pi.objectIds[i]);
					maxid = Math.max(maxid, pi.objectIds[i]);
				}
				for (int i=0;i<len;i++) {
					minshareid = Math.min(minshareid, pi.sharedIds[i]);
					maxshareid = Math.max(maxshareid, pi.sharedIds[i]);
				}
			}

			minstofs = Math.min(minstofs, pi.offset);
			maxstofs = Math.max(maxstofs, pi.offset);
			minendofs = Math.min(minendofs, pi.endOffset);
			maxendofs = Math.max(maxendofs, pi.endOffset);
		}

		XRefTable.XRefEntry first = xrefTable.findEntry((PDFPage)pages.get(firstPageIndex));
		int offset = first.getOffset();

		bs.write(minobjcount, 32); // least nobjects per page
		
		bs.write(offset, 32); // first page location

		int diff1 = bitsRequired(maxobjcount - minobjcount);
		bs.write(diff1, 16); 

		bs.write(minlength, 32); // least length of page
		int diff2 = bitsRequired(maxlength - minlength);
		bs.write(diff2, 16); 

		// offset is always 0 from computePageHints, so diff3 is 0 and its section writes no bits.
		bs.write(minstofs, 32);
		int diff3 = bitsRequired(maxstofs - minstofs);
		bs.write(diff3, 16); 

		bs.write(minendofs, 32);
		int diff7 = bitsRequired(maxendofs - minendofs);
		bs.write(diff7, 16); 

		// Counts and ids are written as they are, not relative to a minimum, so the width comes
		// from the maximum.
		int diff4 = bitsRequired(maxshared);
		bs.write(diff4, 16); 

		int diff5 = bitsRequired(maxid);
		bs.write(diff5, 16); 

		bs.write(sharedRefBits, 16);
		bs.write(diffBits, 16);

		pageInfo[firstPageIndex].objectIds = pageInfo[firstPageIndex].sharedIds = new int[0];

		for (int p=0;p<pageCount;p++)
			bs.write(pageInfo[p].objectCount-minobjcount, diff1);
	    bs.flush();

	    for (int p=0;p<pageCount;p++)
			bs.write(pageInfo[p].length-minlength, diff2);
	    bs.flush();

	    for (int p=0;p<pageCount;p++)
			bs.write(pageInfo[p].objectIds.length, diff4);
	    bs.flush();

		for (int p=0;p<pageCount;p++) {
			for (int i=0;i<pageInfo[p].objectIds.length;i++)
				bs.write(pageInfo[p].objectIds[i], diff5);
		}
	    bs.flush();

		for (int p=0;p<pageCount;p++) {
			for (int i=0;i<pageInfo[p].objectIds.length;i++)
				bs.write(pageInfo[p].sharedIds[i], sharedRefBits);
		}
	    bs.flush();

	    for (int p=0;p<pageCount;p++)
			bs.write(pageInfo[p].offset-minstofs, diff3);
	    bs.flush();

	    for (int p=0;p<pageCount;p++)
			bs.write(pageInfo[p].endOffset-minendofs, diff7);
	    bs.flush();
	}

	/**
	 * Precondition: writeSharedHints has run. Otherwise map values are null and the Integer
	 * unboxing fails.
	 */
	private PageHintInfo computePageHints(int p) {
		PDFPage page = (PDFPage)pages.get(p);

		List objectIds = new ArrayList();
		int count = 0;
		Iterator i = pageObjectMaps[p].keySet().iterator();
		while (i.hasNext()) {
			PDFObject o = (PDFObject)i.next();
			// Shared objects take their shared id. Objects also on the first page take that page's
			// id. Only the rest count as the page's own objects.
			if (sharedObjectMap.containsKey(o))
				objectIds.add(sharedObjectMap.get(o));
			else if (p != firstPageIndex && pageObjectMaps[firstPageIndex].containsKey(o))
				objectIds.add(pageObjectMaps[firstPageIndex].get(o));
			else
				count++;
		}
		int sharedCount = objectIds.size();

        XRefTable.XRefEntry page2 = xrefTable.findEntry(page);
        int startofs = page2.getOffset();
		// The page's own objects are assumed to be numbered consecutively after the page object.
		// For example, page object 10 with 4 own objects ends where object 14 starts. The first
		// page's section ends where object 1 starts instead.
		int nextpageobjnum = p == firstPageIndex ? 1 : page2.getObjNum() + count;
        XRefTable.XRefEntry nextpage2 = xrefTable.findEntryByNum(nextpageobjnum, 0);
		int pageoffset = nextpage2.getOffset();
		PageHintInfo pi = new PageHintInfo();
		pi.objectCount = count;
		pi.length = pageoffset - startofs;
		pi.objectIds = new int[sharedCount];
		pi.sharedIds = new int[sharedCount];
		pi.offset = 0;
		// endOffset equals length because offset is always 0.
		pi.endOffset = pi.length;
		for (int j=0;j<sharedCount;j++) {
			pi.objectIds[j] = ((Integer)objectIds.get(j)).intValue();
			pi.sharedIds[j] = 0;
		}
		return pi;
	}

	/**
	 * Work out and write the Shared Hints. This also numbers the objects of the
	 * first page and the shared objects, storing the number as the value in their Maps.
	 */
	private void writeSharedHints(OutputStream out) throws IOException {
		BitStreamOutputStream bs = new BitStreamOutputStream(out);
		
		// Ids run from 0, first-page objects first, then shared objects. firstEntry is the first
		// shared object, and stays null if nothing is shared.
		int idCount = pageObjectMaps[firstPageIndex].size() + sharedObjectMap.size();
		int minlength = Integer.MAX_VALUE;
		int maxlength = 0;
		int[] lengths = new int[idCount];

		int idPtr = 0;
		XRefTable.XRefEntry firstEntry = null;
		Iterator i = pageObjectMaps[firstPageIndex].entrySet().iterator();
		Map.Entry o = null;
		do {
			Map.Entry next = null;
			o = null;
			if (i.hasNext()) {
				o = (Map.Entry)i.next();
			} else if (firstEntry == null) {
				i = sharedObjectMap.entrySet().iterator();
				o = next = i.hasNext() ? (Map.Entry)i.next() : null;
			}
	
			if (o != null) {
				XRefTable.XRefEntry entry = xrefTable.findEntry((PDFObject)o.getKey());
				if (o == next) {
					firstEntry = entry;
				}
				lengths[idPtr] = entry.getLength();
				minlength = Math.min(minlength, lengths[idPtr]);
				maxlength = Math.max(maxlength, lengths[idPtr]);
				// This id is what computePageHints reads back from the maps.
				o.setValue(new Integer(idPtr++));
			}
		} while(o != null);

		bs.write(firstEntry == null ? 0 : firstEntry.getObjNum(), 32);
		bs.write(firstEntry == null ? 0 : firstEntry.getOffset(), 32);

		bs.write(pageObjectMaps[firstPageIndex].size(), 32);
		bs.write(sharedObjectMap.size()+pageObjectMaps[firstPageIndex].size(), 32);

		bs.write(0, 16);

		bs.write(minlength, 32);
		// At least 1 bit per length, even when all lengths are equal.
		int bits = Math.max(1, bitsRequired(maxlength - minlength));
		bs.write(bits, 16);

		for (int j=0;j<idCount;j++)
			bs.write(lengths[j]-minlength, bits);
	    bs.flush();

		for (int j=0;j<idCount;j++) // a zero flag bit for each object
			bs.write(0, 1);
	    bs.flush();
	}

	/**
	 * Recursively walk the PDFObject trees starting at root
	 * and collect all the Objects within so we can work out
	 * which objects on a page and attached to what.
	 */
	private void collectReachable(PDFObject root, Map map, ReferenceFilter filter) {
		map.put(root, null);
		Stack stack = new Stack();
		stack.push(root);
		while (!stack.isEmpty()) {
			PDFObject o = (PDFObject)stack.pop();
			Iterator i = o.childIterator();
			while (i.hasNext()) {
				PDFObject child = (PDFObject)i.next();
				// Referenceable children are walked recursively, and only once per map, which
				// stops cycles. Direct dictionaries go on the stack.
				if (child.isReferenceable()) {
					if (filter.isTraversable(o, child) && !map.containsKey(child))
						collectReachable(child, map, filter);
				} else if (child.isContainer()) {
					stack.push(child);
				}
			}
		}
	}


	/**
	 * A container which hosts the information we will put in the Page Hint Table
	 * for a particular Page
	 */
	private static class PageHintInfo {
		int objectCount;
		int length;
		int offset;		// offset of shared object references in content stream. Assume 0
		int endOffset;
		int[] objectIds;
		int[] sharedIds;
	}

	/**
	 * Used while collecting references to know which can be followed
	 */
	private abstract static class ReferenceFilter {
		abstract boolean isTraversable(PDFObject parent, PDFObject child);
	}

}
