package org.galteza.graph;

/**
 * A round bar: an upright cylinder, or the slice of one between two angles.
 */
public class RoundBar extends BarShape {

    /**
     * @param centre the centre of the cylinder
     * @param start the angle the bar starts at, in degrees
     * @param end the angle the bar ends at, in degrees
     * @param radius the radius
     * @param height the height
     * @param sides how many flat sides approximate a full circle
     */
    public RoundBar(String name, Point centre, double start, double end, double radius, double height, int sides, Style style) {
        super(name);
        int n = Math.max(3, (int) Math.ceil(sides * Math.abs(end - start) / 360));
        double y0 = centre.y() - height/2, y1 = centre.y() + height/2;
        Point[] bottom = new Point[n+1], top = new Point[n+1];
        for (int i = 0; i <= n; i++) {
            double a = Math.toRadians(start + (end - start) * i / n);
            double x = centre.x() + radius * Math.cos(a), z = centre.z() - radius * Math.sin(a);
            bottom[i] = new Point(x, y0, z);
            top[i] = new Point(x, y1, z);
        }
        boolean full = Math.abs(end - start) >= 360;
        Style side = (Style) style.clone();
        side.edges().set(0);
        side.edges().set(2);
        Style surface = (Style) style.clone();
        surface.edges().setAll();
        for (int i = 0; i < n; i++) {
            double a = Math.toRadians(start + (end - start) * (i + 0.5) / n);
            Point out = new Point(centre.x() + 2 * radius * Math.cos(a), centre.y(), centre.z() - 2 * radius * Math.sin(a));
            add(AreaPolygon.facing(name, new Point[] { top[i], top[i+1], bottom[i+1], bottom[i] }, out, side));
        }
        Point[] t = full ? new Point[n] : new Point[n+2];
        Point[] b = new Point[t.length];
        for (int i = 0; i < n; i++) {
            t[i] = top[i];
            b[i] = bottom[i];
        }
        if (!full) {
            t[n] = top[n];
            b[n] = bottom[n];
            t[n+1] = new Point(centre.x(), y1, centre.z());
            b[n+1] = new Point(centre.x(), y0, centre.z());
            add(AreaPolygon.facing(name, new Point[] { top[0], t[n+1], b[n+1], bottom[0] }, sideOf(centre, start - 90), surface));
            add(AreaPolygon.facing(name, new Point[] { top[n], t[n+1], b[n+1], bottom[n] }, sideOf(centre, end + 90), surface));
        }
        add(AreaPolygon.facing(name, t, new Point(centre.x(), y1 + 1, centre.z()), surface));
        add(AreaPolygon.facing(name, b, new Point(centre.x(), y0 - 1, centre.z()), surface));
    }

    private static Point sideOf(Point centre, double angle) {
        double a = Math.toRadians(angle);
        return new Point(centre.x() + Math.cos(a), centre.y(), centre.z() - Math.sin(a));
    }
}
