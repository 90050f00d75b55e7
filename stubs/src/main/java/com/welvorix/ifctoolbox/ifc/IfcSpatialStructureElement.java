// Replacement of the maker's IFC object model (not available): holds only what the loader calls.
package com.welvorix.ifctoolbox.ifc;

import com.welvorix.step.core.SET;

/** IFC entity IfcSpatialStructureElement. */
public interface IfcSpatialStructureElement extends IfcProduct {
    SET<IfcRelContainedInSpatialStructure> getContainsElements_Inverse();
}
