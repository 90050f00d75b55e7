// Replacement of the maker's IFC object model (not available): holds only what the loader calls.
package com.welvorix.ifctoolbox.ifc;

import com.welvorix.step.core.BOOLEAN;
import com.welvorix.step.core.StepEntity;

/** IFC entity IfcGridAxis. */
public interface IfcGridAxis extends StepEntity {
    IfcLabel getAxisTag();
    IfcCurve getAxisCurve();
    BOOLEAN getSameSense();
}
