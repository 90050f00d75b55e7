// Replacement of the maker's geometry kernel (not available): holds only what the loader calls.
package com.welvorix.gm3d.core;

import javax.vecmath.Point3d;

/**
 * A planar polygonal face: an outer loop and optional holes; its normal follows the outer loop's winding.
 */
public class PolyFace {

    final Point3d[] outer;
    final Point3d[][] inner;

    /**
     * @param outer the outer loop
     * @param inner the holes, or null
     */
    public PolyFace(Point3d[] outer, Point3d[][] inner) {
        this.outer = outer;
        this.inner = inner == null ? new Point3d[0][] : inner;
    }
}
