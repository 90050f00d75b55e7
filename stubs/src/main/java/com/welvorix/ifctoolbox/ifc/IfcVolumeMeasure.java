// Replacement of the maker's IFC object model (not available): holds only what the loader calls.
package com.welvorix.ifctoolbox.ifc;

import com.welvorix.step.core.DOUBLE;

/** IFC defined type IfcVolumeMeasure (REAL). */
public class IfcVolumeMeasure extends DOUBLE implements IfcValue {
    public String getClassName() { return "IfcVolumeMeasure"; }
}
