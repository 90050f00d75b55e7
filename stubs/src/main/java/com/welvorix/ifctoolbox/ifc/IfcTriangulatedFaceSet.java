// Replacement of the maker's IFC object model (not available): holds only what the loader calls.
package com.welvorix.ifctoolbox.ifc;

import com.welvorix.step.core.INTEGER;
import com.welvorix.step.core.LIST;

/** IFC entity IfcTriangulatedFaceSet. */
public interface IfcTriangulatedFaceSet extends IfcTessellatedFaceSet {
    LIST<LIST<INTEGER>> getCoordIndex();
}
