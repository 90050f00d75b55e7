// Replacement of the maker's IFC object model (not available): holds only what the loader calls.
package com.welvorix.ifctoolbox.ifc;

/** IFC entity IfcTShapeProfileDef. */
public interface IfcTShapeProfileDef extends IfcParameterizedProfileDef {
    IfcPositiveLengthMeasure getDepth();
    IfcPositiveLengthMeasure getFlangeWidth();
    IfcPositiveLengthMeasure getWebThickness();
    IfcPositiveLengthMeasure getFlangeThickness();
    IfcPlaneAngleMeasure getFlangeSlope();
    IfcPlaneAngleMeasure getWebSlope();

    /** Members as read in IFC2X3 files. */
    interface Ifc2x3 extends IfcTShapeProfileDef {
        IfcPositiveLengthMeasure getFilletRadius();
        IfcPositiveLengthMeasure getFlangeEdgeRadius();
        IfcPositiveLengthMeasure getWebEdgeRadius();
    }

    /** Members as read in IFC4 files. */
    interface Ifc4 extends IfcTShapeProfileDef {
        IfcNonNegativeLengthMeasure getFilletRadius();
        IfcNonNegativeLengthMeasure getFlangeEdgeRadius();
        IfcNonNegativeLengthMeasure getWebEdgeRadius();
    }
}
