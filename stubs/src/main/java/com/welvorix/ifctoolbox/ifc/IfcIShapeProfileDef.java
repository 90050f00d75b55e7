// Replacement of the maker's IFC object model (not available): holds only what the loader calls.
package com.welvorix.ifctoolbox.ifc;

/** IFC entity IfcIShapeProfileDef. */
public interface IfcIShapeProfileDef extends IfcParameterizedProfileDef {
    IfcPositiveLengthMeasure getOverallWidth();
    IfcPositiveLengthMeasure getOverallDepth();
    IfcPositiveLengthMeasure getWebThickness();
    IfcPositiveLengthMeasure getFlangeThickness();

    /** Members as read in IFC2X3 files. */
    interface Ifc2x3 extends IfcIShapeProfileDef {
        IfcPositiveLengthMeasure getFilletRadius();
    }

    /** Members as read in IFC4 files. */
    interface Ifc4 extends IfcIShapeProfileDef {
        IfcNonNegativeLengthMeasure getFilletRadius();
    }
}
