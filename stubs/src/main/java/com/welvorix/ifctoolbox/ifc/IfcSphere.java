// Replacement of the maker's IFC object model (not available): holds only what the loader calls.
package com.welvorix.ifctoolbox.ifc;

/** IFC entity IfcSphere. */
public interface IfcSphere extends IfcCsgPrimitive3D {
    IfcPositiveLengthMeasure getRadius();
}
