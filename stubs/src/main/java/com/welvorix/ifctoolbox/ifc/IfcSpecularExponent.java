// Replacement of the maker's IFC object model (not available): holds only what the loader calls.
package com.welvorix.ifctoolbox.ifc;

import com.welvorix.step.core.DOUBLE;

/** IFC defined type IfcSpecularExponent (REAL). */
public class IfcSpecularExponent extends DOUBLE implements IfcSpecularHighlightSelect {
    public String getClassName() { return "IfcSpecularExponent"; }
}
