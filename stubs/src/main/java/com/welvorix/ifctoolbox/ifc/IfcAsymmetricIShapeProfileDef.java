// Replacement of the maker's IFC object model (not available): holds only what the loader calls.
package com.welvorix.ifctoolbox.ifc;

/** IFC entity IfcAsymmetricIShapeProfileDef. */
public interface IfcAsymmetricIShapeProfileDef extends IfcIShapeProfileDef {
    IfcPositiveLengthMeasure getTopFlangeWidth();
    IfcPositiveLengthMeasure getTopFlangeThickness();

    /** Members as read in IFC2X3 files. */
    interface Ifc2x3 extends IfcAsymmetricIShapeProfileDef, IfcIShapeProfileDef.Ifc2x3 {
        IfcPositiveLengthMeasure getTopFlangeFilletRadius();
    }

    /** Members as read in IFC4 files. */
    interface Ifc4 extends IfcAsymmetricIShapeProfileDef {
        IfcPositiveLengthMeasure getBottomFlangeWidth();
        IfcPositiveLengthMeasure getBottomFlangeThickness();
        IfcNonNegativeLengthMeasure getBottomFlangeFilletRadius();
        IfcNonNegativeLengthMeasure getTopFlangeFilletRadius();
    }
}
