// Replacement of the maker's IFC object model (not available): holds only what the loader calls.
package com.welvorix.ifctoolbox.ifc;

import com.welvorix.step.core.LIST;

/** IFC entity IfcSectionedSpine. */
public interface IfcSectionedSpine extends IfcGeometricRepresentationItem {
    IfcCompositeCurve getSpineCurve();
    LIST<IfcProfileDef> getCrossSections();
    LIST<IfcAxis2Placement3D> getCrossSectionPositions();
}
