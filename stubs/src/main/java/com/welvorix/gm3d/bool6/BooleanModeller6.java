// Replacement of the maker's geometry kernel (not available): holds only what the loader calls.
package com.welvorix.gm3d.bool6;

import com.welvorix.gm3d.bool2.Plane;
import com.welvorix.gm3d.core.Solid;
import com.welvorix.gm3d.core.TriFace;
import com.welvorix.gm3d.core.TriSolid;
import com.welvorix.gm3d.util.Utility3D;
import eu.mihosoft.jcsg.CSG;
import eu.mihosoft.jcsg.Polygon;
import eu.mihosoft.jcsg.Vertex;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Boolean operations on closed triangle meshes (union, difference, intersection) and clipping by IFC
 * half-spaces; the mesh work is done by JCSG. Results are new solids with the first operand's
 * appearance; an operation that cannot be done throws an unchecked exception.
 */
public class BooleanModeller6 {

    /**
     * The distance (metres) below which two points count as the same.
     */
    public static double TOLERANCE = 1.0E-6;

    /**
     * Creates a modeller.
     */
    public BooleanModeller6() {
    }

    /**
     * @param solid the first operand
     * @param others the solids to add
     * @return the union
     */
    public TriSolid getUnion(TriSolid solid, Collection<TriSolid> others) {
        CSG result = toCsg(solid);
        for (TriSolid other : others) {
            result = run(result, toCsg(other), 0);
        }
        return toTriSolid(result, solid);
    }

    /**
     * @param solid the first operand, a {@link TriSolid}
     * @param others the solids to subtract, {@link TriSolid}s
     * @return the difference
     */
    public TriSolid getDifference(Solid solid, Collection<? extends Solid> others) {
        TriSolid first = triSolid(solid);
        double[] box = bounds(first);
        CSG result = null;
        for (Solid other : others) {
            TriSolid second = triSolid(other);
            if (overlap(box, bounds(second))) {
                result = run(result == null ? toCsg(first) : result, toCsg(second), 1);
            }
        }
        return result == null ? copy(first) : toTriSolid(result, first);
    }

    /**
     * @param solid the first operand
     * @param other the second operand
     * @return the intersection
     */
    public TriSolid getIntersection(TriSolid solid, TriSolid other) {
        return toTriSolid(run(toCsg(solid), toCsg(other), 2), solid);
    }

    /**
     * Removes the material of a half-space (IFC: with the agreement flag true the plane's normal
     * points away from the material, so what lies on the normal's side is kept).
     *
     * @param solid the solid
     * @param plane the half-space's plane
     * @param agreementFlag the IFC agreement flag
     * @return the clipped solid
     */
    public TriSolid clip(TriSolid solid, Plane plane, boolean agreementFlag) {
        Vector3d material = materialSide(plane, agreementFlag);
        Point3d origin = plane.getPoint();
        double[] box = bounds(solid);
        if (box == null) {
            return copy(solid);
        }
        Vector3d u = new Vector3d(Math.abs(material.x) < 0.9 ? 1 : 0, Math.abs(material.x) < 0.9 ? 0 : 1, 0);
        u.scaleAdd(-u.dot(material), material, u);
        u.normalize();
        Vector3d v = new Vector3d();
        v.cross(material, u);
        double[] range = {Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE};
        Vector3d[] axes = {u, v, material};
        for (int corner = 0; corner < 8; corner++) {
            Vector3d c = new Vector3d(box[(corner & 1) * 3], box[((corner >> 1) & 1) * 3 + 1], box[((corner >> 2) & 1) * 3 + 2]);
            c.sub(origin);
            for (int a = 0; a < 3; a++) {
                range[2 * a] = Math.min(range[2 * a], c.dot(axes[a]));
                range[2 * a + 1] = Math.max(range[2 * a + 1], c.dot(axes[a]));
            }
        }
        if (range[5] <= TOLERANCE) {
            return copy(solid);
        }
        double margin = 0.1 * Math.max(range[1] - range[0], Math.max(range[3] - range[2], range[5] - range[4])) + 1.0;
        Point3d[] base = new Point3d[4];
        for (int i = 0; i < 4; i++) {
            base[i] = new Point3d(origin);
            base[i].scaleAdd(i == 1 || i == 2 ? range[1] + margin : range[0] - margin, u, base[i]);
            base[i].scaleAdd(i >= 2 ? range[3] + margin : range[2] - margin, v, base[i]);
        }
        material.scale(range[5] + margin);
        List<TriSolid> cutter = new ArrayList<TriSolid>();
        cutter.add(Utility3D.getExtrudedShape3D(material, base));
        return getDifference(solid, cutter);
    }

