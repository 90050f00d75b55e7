// Replacement of the maker's IFC object model (not available): holds only what the loader calls.
package com.welvorix.ifctoolbox.ifc;

import com.welvorix.step.core.LIST;

/** IFC entity IfcGrid. */
public interface IfcGrid extends IfcProduct {
    LIST<IfcGridAxis> getUAxes();
    LIST<IfcGridAxis> getVAxes();
    LIST<IfcGridAxis> getWAxes();
}
