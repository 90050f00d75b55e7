// Replacement of the maker's IFC object model (not available): holds only what the loader calls.
package com.welvorix.ifctoolbox.ifc;

import com.welvorix.step.core.SET;
import com.welvorix.step.core.StepEntity;

/** IFC entity IfcUnitAssignment. */
public interface IfcUnitAssignment extends StepEntity {
    SET<IfcUnit> getUnits();
}
