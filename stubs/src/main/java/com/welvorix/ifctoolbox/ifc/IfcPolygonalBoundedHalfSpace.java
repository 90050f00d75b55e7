// Replacement of the maker's IFC object model (not available): holds only what the loader calls.
package com.welvorix.ifctoolbox.ifc;

/** IFC entity IfcPolygonalBoundedHalfSpace. */
public interface IfcPolygonalBoundedHalfSpace extends IfcHalfSpaceSolid {
    IfcAxis2Placement3D getPosition();
    IfcCurve getPolygonalBoundary();
}
