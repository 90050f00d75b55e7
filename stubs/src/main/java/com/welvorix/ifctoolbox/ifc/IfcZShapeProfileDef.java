// Replacement of the maker's IFC object model (not available): holds only what the loader calls.
package com.welvorix.ifctoolbox.ifc;

/** IFC entity IfcZShapeProfileDef. */
public interface IfcZShapeProfileDef extends IfcParameterizedProfileDef {
    IfcPositiveLengthMeasure getDepth();
    IfcPositiveLengthMeasure getFlangeWidth();
    IfcPositiveLengthMeasure getWebThickness();
    IfcPositiveLengthMeasure getFlangeThickness();

    /** Members as read in IFC2X3 files. */
    interface Ifc2x3 extends IfcZShapeProfileDef {
        IfcPositiveLengthMeasure getFilletRadius();
        IfcPositiveLengthMeasure getEdgeRadius();
    }

    /** Members as read in IFC4 files. */
    interface Ifc4 extends IfcZShapeProfileDef {
        IfcNonNegativeLengthMeasure getFilletRadius();
        IfcNonNegativeLengthMeasure getEdgeRadius();
    }
}