    /**
     * Removes the material of a polygonally bounded half-space: the half-space's material limited to
     * the prism of the boundary along the direction.
     *
     * @param solid the solid
     * @param plane the half-space's plane
     * @param boundary the boundary polygon, lying in the plane, in the solid's frame
     * @param direction the direction of the prism
     * @param agreementFlag the IFC agreement flag
     * @return the clipped solid
     */
    public TriSolid clip(TriSolid solid, Plane plane, Point3d[] boundary, Vector3d direction, boolean agreementFlag) {
        Vector3d material = materialSide(plane, agreementFlag);
        Vector3d along = new Vector3d(direction);
        along.normalize();
        if (along.dot(material) < 0.0) {
            along.negate();
        }
        double cosine = along.dot(material);
        if (!(cosine > 1.0e-6)) {
            throw new IllegalArgumentException("Clip: the boundary's direction is parallel to the plane.");
        }
        for (Point3d p : boundary) {
            if (p == null) {
                throw new IllegalArgumentException("Clip: the boundary does not meet the plane.");
            }
        }
        double[] box = bounds(solid);
        if (box == null) {
            return copy(solid);
        }
        Point3d origin = plane.getPoint();
        double depth = -Double.MAX_VALUE;
        for (int corner = 0; corner < 8; corner++) {
            Vector3d c = new Vector3d(box[(corner & 1) * 3], box[((corner >> 1) & 1) * 3 + 1], box[((corner >> 2) & 1) * 3 + 2]);
            c.sub(origin);
            depth = Math.max(depth, c.dot(material));
        }
        if (depth <= TOLERANCE) {
            return copy(solid);
        }
        along.scale((depth + 1.0) / cosine);
        List<TriSolid> cutter = new ArrayList<TriSolid>();
        cutter.add(Utility3D.getExtrudedShape3D(along, boundary));
        return getDifference(solid, cutter);
    }

    /** The unit vector from the plane into the half-space's material. */
    private static Vector3d materialSide(Plane plane, boolean agreementFlag) {
        Vector3d material = plane.getNormal();
        if (Double.isNaN(material.x) || material.length() < 0.5) {
            throw new IllegalArgumentException("Clip: the plane has no normal.");
        }
        if (agreementFlag) {
            material.negate();
        }
        return material;
    }

    private static TriSolid triSolid(Solid solid) {
        if (!(solid instanceof TriSolid)) {
            throw new IllegalArgumentException("Boolean operation: not a triangle mesh: " + solid);
        }
        return (TriSolid) solid;
    }

    /** Runs union (0), difference (1) or intersection (2); a failure inside JCSG becomes an unchecked exception. */
    private static CSG run(CSG a, CSG b, int operation) {
        try {
            if (a.getPolygons().isEmpty() || b.getPolygons().isEmpty()) {
                return operation == 0 ? CSG.fromPolygons(join(a, b)) : operation == 1 ? a : CSG.fromPolygons(new ArrayList<Polygon>());
            }
            return operation == 0 ? a.union(b) : operation == 1 ? a.difference(b) : a.intersect(b);
        } catch (StackOverflowError e) {
            throw new IllegalStateException("Boolean operation: the meshes are too complex.", e);
        }
    }

