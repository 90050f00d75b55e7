// Replacement of the maker's IFC object model (not available): holds only what the loader calls.
package com.welvorix.ifctoolbox.ifc;

import com.welvorix.step.core.SET;

/** IFC entity IfcElement. */
public interface IfcElement extends IfcProduct {
    SET<IfcRelVoidsElement> getHasOpenings_Inverse();
}
