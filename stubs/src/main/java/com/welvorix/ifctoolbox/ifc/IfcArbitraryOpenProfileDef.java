// Replacement of the maker's IFC object model (not available): holds only what the loader calls.
package com.welvorix.ifctoolbox.ifc;

/** IFC entity IfcArbitraryOpenProfileDef. */
public interface IfcArbitraryOpenProfileDef extends IfcProfileDef {
    IfcCurve getCurve();
}
