package com.welvorix.loader3d.core;

import java.util.ArrayList;
import java.util.Collection;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * A list of points that skips a point lying within the tolerance of one it already holds. Used to
 * clean up the contours of polygons before triangulation. Adding with {@link #add(Point3d)} and the
 * addAll methods skips duplicates; the index-based methods of ArrayList (add(int, ...), set) do not
 * check.
 */
public class UniqueCoordinateList extends ArrayList<Point3d> {

    private static final long serialVersionUID = 1L;

    private final double tolerance;

    /**
     * @param tolerance the largest distance at which two points count as one
     */
    public UniqueCoordinateList(double tolerance) {
        this.tolerance = tolerance;
    }

    /**
     * Appends the point unless it lies within the tolerance of a point the list holds.
     *
     * @return true if the point was added
     */
    @Override
    public boolean add(Point3d point) {
        for (int i = 0; i < size(); i++) {
            // A distance equal to the tolerance still counts as a duplicate; a tolerance of 0
            // skips only exact repeats. Each add scans the whole list.
            if (get(i).distance(point) <= tolerance) return false;
        }
        return super.add(point);
    }

    /**
     * Returns true when at least one point was added, as the Collection contract asks.
     */
    @Override
    public boolean addAll(Collection<? extends Point3d> points) {
        boolean changed = false;
        for (Point3d point : points) {
            if (add(point)) changed = true;
        }
        return changed;
    }

    /**
     * Appends the points in their order, skipping duplicates.
     */
    public void addAll(Point3d[] points) {
        for (int i = 0; i < points.length; i++) {
            add(points[i]);
        }
    }

    /**
     * Appends the points from the last to the first, skipping duplicates.
     */
    public void addAllInReverseOrder(Point3d[] points) {
        for (int i = points.length - 1; i >= 0; i--) {
            add(points[i]);
        }
    }

    /**
     * Drops every point that lies on the straight segment between its two neighbours (within the
     * tolerance), the list taken as a closed polygon (the last point's next is the first). Points
     * where the outline turns back are kept. At least three points are kept.
     */
    public void optimizeLineSegments() {
        boolean removed = true;
        // Removing a point gives its neighbours new neighbours, so passes repeat until one removes
        // nothing. A list of three or fewer points is left as it is.
        while (removed && size() > 3) {
            removed = false;
            int i = 0;
            // Checked on every step, so the list never drops below three points.
            while (i < size() && size() > 3) {
                // Wraps around: with 5 points the previous of index 0 is index 4, and the next of
                // index 4 is index 0.
                Point3d previous = get((i + size() - 1) % size());
                Point3d next = get((i + 1) % size());
                if (isBetween(previous, get(i), next)) {
                    remove(i);
                    removed = true;
                }
                else {
                    // After a removal i stays, because the following point has moved into slot i.
                    i++;
                }
            }
        }
    }

    /**
     * True when point lies within the tolerance of the line through a and b and between them.
     */
    private boolean isBetween(Point3d a, Point3d point, Point3d b) {
        Vector3d ab = new Vector3d();
        ab.sub(b, a);
        double length = ab.length();
        // Neighbours that coincide within the tolerance mean the outline turns back here, so the
        // point is kept.
        if (length <= tolerance) return false;
        Vector3d ap = new Vector3d();
        ap.sub(point, a);
        Vector3d cross = new Vector3d();
        cross.cross(ab, ap);
        // distance of the point from the line
        if (cross.length() / length > tolerance) return false;
        // the point must lie between a and b, not beyond either of them
        double t = ap.dot(ab) / (length * length);
        // Example: a=(0,0,0), b=(2,0,0), point=(1,0,0) gives t=0.5 and is dropped; point=(3,0,0)
        // gives t=1.5 and is kept. A point on a or b gives 0 or 1 and is kept.
        return t > 0 && t < 1;
    }
}
