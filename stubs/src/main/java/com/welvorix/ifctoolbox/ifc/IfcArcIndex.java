// Replacement of the maker's IFC object model (not available): holds only what the loader calls.
package com.welvorix.ifctoolbox.ifc;

import com.welvorix.step.core.LIST;

/** IFC defined type IfcArcIndex (LIST [3:3] OF IfcPositiveInteger). */
public class IfcArcIndex extends LIST<IfcPositiveInteger> implements IfcSegmentIndexSelect {
    private static final long serialVersionUID = 1L;

    public String getClassName() { return "IfcArcIndex"; }
}
