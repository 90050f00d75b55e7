// Replacement of the maker's IFC object model (not available): holds only what the loader calls.
package com.welvorix.ifctoolbox.ifc;

/** IFC entity IfcCartesianTransformationOperator3D. */
public interface IfcCartesianTransformationOperator3D extends IfcCartesianTransformationOperator {
    IfcDirection getAxis3();
}
