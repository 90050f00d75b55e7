// Replacement of the maker's IFC object model (not available): holds only what the loader calls.
package com.welvorix.ifctoolbox.ifc;

/** IFC entity IfcLShapeProfileDef. */
public interface IfcLShapeProfileDef extends IfcParameterizedProfileDef {
    IfcPositiveLengthMeasure getDepth();
    IfcPositiveLengthMeasure getWidth();
    IfcPositiveLengthMeasure getThickness();
    IfcPlaneAngleMeasure getLegSlope();

    /** Members as read in IFC2X3 files. */
    interface Ifc2x3 extends IfcLShapeProfileDef {
        IfcPositiveLengthMeasure getFilletRadius();
        IfcPositiveLengthMeasure getEdgeRadius();
    }

    /** Members as read in IFC4 files. */
    interface Ifc4 extends IfcLShapeProfileDef {
        IfcNonNegativeLengthMeasure getFilletRadius();
        IfcNonNegativeLengthMeasure getEdgeRadius();
    }
}
