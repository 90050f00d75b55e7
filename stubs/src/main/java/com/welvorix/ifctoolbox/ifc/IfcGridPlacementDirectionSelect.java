// Replacement of the maker's IFC object model (not available): holds only what the loader calls.
package com.welvorix.ifctoolbox.ifc;

import com.welvorix.step.core.StepEntity;

/** IFC select type IfcGridPlacementDirectionSelect. */
public interface IfcGridPlacementDirectionSelect extends StepEntity {
    /** Members as read in IFC4 files. */
    interface Ifc4 extends IfcGridPlacementDirectionSelect { }
}
