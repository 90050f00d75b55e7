// Replacement of the maker's IFC object model (not available): holds only what the loader calls.
package com.welvorix.ifctoolbox.ifc;

import com.welvorix.step.core.DOUBLE;

/** IFC defined type IfcCountMeasure (NUMBER). */
public class IfcCountMeasure extends DOUBLE implements IfcValue {
    public String getClassName() { return "IfcCountMeasure"; }
}
