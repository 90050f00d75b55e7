// Replacement of the maker's IFC object model (not available): holds only what the loader calls.
package com.welvorix.ifctoolbox.ifc;

/** IFC entity IfcAxis2Placement2D. */
public interface IfcAxis2Placement2D extends IfcGeometricRepresentationItem, IfcAxis2Placement {
    IfcCartesianPoint getLocation();
    IfcDirection getRefDirection();
}
