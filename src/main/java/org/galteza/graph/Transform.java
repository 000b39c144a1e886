package org.galteza.graph;

/**
 * A 3-D transform: scale, then rotate about the Y, X and Z axes (angles in degrees),
 * then translate. Rotating about Y by a positive angle turns the right-hand faces towards
 * the viewer, about X the top faces, and about Z turns the Y axis towards the right
 * (so 90 degrees lays the bars of a bar graph on their side).
 */
final class Transform {

    private final double[] m = new double[9];
    private final double tx, ty, tz;

    Transform(double xrot, double yrot, double zrot, double sx, double sy, double sz, double tx, double ty, double tz) {
        double a = Math.toRadians(xrot), b = Math.toRadians(yrot), c = Math.toRadians(zrot);
        double[] ry = { Math.cos(b), 0, -Math.sin(b), 0, 1, 0, Math.sin(b), 0, Math.cos(b) };
        double[] rx = { 1, 0, 0, 0, Math.cos(a), -Math.sin(a), 0, Math.sin(a), Math.cos(a) };
        double[] rz = { Math.cos(c), Math.sin(c), 0, -Math.sin(c), Math.cos(c), 0, 0, 0, 1 };
        double[] s = { sx, 0, 0, 0, sy, 0, 0, 0, sz };
        double[] r = mul(rz, mul(rx, mul(ry, s)));
        System.arraycopy(r, 0, m, 0, 9);
        this.tx = tx;
        this.ty = ty;
        this.tz = tz;
    }

    private static double[] mul(double[] p, double[] q) {
        double[] r = new double[9];
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 3; j++)
                r[i*3+j] = p[i*3]*q[j] + p[i*3+1]*q[3+j] + p[i*3+2]*q[6+j];
        return r;
    }

    Point apply(Point p) {
        return new Point(m[0]*p.x() + m[1]*p.y() + m[2]*p.z() + tx,
                         m[3]*p.x() + m[4]*p.y() + m[5]*p.z() + ty,
                         m[6]*p.x() + m[7]*p.y() + m[8]*p.z() + tz);
    }
}
