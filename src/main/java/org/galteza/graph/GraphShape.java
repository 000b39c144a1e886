package org.galteza.graph;

import org.galteza.graph.output.Output;

/**
 * A shape in the 3-D model of a graph. Shapes are built in the units of the graph's data,
 * transformed into the view (after which Z points towards the viewer and only X and Y
 * are drawn), scaled onto the output and painted back to front.
 */
public abstract class GraphShape {

    protected String name;
    /** Shapes in a lower layer are painted before any shape of a higher one */
    int layer;

    protected GraphShape(String name) {
        this.name = name;
    }

    public String getName() { return name; }

    /** Move every point of this shape through the transform */
    abstract void transform(Transform t);

    /** The box this shape covers when drawn, text included, or null if it draws nothing */
    public abstract BoundingBox getBoundingBox();

    /** The box of the points of this shape alone (text counts by its anchor), or null */
    abstract BoundingBox getShapeBox();

    /** How near the viewer the shape is: the greater, the later it is painted */
    abstract double depth();

    public final void paint(Output out) {
        paint(out, true);
    }

    /**
     * Draw this shape.
     * @param removeBackface whether faces turned away from the viewer are left out
     */
    abstract void paint(Output out, boolean removeBackface);
}
