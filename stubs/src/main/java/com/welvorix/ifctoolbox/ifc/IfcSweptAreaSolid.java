// Replacement of the maker's IFC object model (not available): holds only what the loader calls.
package com.welvorix.ifctoolbox.ifc;

/** IFC entity IfcSweptAreaSolid. */
public interface IfcSweptAreaSolid extends IfcSolidModel {
    IfcProfileDef getSweptArea();
    IfcAxis2Placement3D getPosition();
}
