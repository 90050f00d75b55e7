// Replacement of the maker's IFC object model (not available): holds only what the loader calls.
package com.welvorix.ifctoolbox.ifc;

import com.welvorix.step.core.STRING;

/** IFC defined type IfcLabel (STRING(255)). */
public class IfcLabel extends STRING implements IfcValue {
    public String getClassName() { return "IfcLabel"; }
}
