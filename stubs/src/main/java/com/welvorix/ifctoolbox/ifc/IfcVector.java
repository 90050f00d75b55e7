// Replacement of the maker's IFC object model (not available): holds only what the loader calls.
package com.welvorix.ifctoolbox.ifc;

/** IFC entity IfcVector. */
public interface IfcVector extends IfcGeometricRepresentationItem {
    IfcDirection getOrientation();
    IfcLengthMeasure getMagnitude();
}
