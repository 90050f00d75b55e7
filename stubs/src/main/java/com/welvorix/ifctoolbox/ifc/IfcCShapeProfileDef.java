// Replacement of the maker's IFC object model (not available): holds only what the loader calls.
package com.welvorix.ifctoolbox.ifc;

/** IFC entity IfcCShapeProfileDef. */
public interface IfcCShapeProfileDef extends IfcParameterizedProfileDef {
    IfcPositiveLengthMeasure getDepth();
    IfcPositiveLengthMeasure getWidth();
    IfcPositiveLengthMeasure getWallThickness();
    IfcPositiveLengthMeasure getGirth();

    /** Members as read in IFC2X3 files. */
    interface Ifc2x3 extends IfcCShapeProfileDef {
        IfcPositiveLengthMeasure getInternalFilletRadius();
    }

    /** Members as read in IFC4 files. */
    interface Ifc4 extends IfcCShapeProfileDef {
        IfcNonNegativeLengthMeasure getInternalFilletRadius();
    }
}
