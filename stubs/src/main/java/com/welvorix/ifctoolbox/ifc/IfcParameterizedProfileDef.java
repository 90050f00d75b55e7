// Replacement of the maker's IFC object model (not available): holds only what the loader calls.
package com.welvorix.ifctoolbox.ifc;

/** IFC entity IfcParameterizedProfileDef. */
public interface IfcParameterizedProfileDef extends IfcProfileDef {
    IfcAxis2Placement2D getPosition();
}
