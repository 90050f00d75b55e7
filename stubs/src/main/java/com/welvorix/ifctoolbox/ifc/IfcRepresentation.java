// Replacement of the maker's IFC object model (not available): holds only what the loader calls.
package com.welvorix.ifctoolbox.ifc;

import com.welvorix.step.core.SET;
import com.welvorix.step.core.StepEntity;

/** IFC entity IfcRepresentation. */
public interface IfcRepresentation extends StepEntity {
    StepEntity getContextOfItems();
    IfcLabel getRepresentationIdentifier();
    SET<IfcRepresentationItem> getItems();
    SET<IfcPresentationLayerAssignment> getLayerAssignments_Inverse();
}
