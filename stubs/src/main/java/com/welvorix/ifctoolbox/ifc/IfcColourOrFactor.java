// Replacement of the maker's IFC object model (not available): holds only what the loader calls.
package com.welvorix.ifctoolbox.ifc;

import com.welvorix.step.core.StepEntity;

/** IFC select type IfcColourOrFactor. */
public interface IfcColourOrFactor extends StepEntity { }
