// Replacement of the maker's IFC object model (not available): holds only what the loader calls.
package com.welvorix.ifctoolbox.ifc;

import com.welvorix.step.core.LIST;

/** IFC entity IfcDirection. */
public interface IfcDirection extends IfcGeometricRepresentationItem, IfcGridPlacementDirectionSelect {
    LIST<IfcReal> getDirectionRatios();
}
