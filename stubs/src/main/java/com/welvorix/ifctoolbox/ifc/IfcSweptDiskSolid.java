// Replacement of the maker's IFC object model (not available): holds only what the loader calls.
package com.welvorix.ifctoolbox.ifc;

/** IFC entity IfcSweptDiskSolid. */
public interface IfcSweptDiskSolid extends IfcSolidModel {
    IfcCurve getDirectrix();
    IfcPositiveLengthMeasure getRadius();
    IfcPositiveLengthMeasure getInnerRadius();
    IfcParameterValue getStartParam();
    IfcParameterValue getEndParam();
}
