/*
 * Represents an axis-aligned box by six coordinate extremes, built from two corner points or from
 * an array of points, and grown one point at a time with expand. It compares and combines with
 * other boxes through containment, union and overlap. superset and intersection only read both
 * boxes and return a new one, while expand changes this box in place.
 */
package org.galteza.graph;

import java.text.DecimalFormat;

/**
 * An axis-aligned cuboid bounding box. The X dimension is the width, the Y
 * dimension is the vertical, the Z dimension is the depth.
 */
public final class BoundingBox {

    private double minX, minY, minZ;
    private double maxX, maxY, maxZ;
    
    /**
     * Each axis is sorted independently, so the corners can be given in any order; for example,
     * (3,0,0) and (1,2,0) give X from 1 to 3 and Y from 0 to 2.
     */
    public BoundingBox(Point a, Point b) {
        minX = Math.min(a.x(), b.x());
        maxX = Math.max(a.x(), b.x());
        minY = Math.min(a.y(), b.y());
        maxY = Math.max(a.y(), b.y());
        minZ = Math.min(a.z(), b.z());
        maxZ = Math.max(a.z(), b.z());
    }

    /**
     * Needs at least one point, because an empty array throws ArrayIndexOutOfBoundsException at
     * points[0]. The first point seeds all six extremes, so the loop only has to widen them.
     */
    public BoundingBox(Point[] points) {
        minX = maxX = points[0].x();
        minY = maxY = points[0].y();
        minZ = maxZ = points[0].z();
        for (int i=1;i<points.length;i++) {
            if (points[i].x()<minX)
                minX = points[i].x();
            if (points[i].y()<minY)
                minY = points[i].y();
            if (points[i].z()<minZ)
                minZ = points[i].z();
            if (points[i].x()>maxX)
                maxX = points[i].x();
            if (points[i].y()>maxY)
                maxY = points[i].y();
            if (points[i].z()>maxZ)
                maxZ = points[i].z();
        }
    }
    
    public void expand(Point p) {
        minX = Math.min(minX, p.x());
        maxX = Math.max(maxX, p.x());
        minY = Math.min(minY, p.y());
        maxY = Math.max(maxY, p.y());
        minZ = Math.min(minZ, p.z());
        maxZ = Math.max(maxZ, p.z());
    }
    
    /**
     * Every face is compared inclusively, so a box contains itself.
     */
    public boolean contains(BoundingBox b) {
        return (b.minX>=minX && b.minY >= minY && b.minZ>=minZ && b.maxX<=maxX && b.maxY<=maxY && b.maxZ<=maxZ);
    }
    
    public BoundingBox superset(BoundingBox b) {
        return new BoundingBox(new Point(Math.min(b.minX, minX), Math.min(b.minY, minY), Math.min(b.minZ, minZ)),
                               new Point(Math.max(b.maxX, maxX), Math.max(b.maxY, maxY), Math.max(b.maxZ, maxZ)));
    }

    /**
     * Returns null when the boxes are disjoint on any axis. Touching faces still overlap, giving a
     * flat box; X ranges 0..2 and 2..5 give minX = maxX = 2.
     */
    public BoundingBox intersection(BoundingBox b) {
        if (Math.max(b.minX, minX) > Math.min(b.maxX, maxX)) return null;
        if (Math.max(b.minY, minY) > Math.min(b.maxY, maxY)) return null;
        if (Math.max(b.minZ, minZ) > Math.min(b.maxZ, maxZ)) return null;
        return new BoundingBox(new Point(Math.max(b.minX, minX), Math.max(b.minY, minY), Math.max(b.minZ, minZ)),
                               new Point(Math.min(b.maxX, maxX), Math.min(b.maxY, maxY), Math.min(b.maxZ, maxZ)));
    }
    
    public Point center() {
        return new Point((maxX + minX)/2, (maxY + minY)/2, (maxZ + minZ)/2);
    }

    public double getMinX() { return minX; }
    public double getMinY() { return minY; }
    public double getMinZ() { return minZ; }
    public double getMaxX() { return maxX; }
    public double getMaxY() { return maxY; }
    public double getMaxZ() { return maxZ; }
    public double getWidth()  { return maxX - minX; }
    public double getHeight() { return maxY - minY; }
    public double getDepth()  { return maxZ - minZ; }
    
        
    public String toString() {
        // Each coordinate prints with two decimals, so 0.5 prints as 0.50.
        DecimalFormat df = new DecimalFormat("#0.00");
        return "[BB: "+df.format(minX)+","+df.format(minY)+","+df.format(minZ)+"-"+
               df.format(maxX)+","+df.format(maxY)+","+df.format(maxZ)+"]";
    }
}
