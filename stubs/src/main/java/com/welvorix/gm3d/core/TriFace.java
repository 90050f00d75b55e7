// Replacement of the maker's geometry kernel (not available): holds only what the loader calls.
package com.welvorix.gm3d.core;

import javax.vecmath.Point3d;

/**
 * A face made of triangles: index triples into the face's own copies of its points.
 */
public class TriFace {

    private final Point3d[] vertices;
    private final int[] indices;

    /**
     * Creates a face; the points are copied, so no two faces share a point.
     *
     * @param vertices the points
     * @param indices the triangles, three indices into {@code vertices} each
     */
    public TriFace(Point3d[] vertices, int[] indices) {
        this.vertices = new Point3d[vertices.length];
        for (int i = 0; i < vertices.length; i++) {
            this.vertices[i] = new Point3d(vertices[i]);
        }
        this.indices = indices.clone();
    }

    /**
     * @return the face's own points (transforming them moves the face)
     */
    public Point3d[] getVertices() {
        return vertices;
    }

    /**
     * @return the triangles as index triples into {@link #getVertices()}
     */
    public int[] getIndices() {
        return indices;
    }
}
