// Replacement of the maker's IFC object model (not available): holds only what the loader calls.
package com.welvorix.ifctoolbox.ifc;

/** IFC entity IfcCsgPrimitive3D. */
public interface IfcCsgPrimitive3D extends IfcGeometricRepresentationItem, IfcBooleanOperand {
    IfcAxis2Placement3D getPosition();
}
