// Replacement of the maker's IFC object model (not available): holds only what the loader calls.
package com.welvorix.ifctoolbox.ifc;

import com.welvorix.step.core.DOUBLE;

/** IFC defined type IfcParameterValue (REAL). */
public class IfcParameterValue extends DOUBLE implements IfcTrimmingSelect, IfcValue {
    public String getClassName() { return "IfcParameterValue"; }
}
