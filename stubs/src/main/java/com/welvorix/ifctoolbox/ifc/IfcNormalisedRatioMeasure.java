// Replacement of the maker's IFC object model (not available): holds only what the loader calls.
package com.welvorix.ifctoolbox.ifc;

import com.welvorix.step.core.DOUBLE;

/** IFC defined type IfcNormalisedRatioMeasure (IfcRatioMeasure). */
public class IfcNormalisedRatioMeasure extends DOUBLE implements IfcColourOrFactor, IfcValue {
    public String getClassName() { return "IfcNormalisedRatioMeasure"; }
}
