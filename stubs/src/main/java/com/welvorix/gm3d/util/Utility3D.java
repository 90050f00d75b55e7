// Replacement of the maker's geometry kernel (not available): holds only what the loader calls.
package com.welvorix.gm3d.util;

import com.welvorix.gm3d.core.PolyFace;
import com.welvorix.gm3d.core.PolySolid;
import com.welvorix.gm3d.core.TriSolid;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Builds triangulated solids from profiles: extrusions, revolutions, sweeps and planar face sets.
 * Profiles use GeometryInfo's layout: {@code contourCounts[i]} strips form contour i (the first strip
 * its outline, the others its holes), {@code stripCounts[j]} points form strip j. Closed solids come
 * out with their faces pointing outwards, whatever the profile's winding.
 */
public final class Utility3D {

    private Utility3D() {
    }

    /**
     * Reverses the order of the points in place.
     *
     * @param points the polygon
     */
    public static void flipFace(Point3d[] points) {
        for (int i = 0, j = points.length - 1; i < j; i++, j--) {
            Point3d t = points[i];
            points[i] = points[j];
            points[j] = t;
        }
    }

    /**
     * @param list integers
     * @return them as an array
     */
    public static int[] toArray(List<Integer> list) {
        int[] result = new int[list.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = list.get(i);
        }
        return result;
    }

    /**
     * @param polygon a polygon
     * @param v a direction
     * @return true when the polygon's normal (right-hand rule on its winding) points against v
     */
    public static boolean checkHalfSpace(Point3d[] polygon, Vector3d v) {
        return normal(polygon).dot(v) < 0.0;
    }

    /**
     * Extrudes one polygon into a closed prism.
     *
     * @param direction the extrusion vector (its length is the depth)
     * @param polygon the base polygon, either winding
     * @return the prism
     */
    public static TriSolid getExtrudedShape3D(Vector3d direction, Point3d[] polygon) {
        Collection<TriSolid> solids = getExtrudedShape3D(direction, new int[] {polygon.length}, new int[] {1}, polygon);
        return solids.isEmpty() ? new TriSolid() : solids.iterator().next();
    }

    /**
     * Extrudes a profile; each contour (an outline with its holes) gives one closed solid.
     *
     * @param direction the extrusion vector (its length is the depth)
     * @param stripCounts points per strip
     * @param contourCounts strips per contour
     * @param vertices the points of all strips
     * @return one solid per contour
     */
    public static Collection<TriSolid> getExtrudedShape3D(Vector3d direction, int[] stripCounts, int[] contourCounts, Point3d[] vertices) {
        List<TriSolid> result = new ArrayList<TriSolid>();
        for (Point3d[][] group : groups(contourCounts, stripCounts, vertices)) {
            List<Point3d[][]> stations = new ArrayList<Point3d[][]>();
            stations.add(group);
            stations.add(moved(group, direction));
            addSolid(result, loft(stations, false));
        }
        return result;
    }

    /**
     * Builds one planar face per contour (outline plus holes); face normals follow the outlines' winding.
     *
     * @param contourCounts strips per contour
     * @param stripCounts points per strip
     * @param vertices the points of all strips
     * @return the faces as one solid
     */
    public static TriSolid createShape(int[] contourCounts, int[] stripCounts, Point3d[] vertices) {
        PolySolid solid = new PolySolid();
        for (Point3d[][] loops : loops(contourCounts, stripCounts, vertices)) {
            if (loops.length > 0) {
                Point3d[][] holes = new Point3d[loops.length - 1][];
                System.arraycopy(loops, 1, holes, 0, holes.length);
                solid.addFace(new PolyFace(loops[0], holes));
            }
        }
        TriSolid result = solid.triangulate();
        return result == null ? new TriSolid() : result;
    }

