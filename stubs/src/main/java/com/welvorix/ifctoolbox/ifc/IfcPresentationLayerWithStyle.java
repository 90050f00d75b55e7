// Replacement of the maker's IFC object model (not available): holds only what the loader calls.
package com.welvorix.ifctoolbox.ifc;

import com.welvorix.step.core.SET;

/** IFC entity IfcPresentationLayerWithStyle. */
public interface IfcPresentationLayerWithStyle extends IfcPresentationLayerAssignment {
    /** Members as read in IFC2X3 files. */
    interface Ifc2x3 extends IfcPresentationLayerWithStyle {
        SET<IfcPresentationStyleSelect> getLayerStyles();
    }

    /** Members as read in IFC4 files. */
    interface Ifc4 extends IfcPresentationLayerWithStyle {
        SET<IfcPresentationStyle> getLayerStyles();
    }

    /** Members as read in IFC4X1 files. */
    interface Ifc4x1 extends IfcPresentationLayerWithStyle {
        SET<IfcPresentationStyle> getLayerStyles();
    }

    /** Members as read in IFC4X2 files. */
    interface Ifc4x2 extends IfcPresentationLayerWithStyle {
        SET<IfcPresentationStyle> getLayerStyles();
    }
}
