// Replacement of the maker's IFC object model (not available): holds only what the loader calls.
package com.welvorix.ifctoolbox.ifc;

/** IFC entity IfcTessellatedFaceSet. */
public interface IfcTessellatedFaceSet extends IfcTessellatedItem, IfcBooleanOperand {
    IfcCartesianPointList3D getCoordinates();
}
