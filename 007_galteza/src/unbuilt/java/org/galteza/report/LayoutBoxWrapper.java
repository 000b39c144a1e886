/*
 * Wraps a layout box's position, line extent and line number. The values are copied out of the
 * LayoutBox.Box on first access and the box is then dropped, so later moveBy shifts change only
 * this copy. union merges two wrappers on the same line into one bounding rectangle and returns
 * null for boxes on different lines.
 */
package org.galteza.report;

import org.galteza.pdf2.LayoutBox;

final class LayoutBoxWrapper {
	private LayoutBox.Box box;
	private float left, top, right, bottom;
	private float lineTop, lineBottom;
	private int lineNumber;

	public LayoutBoxWrapper() {
	}
	
	public LayoutBoxWrapper(LayoutBox.Box box) {
		this.box = box;
	}

	public String toString() {
		return "["+"l="+getLeft()+" t="+getTop()+" r="+getRight()+" b="+getBottom()+" lt="+lineTop+" lb="+lineBottom+" #"+lineNumber+"]";
	}
	
	/**
	 * Every accessor calls this while box is set, and clearing box afterwards makes the copy
	 * happen only once.
	 */
	private void loadFromBox() {
		left = box.getLeft();
		right = box.getRight();
		top = box.getTop();
		bottom = box.getBottom();
		lineTop = box.getLineTop();
		lineBottom = box.getLineBottom();
		lineNumber = box.getLineNumber();
		box = null;
	}

	public float getLeft()   {
		if (box!=null)
			loadFromBox();
		return left;
	}

	public float getRight()  {
		if (box!=null)
			loadFromBox();
		return right;
	}

	public float getTop()    {
		if (box!=null)
			loadFromBox();
		return top;
	}

	public float getBottom() {
		if (box!=null)
			loadFromBox();
		return bottom;
	}

	public float getWidth() {
		if (box!=null)
			loadFromBox();
		return right-left;
	}

	public float getHeight() {
		if (box!=null)
			loadFromBox();
		return top-bottom;
	}

	public float getLineNumber() {
		if (box!=null)
			loadFromBox();
		return lineNumber;
	}
	
	/**
	 * The line number is reduced by ln while all vertical values, including the line top and
	 * bottom, shift by y.
	 */
	public void moveBy(float x, float y, int ln) {
		if (box!=null)
			loadFromBox();
		left += x;
		right += x;
		top += y;
		bottom += y;
		lineTop += y;
		lineBottom += y;
		lineNumber -= ln;
	}

	/**
	 * If lbw1 is null, lbw2 is returned as is, and lbw2 must not be null. For example, l=0 r=10
	 * t=20 b=5 and l=8 r=15 t=18 b=2 on the same line give l=0 r=15 t=20 b=2, with the line top
	 * and bottom taken from lbw2.
	 */
	public static LayoutBoxWrapper union(LayoutBoxWrapper lbw1, LayoutBoxWrapper lbw2) {
		if (lbw1!=null && lbw1.box!=null)
			lbw1.loadFromBox();
		if (lbw2.box!=null)
			lbw2.loadFromBox();
		if (lbw1==null) {
			return lbw2;
		} else if (lbw2.lineNumber == lbw1.lineNumber) {
			LayoutBoxWrapper lbw = new LayoutBoxWrapper();
			lbw.left = (lbw1.left < lbw2.left) ? lbw1.left : lbw2.left;
			lbw.bottom = (lbw1.bottom < lbw2.bottom) ? lbw1.bottom : lbw2.bottom;
			lbw.right = (lbw1.right > lbw2.right) ? lbw1.right : lbw2.right;				
			lbw.top = (lbw1.top > lbw2.top) ? lbw1.top : lbw2.top;
			lbw.lineTop = lbw2.lineTop;
			lbw.lineBottom = lbw2.lineBottom;
			lbw.lineNumber = lbw1.lineNumber;
			return lbw;
		} else {
			return null;
		}
	}
}