    /**
     * Revolves a profile about an axis lying in the profile's plane.
     *
     * @param contourCounts strips per contour
     * @param stripCounts points per strip
     * @param profile the profile's points
     * @param angle the angle in radians (right-hand rule about the axis; a full turn gives a closed ring)
     * @param axisOrigin a point of the axis
     * @param axisDirection the axis direction
     * @param profileNormal the normal of the profile's plane (not needed: axis and angle define the solid)
     * @param segments the number of steps over the angle
     * @return one solid per contour
     */
    public static Collection<TriSolid> getRevolvedAreaSolid(int[] contourCounts, int[] stripCounts, Point3d[] profile, double angle,
            Point3d axisOrigin, Vector3d axisDirection, Vector3d profileNormal, int segments) {
        boolean fullTurn = Math.abs(angle) >= 2.0 * Math.PI - 1.0e-6;
        int steps = Math.max(fullTurn ? 3 : 1, segments);
        List<TriSolid> result = new ArrayList<TriSolid>();
        for (Point3d[][] group : groups(contourCounts, stripCounts, profile)) {
            List<Point3d[][]> stations = new ArrayList<Point3d[][]>();
            for (int k = 0; k <= (fullTurn ? steps - 1 : steps); k++) {
                Matrix3d rotation = new Matrix3d();
                rotation.set(new AxisAngle4d(axisDirection, angle * k / steps));
                Point3d[][] station = new Point3d[group.length][];
                for (int l = 0; l < group.length; l++) {
                    station[l] = new Point3d[group[l].length];
                    for (int j = 0; j < group[l].length; j++) {
                        Point3d p = new Point3d(group[l][j]);
                        p.sub(axisOrigin);
                        rotation.transform(p);
                        p.add(axisOrigin);
                        station[l][j] = p;
                    }
                }
                stations.add(station);
            }
            addSolid(result, loft(stations, fullTurn));
        }
        return result;
    }

    /**
     * Sweeps a profile along a directrix: the profile's origin follows the directrix, its plane is
     * normal to it and its x axis follows the reference surface's normal; mitred at the corners.
     *
     * @param directrix the directrix polygon
     * @param profile the profile's points (in its xy plane)
     * @param contourCounts strips per contour
     * @param stripCounts points per strip
     * @param referenceNormal the normal of the reference surface
     * @return one solid per contour
     */
    public static Collection<TriSolid> getSurfaceCurveSweptAreaSolid(Point3d[] directrix, Point3d[] profile, int[] contourCounts, int[] stripCounts,
            Vector3d referenceNormal) {
        List<TriSolid> result = new ArrayList<TriSolid>();
        for (Point3d[][] group : groups(contourCounts, stripCounts, profile)) {
            addSolid(result, loft(sweep(group, directrix, referenceNormal), false));
        }
        return result;
    }

    /**
     * Sweeps a disk (a ring when an inner radius is given) along a directrix; the ends are closed.
     *
     * @param radius the radius
     * @param innerRadius the inner radius, or null
     * @param directrix the directrix polygon
     * @param segments points on the circle
     * @return the tube
     */
    public static TriSolid getSweptDiskSolid(double radius, Double innerRadius, Point3d[] directrix, int segments) {
        int count = Math.max(3, segments);
        boolean hollow = innerRadius != null && innerRadius > 0.0;
        Point3d[] points = new Point3d[hollow ? 2 * count : count];
        for (int i = 0; i < count; i++) {
            double a = 2.0 * Math.PI * i / count;
            points[i] = new Point3d(radius * Math.cos(a), radius * Math.sin(a), 0.0);
            if (hollow) {
                points[count + i] = new Point3d(innerRadius * Math.cos(a), innerRadius * Math.sin(a), 0.0);
            }
        }
        int[] strips = hollow ? new int[] {count, count} : new int[] {count};
        Point3d[][] group = groups(new int[] {strips.length}, strips, points).get(0);
        return loft(sweep(group, directrix, null), false);
    }

