// Replacement of the maker's IFC object model (not available): holds only what the loader calls.
package com.welvorix.ifctoolbox.ifc;

import com.welvorix.step.core.LIST;

/** IFC entity IfcIndexedPolyCurve. */
public interface IfcIndexedPolyCurve extends IfcCurve {
    IfcCartesianPointList3D getPoints();
    LIST<IfcSegmentIndexSelect> getSegments();
}