    private static List<Polygon> join(CSG a, CSG b) {
        List<Polygon> result = new ArrayList<Polygon>(a.getPolygons());
        result.addAll(b.getPolygons());
        return result;
    }

    private static CSG toCsg(TriSolid solid) {
        List<Polygon> polygons = new ArrayList<Polygon>();
        Vector3d e1 = new Vector3d();
        Vector3d e2 = new Vector3d();
        Vector3d n = new Vector3d();
        for (TriFace face : solid.getFaces()) {
            Point3d[] p = face.getVertices();
            int[] t = face.getIndices();
            for (int i = 0; i + 2 < t.length; i += 3) {
                e1.sub(p[t[i + 1]], p[t[i]]);
                e2.sub(p[t[i + 2]], p[t[i]]);
                n.cross(e1, e2);
                if (!Double.isFinite(n.x + n.y + n.z)) {
                    throw new IllegalArgumentException("Boolean operation on a mesh with a point that is not a number");
                }
                if (n.length() < 1.0e-12) {
                    continue;
                }
                n.normalize();
                List<Vertex> vertices = new ArrayList<Vertex>();
                for (int k = 0; k < 3; k++) {
                    Point3d q = p[t[i + k]];
                    vertices.add(new Vertex(eu.mihosoft.vvecmath.Vector3d.xyz(q.x, q.y, q.z), eu.mihosoft.vvecmath.Vector3d.xyz(n.x, n.y, n.z)));
                }
                polygons.add(new Polygon(vertices));
            }
        }
        return CSG.fromPolygons(polygons);
    }

    /** The result as one face (its convex polygons fanned into triangles), with the operand's appearance. */
    private static TriSolid toTriSolid(CSG csg, TriSolid operand) {
        List<Point3d> points = new ArrayList<Point3d>();
        List<Integer> indices = new ArrayList<Integer>();
        for (Polygon polygon : csg.getPolygons()) {
            int start = points.size();
            for (Vertex vertex : polygon.vertices) {
                points.add(new Point3d(vertex.pos.getX(), vertex.pos.getY(), vertex.pos.getZ()));
            }
            for (int k = 1; k + 1 < polygon.vertices.size(); k++) {
                indices.add(start);
                indices.add(start + k);
                indices.add(start + k + 1);
            }
        }
        TriSolid result = new TriSolid();
        if (!indices.isEmpty()) {
            result.addFace(new TriFace(points.toArray(new Point3d[0]), Utility3D.toArray(indices)));
        }
        result.setAppearance(operand.getAppearance());
        return result;
    }

    private static TriSolid copy(TriSolid solid) {
        TriSolid result = new TriSolid();
        for (TriFace face : solid.getFaces()) {
            result.addFace(new TriFace(face.getVertices(), face.getIndices()));
        }
        result.setAppearance(solid.getAppearance());
        return result;
    }

    /** min x, y, z, max x, y, z of the points the triangles use, or null when there are none. */
    private static double[] bounds(TriSolid solid) {
        double[] box = null;
        for (TriFace face : solid.getFaces()) {
            Point3d[] p = face.getVertices();
            for (int index : face.getIndices()) {
                double[] c = {p[index].x, p[index].y, p[index].z};
                if (box == null) {
                    box = new double[] {c[0], c[1], c[2], c[0], c[1], c[2]};
                }
                for (int a = 0; a < 3; a++) {
                    box[a] = Math.min(box[a], c[a]);
                    box[a + 3] = Math.max(box[a + 3], c[a]);
                }
            }
        }
        return box;
    }

    private static boolean overlap(double[] a, double[] b) {
        if (a == null || b == null) {
            return false;
        }
        for (int i = 0; i < 3; i++) {
            if (a[i] > b[i + 3] + TOLERANCE || b[i] > a[i + 3] + TOLERANCE) {
                return false;
            }
        }
        return true;
    }
}
