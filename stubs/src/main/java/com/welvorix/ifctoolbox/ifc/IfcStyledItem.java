// Replacement of the maker's IFC object model (not available): holds only what the loader calls.
package com.welvorix.ifctoolbox.ifc;

import com.welvorix.step.core.SET;

/** IFC entity IfcStyledItem. */
public interface IfcStyledItem extends IfcRepresentationItem {
    /** Members as read in IFC2X3 files. */
    interface Ifc2x3 extends IfcStyledItem {
        SET<IfcPresentationStyleAssignment> getStyles();
    }

    /** Members as read in IFC4 files. */
    interface Ifc4 extends IfcStyledItem {
        SET<IfcStyleAssignmentSelect> getStyles();
    }

    /** Members as read in IFC4X1 files. */
    interface Ifc4x1 extends IfcStyledItem {
        SET<IfcStyleAssignmentSelect> getStyles();
    }

    /** Members as read in IFC4X2 files. */
    interface Ifc4x2 extends IfcStyledItem {
        SET<IfcStyleAssignmentSelect> getStyles();
    }
}
