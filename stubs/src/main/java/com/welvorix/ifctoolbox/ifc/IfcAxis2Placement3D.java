// Replacement of the maker's IFC object model (not available): holds only what the loader calls.
package com.welvorix.ifctoolbox.ifc;

/** IFC entity IfcAxis2Placement3D. */
public interface IfcAxis2Placement3D extends IfcGeometricRepresentationItem, IfcAxis2Placement {
    IfcCartesianPoint getLocation();
    IfcDirection getAxis();
    IfcDirection getRefDirection();
}
