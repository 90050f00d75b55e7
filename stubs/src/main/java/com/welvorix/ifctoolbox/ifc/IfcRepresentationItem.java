// Replacement of the maker's IFC object model (not available): holds only what the loader calls.
package com.welvorix.ifctoolbox.ifc;

import com.welvorix.step.core.SET;
import com.welvorix.step.core.StepEntity;

/** IFC entity IfcRepresentationItem. */
public interface IfcRepresentationItem extends StepEntity {
    SET<IfcStyledItem> getStyledByItem_Inverse();

    /** Members as read in IFC2X3 files. */
    interface Ifc2x3 extends IfcRepresentationItem {
        SET<IfcPresentationLayerAssignment> getLayerAssignments_Inverse();
    }

    /** Members as read in IFC4 files. */
    interface Ifc4 extends IfcRepresentationItem {
        SET<IfcPresentationLayerAssignment> getLayerAssignment_Inverse();
    }

    /** Members as read in IFC4X1 files. */
    interface Ifc4x1 extends IfcRepresentationItem {
        SET<IfcPresentationLayerAssignment> getLayerAssignment_Inverse();
    }

    /** Members as read in IFC4X2 files. */
    interface Ifc4x2 extends IfcRepresentationItem {
        SET<IfcPresentationLayerAssignment> getLayerAssignment_Inverse();
    }
}
