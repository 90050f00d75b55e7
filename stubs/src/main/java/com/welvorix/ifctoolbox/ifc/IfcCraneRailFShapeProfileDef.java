// Replacement of the maker's IFC object model (not available): holds only what the loader calls.
package com.welvorix.ifctoolbox.ifc;

/** IFC entity IfcCraneRailFShapeProfileDef. */
public interface IfcCraneRailFShapeProfileDef extends IfcParameterizedProfileDef {
    IfcPositiveLengthMeasure getOverallHeight();
    IfcPositiveLengthMeasure getHeadWidth();
    IfcPositiveLengthMeasure getRadius();
    IfcPositiveLengthMeasure getHeadDepth2();
    IfcPositiveLengthMeasure getHeadDepth3();
    IfcPositiveLengthMeasure getWebThickness();
    IfcPositiveLengthMeasure getBaseDepth1();
    IfcPositiveLengthMeasure getBaseDepth2();
}
