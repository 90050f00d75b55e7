// Replacement of the maker's IFC object model (not available): holds only what the loader calls.
package com.welvorix.ifctoolbox.ifc;

/** IFC entity IfcGridPlacement. */
public interface IfcGridPlacement extends IfcObjectPlacement {
    IfcVirtualGridIntersection getPlacementLocation();

    /** Members as read in IFC2X3 files. */
    interface Ifc2x3 extends IfcGridPlacement {
        IfcVirtualGridIntersection getPlacementRefDirection();
    }

    /** Members as read in IFC4 files. */
    interface Ifc4 extends IfcGridPlacement {
        IfcGridPlacementDirectionSelect.Ifc4 getPlacementRefDirection();
    }
}
