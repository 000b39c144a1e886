package org.galteza.graph;

import org.galteza.graph.output.Output;

/**
 * A piece of text in the graph, anchored at a point and aligned to it by its style.
 * The anchor moves with the graph; the text stays upright and keeps its size.
 */
public class ValueLabel extends GraphShape {

    private static Output output;

    private final String text;
    private Point anchor;
    private final Style style;

    /**
     * Set the output that text is measured on.
     */
    public static void setOutput(Output out) {
        output = out;
    }

    public ValueLabel(String text, Point anchor, Style style) {
        super(text);
        this.text = text;
        this.anchor = anchor;
        this.style = style;
        this.layer = 1;
    }

    void transform(Transform t) {
        anchor = t.apply(anchor);
    }

    public BoundingBox getBoundingBox() {
        BoundingBox b = output.getTextBox(text, style);
        return new BoundingBox(new Point(anchor.x() + b.getMinX(), anchor.y() + b.getMinY(), anchor.z()),
                               new Point(anchor.x() + b.getMaxX(), anchor.y() + b.getMaxY(), anchor.z()));
    }

    BoundingBox getShapeBox() {
        return new BoundingBox(anchor, anchor);
    }

    double depth() { return anchor.z(); }

    void paint(Output out, boolean removeBackface) {
        out.text(text, anchor.x(), anchor.y(), style);
    }
}
