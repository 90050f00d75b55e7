// Replacement of the maker's geometry kernel (not available): holds only what the loader calls.
package com.welvorix.gm3d.core;

import com.sun.j3d.utils.geometry.GeometryInfo;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;

/**
 * A solid of planar polygonal faces, turned into triangles by {@link #triangulate()}.
 */
public class PolySolid {

    private final List<PolyFace> faces = new ArrayList<PolyFace>();

    /**
     * @param face a face to add
     */
    public void addFace(PolyFace face) {
        faces.add(face);
    }

    /**
     * Triangulates every face (holes kept; triangles wound as the outer loop); degenerate faces are dropped.
     *
     * @return the triangulated solid, or null when there are no faces
     */
    public TriSolid triangulate() {
        if (faces.isEmpty()) {
            return null;
        }
        TriSolid solid = new TriSolid();
        for (PolyFace face : faces) {
            TriFace triFace = triangulate(face);
            if (triFace != null) {
                solid.addFace(triFace);
            }
        }
        return solid;
    }

    private static TriFace triangulate(PolyFace face) {
        Point3d[] outer = clean(face.outer);
        if (outer.length < 3) {
            return null;
        }
        List<Point3d> all = new ArrayList<Point3d>();
        List<Integer> strips = new ArrayList<Integer>();
        for (Point3d p : outer) {
            all.add(p);
        }
        strips.add(outer.length);
        for (Point3d[] hole : face.inner) {
            Point3d[] h = clean(hole);
            if (h.length >= 3) {
                for (Point3d p : h) {
                    all.add(p);
                }
                strips.add(h.length);
            }
        }
        Point3d[] points = all.toArray(new Point3d[0]);
        Vector3d normal = new Vector3d();
        for (int i = 0; i < outer.length; i++) {
            Point3d a = outer[i];
            Point3d b = outer[(i + 1) % outer.length];
            normal.x += (a.y - b.y) * (a.z + b.z);
            normal.y += (a.z - b.z) * (a.x + b.x);
            normal.z += (a.x - b.x) * (a.y + b.y);
        }
        if (normal.length() < 1.0e-14) {
            return null;
        }
        normal.normalize();
        int[] raw;
        try {
            raw = strips.size() == 1 && isConvex(outer, normal) ? fan(outer.length) : triangulate(points, strips, outer[0]);
        } catch (RuntimeException e) {
            // GeometryInfo gave up (e.g. a self-intersecting loop): the outline is fanned, holes are lost
            raw = fan(outer.length);
        }
        List<Integer> indices = new ArrayList<Integer>();
        Vector3d e1 = new Vector3d();
        Vector3d e2 = new Vector3d();
        Vector3d cross = new Vector3d();
        for (int i = 0; i + 2 < raw.length; i += 3) {
            e1.sub(points[raw[i + 1]], points[raw[i]]);
            e2.sub(points[raw[i + 2]], points[raw[i]]);
            cross.cross(e1, e2);
            if (cross.length() < 1.0e-12) {
                continue;
            }
            boolean flip = cross.dot(normal) < 0.0;
            indices.add(raw[i]);
            indices.add(raw[flip ? i + 2 : i + 1]);
            indices.add(raw[flip ? i + 1 : i + 2]);
        }
        int[] result = new int[indices.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = indices.get(i);
        }
        return result.length == 0 ? null : new TriFace(points, result);
    }

    /** Drops nulls and repeated consecutive points (also a closing point equal to the first). */
    private static Point3d[] clean(Point3d[] loop) {
        List<Point3d> result = new ArrayList<Point3d>();
        if (loop != null) {
            for (Point3d p : loop) {
                if (p != null && (result.isEmpty() || result.get(result.size() - 1).distance(p) > 1.0e-9)) {
                    result.add(p);
                }
            }
        }
        while (result.size() > 1 && result.get(0).distance(result.get(result.size() - 1)) <= 1.0e-9) {
            result.remove(result.size() - 1);
        }
        return result.toArray(new Point3d[0]);
    }

    private static boolean isConvex(Point3d[] loop, Vector3d normal) {
        Vector3d e1 = new Vector3d();
        Vector3d e2 = new Vector3d();
        Vector3d cross = new Vector3d();
        for (int i = 0; i < loop.length; i++) {
            e1.sub(loop[i], loop[(i + loop.length - 1) % loop.length]);
            e2.sub(loop[(i + 1) % loop.length], loop[i]);
            cross.cross(e1, e2);
            if (cross.dot(normal) < -1.0e-9 * e1.length() * e2.length()) {
                return false;
            }
        }
        return true;
    }

    private static int[] fan(int count) {
        int[] result = new int[(count - 2) * 3];
        for (int i = 1; i < count - 1; i++) {
            result[(i - 1) * 3] = 0;
            result[(i - 1) * 3 + 1] = i;
            result[(i - 1) * 3 + 2] = i + 1;
        }
        return result;
    }

    /**
     * Triangulates with GeometryInfo (floats), moved to the origin for precision; the indices are
     * mapped back to the input points, which keep their double coordinates.
     */
    private static int[] triangulate(Point3d[] points, List<Integer> strips, Point3d origin) {
        Point3d[] shifted = new Point3d[points.length];
        Map<Point3f, Integer> byCoordinates = new HashMap<Point3f, Integer>();
        for (int i = 0; i < points.length; i++) {
            shifted[i] = new Point3d(points[i]);
            shifted[i].sub(origin);
            Point3f key = new Point3f(shifted[i]);
            if (!byCoordinates.containsKey(key)) {
                byCoordinates.put(key, i);
            }
        }
        int[] stripCounts = new int[strips.size()];
        for (int i = 0; i < stripCounts.length; i++) {
            stripCounts[i] = strips.get(i);
        }
        GeometryInfo info = new GeometryInfo(GeometryInfo.POLYGON_ARRAY);
        info.setCoordinates(shifted);
        info.setStripCounts(stripCounts);
        info.setContourCounts(new int[] {stripCounts.length});
        info.convertToIndexedTriangles();
        int[] indices = info.getCoordinateIndices();
        Point3f[] coordinates = info.getCoordinates();
        if (indices == null) {
            return new int[0];
        }
        int[] result = new int[indices.length];
        for (int i = 0; i < indices.length; i++) {
            Integer original = byCoordinates.get(coordinates[indices[i]]);
            if (original == null) {
                throw new IllegalStateException("Triangulation returned an unknown point: " + coordinates[indices[i]]);
            }
            result[i] = original;
        }
        return result;
    }
}
