// Replacement of the maker's IFC object model (not available): holds only what the loader calls.
package com.welvorix.ifctoolbox.ifc;

/** IFC entity IfcTrapeziumProfileDef. */
public interface IfcTrapeziumProfileDef extends IfcParameterizedProfileDef {
    IfcPositiveLengthMeasure getBottomXDim();
    IfcPositiveLengthMeasure getTopXDim();
    IfcPositiveLengthMeasure getYDim();
    IfcLengthMeasure getTopXOffset();
}
