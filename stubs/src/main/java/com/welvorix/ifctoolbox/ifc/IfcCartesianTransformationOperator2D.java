// Replacement of the maker's IFC object model (not available): holds only what the loader calls.
package com.welvorix.ifctoolbox.ifc;

/** IFC entity IfcCartesianTransformationOperator2D. */
public interface IfcCartesianTransformationOperator2D extends IfcCartesianTransformationOperator { }
