// Replacement of the maker's IFC object model (not available): holds only what the loader calls.
package com.welvorix.ifctoolbox.ifc;

/** IFC entity IfcUShapeProfileDef. */
public interface IfcUShapeProfileDef extends IfcParameterizedProfileDef {
    IfcPositiveLengthMeasure getDepth();
    IfcPositiveLengthMeasure getFlangeWidth();
    IfcPositiveLengthMeasure getWebThickness();
    IfcPositiveLengthMeasure getFlangeThickness();
    IfcPlaneAngleMeasure getFlangeSlope();

    /** Members as read in IFC2X3 files. */
    interface Ifc2x3 extends IfcUShapeProfileDef {
        IfcPositiveLengthMeasure getFilletRadius();
        IfcPositiveLengthMeasure getEdgeRadius();
    }

    /** Members as read in IFC4 files. */
    interface Ifc4 extends IfcUShapeProfileDef {
        IfcNonNegativeLengthMeasure getFilletRadius();
        IfcNonNegativeLengthMeasure getEdgeRadius();
    }
}
