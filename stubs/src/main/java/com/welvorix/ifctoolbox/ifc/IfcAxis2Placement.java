// Replacement of the maker's IFC object model (not available): holds only what the loader calls.
package com.welvorix.ifctoolbox.ifc;

import com.welvorix.step.core.StepEntity;

/** IFC select type IfcAxis2Placement. */
public interface IfcAxis2Placement extends StepEntity { }
