// Replacement of the maker's IFC object model (not available): holds only what the loader calls.
package com.welvorix.ifctoolbox.ifc;

/** IFC entity IfcCartesianTransformationOperator2DnonUniform. */
public interface IfcCartesianTransformationOperator2DnonUniform extends IfcCartesianTransformationOperator2D {
    IfcReal getScale2();
}
