package org.galteza.graph;

/**
 * An immutable point in the 3-D space of a graph. X runs across, Y up and Z out of the
 * page towards the viewer; a 2-D point has Z=0.
 */
public final class Point {

    private final double x, y, z;

    public Point(double x, double y) {
        this(x, y, 0);
    }

    public Point(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double x() { return x; }
    public double y() { return y; }
    public double z() { return z; }

    public boolean equals(Object o) {
        if (!(o instanceof Point))
            return false;
        Point p = (Point) o;
        return p.x == x && p.y == y && p.z == z;
    }

    public int hashCode() {
        long l = Double.doubleToLongBits(x + 0.0) ^ (Double.doubleToLongBits(y + 0.0) * 31) ^ (Double.doubleToLongBits(z + 0.0) * 961);
        return (int) (l ^ (l >>> 32));
    }

    public String toString() {
        return "(" + x + "," + y + "," + z + ")";
    }
}
