// Replacement of the maker's IFC object model (not available): holds only what the loader calls.
package com.welvorix.ifctoolbox.ifc;

/** IFC entity IfcEllipse. */
public interface IfcEllipse extends IfcConic {
    IfcPositiveLengthMeasure getSemiAxis1();
    IfcPositiveLengthMeasure getSemiAxis2();
}
