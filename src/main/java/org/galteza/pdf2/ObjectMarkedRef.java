package org.galteza.pdf2;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.galteza.util.SimplePath;
import org.w3c.dom.UserDataHandler;

/**
 * A node in the structure tree that references an object,
 * typically an annotation.
 *
 */
class ObjectMarkedRef extends PdfStructureNode {
	
	private PDFObject object;
	
	ObjectMarkedRef(ContentContext context, PDFObject object) {
		super((object instanceof PDFAnnotation) ? "bfo:annotation" : "bfo:xobject", context);
		// This goes through the override below, so the object is stored in the field. A null or
		// non-PDFObject argument throws here.
		setUserData("object", object, null);
		setAttributeNode(new StructureAttribute("page", null) {
			@Override
			public String getValue() {
				if (ObjectMarkedRef.this.object instanceof PDFAnnotation) {
					PDFAnnotation annotation = (PDFAnnotation) ObjectMarkedRef.this.object;
					PDFPage page = annotation.getPage();
					StructureDocument doc;
					if (page != null && (doc = (StructureDocument) getOwnerDocument())!=null) {
						int p = doc.getPDF().getPages().indexOf(page);
						if (p >= 0)
							return Integer.toString(p);
					}
				}
				return "none";
			}
		});
		// The annotation's position in its page's annotation list, or "none" if it has no page or
		// is not listed.
		setAttributeNode(new StructureAttribute("index", null) {
			@Override
			public String getValue() {
				if (ObjectMarkedRef.this.object instanceof PDFAnnotation) {
					PDFAnnotation annotation = (PDFAnnotation) ObjectMarkedRef.this.object;
					PDFPage page = annotation.getPage();
					if (page != null) {
						int p = page.getAnnotations().indexOf(annotation);
						if (p >= 0)
							return Integer.toString(p);
					}
				}
				return "none";
			}
		});
		// Empty string when the object is not an annotation or has no Contents.
		setAttributeNode(new StructureAttribute("alt", null) {
			@Override
			public String getValue() {
				if (ObjectMarkedRef.this.object instanceof PDFAnnotation) {
					PDFAnnotation annotation = (PDFAnnotation) ObjectMarkedRef.this.object;
					String alt = annotation.getContents();
					if (alt != null)
						return alt;
				}
				return "";
			}
		});
		StructureElement objr = this;
		objr.setLeaf(true);
	}	
	
	@Override
	void attach(StructureDocument document) {
		// Reused across attaches; Obj and Pg are only rewritten when they differ.
		if (map == null) {
			map = new PDFDictionary("OBJR");
			map.initialize();
		}
		if (map.get("Obj") != object)
			map.put("Obj", object);
		if (object instanceof PDFAnnotation) {
			PDFPage page = ((PDFAnnotation)object).getPage();
			// An annotation not on any page drops the dictionary, so the next attach rebuilds it.
			if (page == null) {
				map = null;
				return;
			} else if (map.get("Pg") != page) {
				map.put("Pg", page);
			}
			// An existing Tabs value is kept, as for content references.
			if (!page.has("Tabs"))
				page.put("Tabs", new PDFName("S"));
		}
	}
	
	@Override
	public Object getUserData(String key) {
		if ("object".equals(key)) {
			return object;
		} else {
			return super.getUserData(key);
		}
	}
	
	@Override
	public Object setUserData(String key, Object value, UserDataHandler handler) {
		// Only the "object" key is handled here. It is held in the field rather than the generic
		// user data, and the handler is ignored.
		if (!"object".equals(key)) {
			return super.setUserData(key, value, handler);
		} else if (value == null) {
			throw new IllegalArgumentException("Objects cannot be null");
		} else if (!(value instanceof PDFObject)) {
			throw new IllegalArgumentException("Object must be a PDF Object");
		} else {
			object = (PDFObject) value;
			// Keeps an already built OBJR dictionary pointing at the new object.
			if (map != null) {
				map.put("Obj", object);
			}
			return value;
		}
	}

	@Override
	SerializedElement serialize(StructureDocument document, boolean define, OutputProfiler profiler, int contextids) {
		// The caller's contextids value is always replaced by 2.
		return super.serialize(document, define, profiler, 2);
	}
	
	PDFObject getObject() {
		return object;
	}
	
	@Override
	SimplePath getPath() {
		if (object instanceof PDFAnnotation) {
			PDFAnnotation annotation = (PDFAnnotation) object;
			// Links return their own corner shape; other annotations trace their rectangle.
			if (annotation instanceof AnnotationLink) {
				return (SimplePath)(((AnnotationLink)annotation).getCornersAsShape());
			} else {
				float[] rect = annotation.getRectangle();
				SimplePath path = new SimplePath();
				// For rectangle {10,20,110,70} this traces (10,20),(10,70),(110,70),(110,20) and
				// closes.
				path.moveTo(rect[0], rect[1]);
				path.lineTo(rect[0], rect[3]);
				path.lineTo(rect[2], rect[3]);
				path.lineTo(rect[2], rect[1]);
				path.closePath();
				return path;
			}
		} else {
			return super.getPath();
		}
	}
	
	static boolean isMarkupAnnotation(PDFAnnotation annotation) {
		// Caret and Redact are matched by type name rather than by class.
		if (annotation instanceof AnnotationNote 
			|| annotation instanceof AnnotationNote
			|| annotation instanceof AnnotationShape
			|| annotation instanceof AnnotationMarkup
			|| annotation instanceof AnnotationStamp
			|| annotation.getType().equals("Caret")
			|| annotation.getType().equals("Redact")) {
			return true;
		}
		return false;
	}
	
	/**
	 * Return true if annotation represents a printer's mark rather than a real object,
	 * judged from its flags, its type, or a Widget annotation with zero width and height.
	 */
	static boolean isPrinterMark(PDFAnnotation annotation) {
		// Any one test is enough. A Widget counts only when both its width and its height are
		// zero.
		return annotation.isFlagSet(1) || (annotation.isFlagSet(6) && !annotation.isFlagSet(9))
			|| "PrinterMark".equals(annotation.getType())
			|| (annotation instanceof WidgetAnnotation && annotation.getRectangle()[2] == annotation.getRectangle()[0] && annotation.getRectangle()[3] == annotation.getRectangle()[1]);
	}
	
	/**
	 * Returns true if annotation represents an object that is off-page, either because 
	 * it is a Popup or Hidden has been set, or (heuristically) the bounds are not within the ViewBox.
	 * As with isPrinterMark, this is an educated guess.
	 */
	static boolean isOffPage(PDFAnnotation annotation) {
		// Popups and annotations with the Hidden flag are off-page without looking at their
		// rectangle.
		boolean onPage = !("Popup".equals(annotation.getType())
						|| annotation.isFlagSet(2));
		if (onPage) {
			float[] rect = annotation.getRectangle();
			if (rect != null) {
				Rectangle2D crop = new PdfRectangle(rect).toRectangle2D();
				Rectangle2D vba = new PdfRectangle(annotation.getPage().getBox("ViewBox")).toRectangle2D();
				if ((crop.getWidth() != 0 && crop.getHeight() != 0)) {
					onPage = vba.contains(crop);
				} else {
					// Rectangle2D.contains() is false for a rectangle of zero width or height, so such an
					// annotation is tested by its lower-left corner alone.
					onPage = vba.contains(new Point2D.Double(crop.getMinX(), crop.getMinY()));
				}
			} else {
				// An annotation without a rectangle counts as off-page.
				onPage = false;
			}
		}
		return !onPage;
	}

}
