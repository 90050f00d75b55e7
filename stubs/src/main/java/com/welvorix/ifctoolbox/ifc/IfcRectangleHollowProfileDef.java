// Replacement of the maker's IFC object model (not available): holds only what the loader calls.
package com.welvorix.ifctoolbox.ifc;

/** IFC entity IfcRectangleHollowProfileDef. */
public interface IfcRectangleHollowProfileDef extends IfcRectangleProfileDef {
    IfcPositiveLengthMeasure getWallThickness();

    /** Members as read in IFC2X3 files. */
    interface Ifc2x3 extends IfcRectangleHollowProfileDef {
        IfcPositiveLengthMeasure getInnerFilletRadius();
        IfcPositiveLengthMeasure getOuterFilletRadius();
    }

    /** Members as read in IFC4 files. */
    interface Ifc4 extends IfcRectangleHollowProfileDef {
        IfcNonNegativeLengthMeasure getInnerFilletRadius();
        IfcNonNegativeLengthMeasure getOuterFilletRadius();
    }
}
