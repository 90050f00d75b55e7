// Replacement of the maker's IFC object model (not available): holds only what the loader calls.
package com.welvorix.ifctoolbox.ifc;

import com.welvorix.step.core.BOOLEAN;

/** IFC entity IfcCompositeCurveSegment. */
public interface IfcCompositeCurveSegment extends IfcGeometricRepresentationItem {
    BOOLEAN getSameSense();
    IfcCurve getParentCurve();
}
