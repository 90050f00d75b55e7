// Replacement of the maker's IFC object model (not available): holds only what the loader calls.
package com.welvorix.ifctoolbox.ifc;

/** IFC entity IfcRectangularPyramid. */
public interface IfcRectangularPyramid extends IfcCsgPrimitive3D {
    IfcPositiveLengthMeasure getXLength();
    IfcPositiveLengthMeasure getYLength();
    IfcPositiveLengthMeasure getHeight();
}
