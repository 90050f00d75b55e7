// Replacement of the maker's IFC object model (not available): holds only what the loader calls.
package com.welvorix.ifctoolbox.ifc;

/** IFC entity IfcExtrudedAreaSolid. */
public interface IfcExtrudedAreaSolid extends IfcSweptAreaSolid {
    IfcDirection getExtrudedDirection();
    IfcPositiveLengthMeasure getDepth();
}
