// Replacement of the maker's geometry kernel (not available): holds only what the loader calls.
package com.welvorix.gm3d.util;

import java.util.ArrayList;
import java.util.List;
import javax.vecmath.Point2d;

/**
 * Intersections in the plane.
 */
public final class UtilGeometry2D {

    private static final double EPS = 1.0e-9;

    private UtilGeometry2D() {
    }

    /**
     * Intersects two segments.
     *
     * @return the intersection point, or null when the segments miss or are parallel
     */
    public static Point2d intersectSegments(Point2d a1, Point2d a2, Point2d b1, Point2d b2) {
        double rx = a2.x - a1.x;
        double ry = a2.y - a1.y;
        double sx = b2.x - b1.x;
        double sy = b2.y - b1.y;
        double denominator = rx * sy - ry * sx;
        if (Math.abs(denominator) < EPS * Math.sqrt((rx * rx + ry * ry) * (sx * sx + sy * sy))) {
            return null;
        }
        double qx = b1.x - a1.x;
        double qy = b1.y - a1.y;
        double t = (qx * sy - qy * sx) / denominator;
        double u = (qx * ry - qy * rx) / denominator;
        if (t < -EPS || t > 1 + EPS || u < -EPS || u > 1 + EPS) {
            return null;
        }
        return new Point2d(a1.x + t * rx, a1.y + t * ry);
    }

    /**
     * Intersects a segment with a circle.
     *
     * @return 0, 1 (also when touching) or 2 points, in the order from p1 to p2
     */
    public static Point2d[] intersectSegmentAndCircle(Point2d p1, Point2d p2, Point2d centre, double radius) {
        double dx = p2.x - p1.x;
        double dy = p2.y - p1.y;
        double fx = p1.x - centre.x;
        double fy = p1.y - centre.y;
        double a = dx * dx + dy * dy;
        List<Point2d> result = new ArrayList<Point2d>();
        if (a > 0) {
            double b = 2 * (fx * dx + fy * dy);
            double c = fx * fx + fy * fy - radius * radius;
            double discriminant = b * b - 4 * a * c;
            double tolerance = EPS * Math.max(b * b, Math.abs(4 * a * c));
            if (discriminant >= -tolerance) {
                double root = discriminant > tolerance ? Math.sqrt(discriminant) : 0.0;
                double t1 = (-b - root) / (2 * a);
                double t2 = (-b + root) / (2 * a);
                addOnSegment(result, p1, dx, dy, t1);
                if (root > 0) {
                    addOnSegment(result, p1, dx, dy, t2);
                }
            }
        }
        return result.toArray(new Point2d[0]);
    }

    /**
     * Intersects a segment with a circular arc that runs counter-clockwise from the start angle to
     * the end angle (radians, measured from the x axis).
     *
     * @return 0, 1 or 2 points
     */
    public static Point2d[] intersectSegmentAndArc(Point2d p1, Point2d p2, Point2d centre, double radius, double startAngle, double endAngle) {
        double sweep = normalize(endAngle - startAngle);
        List<Point2d> result = new ArrayList<Point2d>();
        for (Point2d p : intersectSegmentAndCircle(p1, p2, centre, radius)) {
            double angle = normalize(Math.atan2(p.y - centre.y, p.x - centre.x) - startAngle);
            if (sweep < EPS || angle <= sweep + 1.0e-7 || angle >= 2 * Math.PI - 1.0e-7) {
                result.add(p);
            }
        }
        return result.toArray(new Point2d[0]);
    }

    private static void addOnSegment(List<Point2d> result, Point2d p1, double dx, double dy, double t) {
        if (t >= -EPS && t <= 1 + EPS) {
            result.add(new Point2d(p1.x + t * dx, p1.y + t * dy));
        }
    }

    /** Brings an angle into [0, 2 pi). */
    private static double normalize(double angle) {
        double result = angle % (2 * Math.PI);
        return result < 0 ? result + 2 * Math.PI : result;
    }
}
