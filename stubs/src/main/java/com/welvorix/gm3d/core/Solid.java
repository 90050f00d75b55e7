// Replacement of the maker's geometry kernel (not available): holds only what the loader calls.
package com.welvorix.gm3d.core;

import javax.media.j3d.Transform3D;

/**
 * A solid of the geometry kernel, in metres.
 */
public interface Solid {

    /**
     * Moves every vertex of the solid in place.
     *
     * @param transform the transformation to apply
     */
    void transform(Transform3D transform);
}
