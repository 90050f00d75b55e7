// Replacement of the maker's geometry kernel (not available): holds only what the loader calls.
package com.welvorix.gm3d.bool2;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * A plane given by its normal and a point on it.
 */
public class Plane {

    private final Vector3d normal;
    private final Point3d point;

    /**
     * @param normal the normal (need not be of unit length)
     * @param point a point on the plane
     */
    public Plane(Vector3d normal, Point3d point) {
        this.normal = new Vector3d(normal);
        this.normal.normalize();
        this.point = new Point3d(point);
    }

    /**
     * @return a copy of the unit normal
     */
    public Vector3d getNormal() {
        return new Vector3d(normal);
    }

    /**
     * @return a copy of the point on the plane
     */
    public Point3d getPoint() {
        return new Point3d(point);
    }

    /**
     * Intersects the plane with the line through a point along a direction.
     *
     * @param linePoint a point on the line
     * @param direction the line's direction
     * @return the intercept, or null when the line is parallel to the plane
     */
    public Point3d getInterceptPointWithLine(Point3d linePoint, Vector3d direction) {
        double d = normal.dot(direction);
        if (Math.abs(d) < 1.0e-12 * direction.length() || Double.isNaN(d)) {
            return null;
        }
        Vector3d toPlane = new Vector3d();
        toPlane.sub(point, linePoint);
        Point3d result = new Point3d(direction);
        result.scale(normal.dot(toPlane) / d);
        result.add(linePoint);
        return result;
    }
}
