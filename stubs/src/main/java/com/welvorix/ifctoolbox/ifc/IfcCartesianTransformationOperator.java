// Replacement of the maker's IFC object model (not available): holds only what the loader calls.
package com.welvorix.ifctoolbox.ifc;

/** IFC entity IfcCartesianTransformationOperator. */
public interface IfcCartesianTransformationOperator extends IfcGeometricRepresentationItem {
    IfcDirection getAxis1();
    IfcDirection getAxis2();
    IfcCartesianPoint getLocalOrigin();
    IfcReal getScale();
}
