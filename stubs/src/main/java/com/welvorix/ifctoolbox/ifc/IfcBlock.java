// Replacement of the maker's IFC object model (not available): holds only what the loader calls.
package com.welvorix.ifctoolbox.ifc;

/** IFC entity IfcBlock. */
public interface IfcBlock extends IfcCsgPrimitive3D {
    IfcPositiveLengthMeasure getXLength();
    IfcPositiveLengthMeasure getYLength();
    IfcPositiveLengthMeasure getZLength();
}
