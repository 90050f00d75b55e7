// Replacement of the maker's IFC object model (not available): holds only what the loader calls.
package com.welvorix.ifctoolbox.ifc;

import com.welvorix.step.core.SET;

/** IFC entity IfcObjectDefinition. */
public interface IfcObjectDefinition extends IfcRoot {
    SET<IfcRelAssociates> getHasAssociations_Inverse();
    SET<IfcRelDecomposes> getIsDecomposedBy_Inverse();
}
