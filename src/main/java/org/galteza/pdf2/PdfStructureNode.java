package org.galteza.pdf2;

import org.galteza.util.SimplePath;

class PdfStructureNode extends StructureElement {
	private final ContentContext context; 
	private SimplePath path;

	/**
	 * Create a node in the structure tree. 
	 */
	PdfStructureNode(String name, ContentContext context) {
		super(StructureNamespaces.getURI("bfo"), name);
		this.context = context;
	}

	final ContentContext getContext() {
		return context;
	}
	
	/**
	 * Set the outline of this node from four corner points, given as x,y pairs.
	 */
	void setCorners(float[] path) {
		if (path != null) {
			this.path = new SimplePath();
			this.path.moveTo(path[0], path[1]);
			this.path.lineTo(path[2], path[3]);
			this.path.lineTo(path[4], path[5]);
			this.path.lineTo(path[6], path[7]);
			this.path.closePath();
		}
	}
	
	final PDFPage getPage2() {
		return context == null ? null : context.getPage();
	}
	
	SimplePath getPath() {
		return path;
	}
}
