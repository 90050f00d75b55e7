// Replacement of the maker's IFC object model (not available): holds only what the loader calls.
package com.welvorix.ifctoolbox.ifc;

/** IFC entity IfcAxis1Placement. */
public interface IfcAxis1Placement extends IfcGeometricRepresentationItem {
    IfcCartesianPoint getLocation();
    IfcDirection getAxis();
}