    /** Splits the points into contours, each the array of its strips (outline first). */
    private static List<Point3d[][]> loops(int[] contourCounts, int[] stripCounts, Point3d[] vertices) {
        List<Point3d[][]> result = new ArrayList<Point3d[][]>();
        int offset = 0;
        int strip = 0;
        for (int contourCount : contourCounts) {
            Point3d[][] group = new Point3d[contourCount][];
            for (int i = 0; i < contourCount; i++) {
                group[i] = new Point3d[stripCounts[strip]];
                System.arraycopy(vertices, offset, group[i], 0, group[i].length);
                offset += stripCounts[strip++];
            }
            result.add(group);
        }
        return result;
    }

    /** Splits a profile into contours (outline first), each hole wound against its outline. */
    private static List<Point3d[][]> groups(int[] contourCounts, int[] stripCounts, Point3d[] vertices) {
        List<Point3d[][]> result = new ArrayList<Point3d[][]>();
        for (Point3d[][] group : loops(contourCounts, stripCounts, vertices)) {
            if (group.length > 0 && group[0].length >= 3) {
                Vector3d outer = normal(group[0]);
                for (int i = 1; i < group.length; i++) {
                    if (normal(group[i]).dot(outer) > 0.0) {
                        flipFace(group[i]);
                    }
                }
                result.add(group);
            }
        }
        return result;
    }

    /** Copies the loops, moved by the offset. */
    private static Point3d[][] moved(Point3d[][] loops, Vector3d offset) {
        Point3d[][] result = new Point3d[loops.length][];
        for (int l = 0; l < loops.length; l++) {
            result[l] = new Point3d[loops[l].length];
            for (int j = 0; j < loops[l].length; j++) {
                Point3d p = new Point3d(loops[l][j]);
                p.add(offset);
                result[l][j] = p;
            }
        }
        return result;
    }

    /**
     * Places a profile (xy plane) at every point of a path, mitred at the corners. The profile's x axis
     * follows the reference direction, or is carried along with the least rotation when it is null.
     */
    private static List<Point3d[][]> sweep(Point3d[][] profile, Point3d[] directrix, Vector3d reference) {
        List<Point3d> path = new ArrayList<Point3d>();
        for (Point3d p : directrix) {
            if (path.isEmpty() || path.get(path.size() - 1).distance(p) > 1.0e-9) {
                path.add(p);
            }
        }
        if (path.size() < 2) {
            throw new IllegalArgumentException("Sweep: the directrix needs two distinct points.");
        }
        int n = path.size();
        Vector3d[] d = new Vector3d[n - 1];
        for (int k = 0; k < n - 1; k++) {
            d[k] = new Vector3d();
            d[k].sub(path.get(k + 1), path.get(k));
            d[k].normalize();
        }
        Vector3d x = perpendicular(reference, d[0], null);
        List<Point3d[][]> stations = new ArrayList<Point3d[][]>();
        for (int i = 0; i < n; i++) {
            int s = Math.max(0, i - 1);
            if (i > 1) {
                x = perpendicular(reference, d[s], rotated(x, d[s - 1], d[s]));
            }
            Vector3d y = new Vector3d();
            y.cross(d[s], x);
            Vector3d t = new Vector3d(d[s]);
            if (i > 0 && i < n - 1) {
                t.add(d[i]);
                if (t.length() < 1.0e-6) {
                    t.set(d[s]);
                }
                t.normalize();
                if (t.dot(d[s]) < 0.1) {
                    t.set(d[s]);
                }
            }
            Point3d[][] station = new Point3d[profile.length][];
            for (int l = 0; l < profile.length; l++) {
                station[l] = new Point3d[profile[l].length];
                for (int j = 0; j < profile[l].length; j++) {
                    Vector3d q = new Vector3d();
                    q.scaleAdd(profile[l][j].x, x, q);
                    q.scaleAdd(profile[l][j].y, y, q);
                    q.scaleAdd(-q.dot(t) / d[s].dot(t), d[s], q);
                    station[l][j] = new Point3d(path.get(i));
                    station[l][j].add(q);
                }
            }
            stations.add(station);
        }
        return stations;
    }

