// Replacement of the maker's IFC object model (not available): holds only what the loader calls.
package com.welvorix.ifctoolbox.ifc;

import com.welvorix.step.core.INTEGER;

/** IFC defined type IfcPositiveInteger (IfcInteger). */
public class IfcPositiveInteger extends INTEGER implements IfcValue {
    public String getClassName() { return "IfcPositiveInteger"; }
}
