// Replacement of the maker's IFC object model (not available): holds only what the loader calls.
package com.welvorix.ifctoolbox.ifc;

/** IFC entity IfcCraneRailAShapeProfileDef. */
public interface IfcCraneRailAShapeProfileDef extends IfcParameterizedProfileDef {
    IfcPositiveLengthMeasure getOverallHeight();
    IfcPositiveLengthMeasure getBaseWidth2();
    IfcPositiveLengthMeasure getRadius();
    IfcPositiveLengthMeasure getHeadWidth();
    IfcPositiveLengthMeasure getHeadDepth2();
    IfcPositiveLengthMeasure getHeadDepth3();
    IfcPositiveLengthMeasure getWebThickness();
    IfcPositiveLengthMeasure getBaseWidth4();
    IfcPositiveLengthMeasure getBaseDepth1();
    IfcPositiveLengthMeasure getBaseDepth2();
    IfcPositiveLengthMeasure getBaseDepth3();
}
