// Replacement of the maker's geometry kernel (not available): holds only what the loader calls.
package com.welvorix.gm3d.core;

import java.util.ArrayList;
import java.util.List;
import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;

/**
 * A solid given as a mesh of triangular faces, with an appearance.
 */
public class TriSolid implements Solid {

    private final List<TriFace> faces = new ArrayList<TriFace>();
    private Appearance appearance;

    /**
     * Creates an empty solid.
     */
    public TriSolid() {
    }

    /**
     * Creates a solid of one face.
     *
     * @param face the face
     */
    public TriSolid(TriFace face) {
        faces.add(face);
    }

    /**
     * @param face a face to add
     */
    public void addFace(TriFace face) {
        faces.add(face);
    }

    /**
     * @return the faces (the live list)
     */
    public List<TriFace> getFaces() {
        return faces;
    }

    /**
     * Takes the faces of the other solid in (no boolean operation).
     *
     * @param other the solid whose faces are added
     */
    public void fuse(TriSolid other) {
        faces.addAll(other.faces);
    }

    /**
     * @return the appearance, or null
     */
    public Appearance getAppearance() {
        return appearance;
    }

    /**
     * @param appearance the appearance
     */
    public void setAppearance(Appearance appearance) {
        this.appearance = appearance;
    }

    @Override
    public void transform(Transform3D transform) {
        for (TriFace face : faces) {
            for (Point3d point : face.getVertices()) {
                transform.transform(point);
            }
        }
    }
}
