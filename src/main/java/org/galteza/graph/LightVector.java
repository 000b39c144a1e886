package org.galteza.graph;

/**
 * The direction the light comes from, in the space of the drawn graph (X right, Y up,
 * Z towards the viewer). Stored as a unit vector.
 */
final class LightVector {

    private final double x, y, z;

    LightVector(int x, int y, int z) {
        double l = Math.sqrt((double) x*x + (double) y*y + (double) z*z);
        if (l == 0) {
            this.x = this.y = 0;
            this.z = 1;
        } else {
            this.x = x / l;
            this.y = y / l;
            this.z = z / l;
        }
    }

    /**
     * How much light falls on a face with the given unit normal: 0 (none) to 1 (full).
     */
    double intensity(double nx, double ny, double nz) {
        return Math.max(0, nx*x + ny*y + nz*z);
    }
}
