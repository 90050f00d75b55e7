// Replacement of the maker's IFC object model (not available): holds only what the loader calls.
package com.welvorix.ifctoolbox.ifc;

import com.welvorix.step.core.SET;

/** IFC entity IfcRelDecomposes. */
public interface IfcRelDecomposes extends IfcRoot {
    SET<IfcObjectDefinition> getRelatedObjects();

    /** Members as read in IFC2X3 files. */
    interface Ifc2x3 extends IfcRelDecomposes {
        IfcObjectDefinition getRelatingObject();
    }
}
