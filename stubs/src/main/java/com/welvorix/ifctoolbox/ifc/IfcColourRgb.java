// Replacement of the maker's IFC object model (not available): holds only what the loader calls.
package com.welvorix.ifctoolbox.ifc;

/** IFC entity IfcColourRgb. */
public interface IfcColourRgb extends IfcColourOrFactor, IfcColour {
    IfcNormalisedRatioMeasure getRed();
    IfcNormalisedRatioMeasure getGreen();
    IfcNormalisedRatioMeasure getBlue();
}