    /** A unit vector normal to the direction: the preferred one made normal, else any. */
    private static Vector3d perpendicular(Vector3d preferred, Vector3d direction, Vector3d fallback) {
        Vector3d[] candidates = {preferred, fallback, new Vector3d(0, 0, 1), new Vector3d(1, 0, 0)};
        for (Vector3d c : candidates) {
            if (c != null) {
                Vector3d x = new Vector3d(c);
                x.scaleAdd(-x.dot(direction), direction, x);
                if (x.length() > 1.0e-6 * Math.max(1.0, c.length())) {
                    x.normalize();
                    return x;
                }
            }
        }
        throw new IllegalStateException("No perpendicular found.");
    }

    /** Turns v with the least rotation that takes direction a to direction b. */
    private static Vector3d rotated(Vector3d v, Vector3d a, Vector3d b) {
        Vector3d axis = new Vector3d();
        axis.cross(a, b);
        Vector3d result = new Vector3d(v);
        if (axis.length() > 1.0e-12) {
            Matrix3d rotation = new Matrix3d();
            rotation.set(new AxisAngle4d(axis, a.angle(b)));
            rotation.transform(result);
        }
        return result;
    }

    /**
     * Joins the stations (each the same loops, outline first, holes wound against it) into a closed
     * solid: quads between neighbouring stations, caps at the first and last (none when closed
     * around); turned inside out when its volume comes out negative.
     */
    private static TriSolid loft(List<Point3d[][]> stations, boolean closedAround) {
        List<Point3d[][]> faces = new ArrayList<Point3d[][]>();
        int last = stations.size() - 1;
        if (!closedAround) {
            faces.add(stations.get(0));
            Point3d[][] end = moved(stations.get(last), new Vector3d());
            for (Point3d[] loop : end) {
                flipFace(loop);
            }
            faces.add(end);
        }
        for (int k = 0; k < (closedAround ? stations.size() : last); k++) {
            Point3d[][] from = stations.get(k);
            Point3d[][] to = stations.get((k + 1) % stations.size());
            for (int l = 0; l < from.length; l++) {
                int m = from[l].length;
                for (int j = 0; j < m; j++) {
                    int j1 = (j + 1) % m;
                    faces.add(new Point3d[][] {{from[l][j1], from[l][j], to[l][j], to[l][j1]}});
                }
            }
        }
        double volume = 0.0;
        for (Point3d[][] face : faces) {
            for (Point3d[] loop : face) {
                Vector3d cross = new Vector3d();
                Vector3d a = new Vector3d();
                Vector3d b = new Vector3d();
                for (int i = 1; i + 1 < loop.length; i++) {
                    a.sub(loop[i], loop[0]);
                    b.sub(loop[i + 1], loop[0]);
                    cross.cross(a, b);
                    volume += new Vector3d(loop[0]).dot(cross) / 6.0;
                }
            }
        }
        PolySolid solid = new PolySolid();
        for (Point3d[][] face : faces) {
            Point3d[][] loops = volume < 0.0 ? moved(face, new Vector3d()) : face;
            if (volume < 0.0) {
                for (Point3d[] loop : loops) {
                    flipFace(loop);
                }
            }
            Point3d[][] holes = new Point3d[loops.length - 1][];
            System.arraycopy(loops, 1, holes, 0, holes.length);
            solid.addFace(new PolyFace(loops[0], holes));
        }
        TriSolid result = solid.triangulate();
        return result == null ? new TriSolid() : result;
    }

    private static void addSolid(List<TriSolid> result, TriSolid solid) {
        if (!solid.getFaces().isEmpty()) {
            result.add(solid);
        }
    }

    /** The polygon's normal by Newell's method (length: twice the area). */
    private static Vector3d normal(Point3d[] polygon) {
        Vector3d n = new Vector3d();
        for (int i = 0; i < polygon.length; i++) {
            Point3d a = polygon[i];
            Point3d b = polygon[(i + 1) % polygon.length];
            n.x += (a.y - b.y) * (a.z + b.z);
            n.y += (a.z - b.z) * (a.x + b.x);
            n.z += (a.x - b.x) * (a.y + b.y);
        }
        return n;
    }
}
