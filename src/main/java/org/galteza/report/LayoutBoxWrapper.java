package org.galteza.report;

import org.galteza.pdf2.LayoutBox;

@SuppressWarnings("nls")

/**
 * A Wrapper for LayoutBox.Box. The values are copied from the box
 * the first time any of them is needed.
 */
final class LayoutBoxWrapper
{
    private LayoutBox.Box box;
    private float left, top, right, bottom,lineTop,lineBottom;
    private int   lineNumber;

    public LayoutBoxWrapper()
    {
    }
    
    public LayoutBoxWrapper(LayoutBox.Box box)
    {
        this.box = box;
    }

    /**
     * getLeft is evaluated before lineTop, lineBottom and lineNumber are read, so those fields are
     * already captured.
     */
    public String toString()
    {
        return "["+
            "l="+getLeft()+
            " t="+getTop()+
            " r="+getRight()+
            " b="+getBottom()+
            " lt="+lineTop+
            " lb="+lineBottom+
            " #"+lineNumber+
            "]";
    }

    /**
     * Copies every value from the box once and then drops the box, so later getters skip this, and
     * changes made by moveBy are not overwritten.
     */
    private void capture()
    {
        left   = box.getLeft();
        right  = box.getRight();
        top    = box.getTop();
        bottom = box.getBottom();
        lineTop = box.getLineTop();
        lineBottom = box.getLineBottom();
        lineNumber = box.getLineNumber();
        box = null;
    }

    public float getLeft()
    {
        if (box != null)
            capture();
        return left;
    }
    
    public float getRight()
    {
        if (box != null)
            capture();
        return right;
    }
    
    public float getTop()
    {
        if (box != null)
            capture();
        return top;
    }
    
    public float getBottom()
    {
        if (box != null)
            capture();
        return bottom;
    }
    
    public float getWidth()
    {
        if (box != null)
            capture();
        return right - left;
    }
    
    public float getHeight()
    {
        if (box != null)
            capture();
        return top - bottom;
    }

    public float getLineNumber()
    {
        if (box != null)
            capture();
        return lineNumber;
    }

    public void moveBy(float x, float y, int p)
    {
        if (box != null)
            capture();
        left += x;
        right += x;
        top += y;
        bottom += y;
        lineTop += y;
        lineBottom += y;
        // Coordinates shift by adding, but the line number shifts by subtracting: moving line 5 by
        // p=2 gives 3.
        lineNumber -= p;
    }
    
    /**
     * One may be null, in which case two is returned after capture; two must not be null. Boxes on
     * different lines give null. The result keeps two's lineTop and lineBottom.
     */
    public static LayoutBoxWrapper union(LayoutBoxWrapper one, LayoutBoxWrapper two)
    {
        if (one != null && one.box != null)
            one.capture();
        if (two.box != null)
            two.capture();
        if (one == null)
            return two;
        if (two.lineNumber == one.lineNumber) {
            LayoutBoxWrapper ret = new LayoutBoxWrapper();
            ret.left   = (one.left < two.left) ? one.left : two.left;
            ret.bottom = (one.bottom < two.bottom) ? one.bottom : two.bottom;
            ret.right  = (one.right > two.right) ? one.right : two.right;
            ret.top    = (one.top > two.top) ? one.top : two.top;
            ret.lineTop = two.lineTop;
            ret.lineBottom = two.lineBottom;
            ret.lineNumber = one.lineNumber;
            return ret;                
        } else
            return null;
    }
}
