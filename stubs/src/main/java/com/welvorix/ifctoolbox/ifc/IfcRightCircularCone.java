// Replacement of the maker's IFC object model (not available): holds only what the loader calls.
package com.welvorix.ifctoolbox.ifc;

/** IFC entity IfcRightCircularCone. */
public interface IfcRightCircularCone extends IfcCsgPrimitive3D {
    IfcPositiveLengthMeasure getHeight();
    IfcPositiveLengthMeasure getBottomRadius();
}
