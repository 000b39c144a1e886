package org.galteza.graph;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.galteza.graph.output.Output;

/**
 * A shape made of other shapes: the whole canvas of a graph, its title and key boxes,
 * and each bar. The parts are painted back to front, unless the shape is ordered, when
 * they are painted in the order they were added.
 */
public class BarShape extends GraphShape {

    protected final List shapes = new ArrayList();
    boolean ordered;
    private boolean fixedAspect;
    private boolean removeBackface = true;

    public BarShape() {
        this(null);
    }

    protected BarShape(String name) {
        super(name);
    }

    public void add(GraphShape s) {
        shapes.add(s);
    }

    public void setFixedAspect(boolean b) { this.fixedAspect = b; }
    public void setRemoveBackface(boolean b) { this.removeBackface = b; }

    void transform(Transform t) {
        for (int i = 0; i < shapes.size(); i++)
            ((GraphShape) shapes.get(i)).transform(t);
    }

    public BoundingBox getBoundingBox() {
        BoundingBox bb = null;
        for (int i = 0; i < shapes.size(); i++) {
            BoundingBox b = ((GraphShape) shapes.get(i)).getBoundingBox();
            if (b != null)
                bb = bb == null ? b : bb.superset(b);
        }
        return bb;
    }

    BoundingBox getShapeBox() {
        BoundingBox bb = null;
        for (int i = 0; i < shapes.size(); i++) {
            BoundingBox b = ((GraphShape) shapes.get(i)).getShapeBox();
            if (b != null)
                bb = bb == null ? b : bb.superset(b);
        }
        return bb;
    }

    double depth() {
        BoundingBox b = getShapeBox();
        return b == null ? 0 : (b.getMinZ() + b.getMaxZ()) / 2;
    }

    /**
     * Move this shape, unscaled, against one side of the box, centred along that side.
     * @param where 1 bottom, 2 right, 4 top, 8 left
     */
    public void slideTo(BoundingBox bb, int where) {
        BoundingBox b = getBoundingBox();
        if (b == null)
            return;
        double dx = bb.center().x() - b.center().x(), dy = bb.center().y() - b.center().y();
        if (where == 1) dy = bb.getMinY() - b.getMinY();
        if (where == 4) dy = bb.getMaxY() - b.getMaxY();
        if (where == 2) dx = bb.getMaxX() - b.getMaxX();
        if (where == 8) dx = bb.getMinX() - b.getMinX();
        transform(new Transform(0, 0, 0, 1, 1, 1, dx, dy, 0));
    }

    /**
     * Scale and move this shape so that it fills the box, text included. Text keeps its
     * size, so the points are fitted first and the box is then narrowed by what the text
     * juts out.
     */
    public void scaleTo(BoundingBox bb) {
        double l = 0, r = 0, t = 0, btm = 0;
        for (int pass = 0; pass < 3; pass++) {
            BoundingBox s = getShapeBox();
            if (s == null)
                return;
            double tw = bb.getWidth() - l - r, th = bb.getHeight() - t - btm;
            double sx = s.getWidth() == 0 ? 1 : Math.max(tw, 1e-6) / s.getWidth();
            double sy = s.getHeight() == 0 ? 1 : Math.max(th, 1e-6) / s.getHeight();
            if (fixedAspect)
                sx = sy = Math.min(sx, sy);
            double sz = Math.min(sx, sy);
            double cx = bb.getMinX() + l + tw / 2, cy = bb.getMinY() + btm + th / 2;
            transform(new Transform(0, 0, 0, sx, sy, sz, cx - sx * s.center().x(), cy - sy * s.center().y(), -sz * s.center().z()));
            BoundingBox f = getBoundingBox();
            l += Math.max(0, bb.getMinX() - f.getMinX());
            r += Math.max(0, f.getMaxX() - bb.getMaxX());
            btm += Math.max(0, bb.getMinY() - f.getMinY());
            t += Math.max(0, f.getMaxY() - bb.getMaxY());
        }
    }

    void paint(Output out, boolean removeBackface) {
        List l = new ArrayList(shapes);
        if (!ordered) {
            Collections.sort(l, new Comparator() {
                public int compare(Object a, Object b) {
                    GraphShape s1 = (GraphShape) a, s2 = (GraphShape) b;
                    if (s1.layer != s2.layer)
                        return s1.layer < s2.layer ? -1 : 1;
                    return Double.compare(s1.depth(), s2.depth());
                }
            });
        }
        for (int i = 0; i < l.size(); i++)
            ((GraphShape) l.get(i)).paint(out, removeBackface && this.removeBackface);
    }
}
