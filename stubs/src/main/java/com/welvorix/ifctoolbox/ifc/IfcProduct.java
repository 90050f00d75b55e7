// Replacement of the maker's IFC object model (not available): holds only what the loader calls.
package com.welvorix.ifctoolbox.ifc;

import com.welvorix.step.core.SET;

/** IFC entity IfcProduct. */
public interface IfcProduct extends IfcObjectDefinition {
    IfcObjectPlacement getObjectPlacement();
    IfcProductRepresentation getRepresentation();

    /** Members as read in IFC2X3 files. */
    interface Ifc2x3 extends IfcProduct {
        SET<IfcRelDefines> getIsDefinedBy_Inverse();
        SET<IfcRelDecomposes.Ifc2x3> getDecomposes_Inverse();
    }

    /** Members as read in IFC4 files. */
    interface Ifc4 extends IfcProduct {
        SET<IfcRelDefinesByType> getIsTypedBy_Inverse();
        SET<IfcRelAggregates> getDecomposes_Inverse();
    }

    /** Members as read in IFC4X1 files. */
    interface Ifc4x1 extends IfcProduct {
        SET<IfcRelDefinesByType> getIsTypedBy_Inverse();
        SET<IfcRelAggregates> getDecomposes_Inverse();
    }

    /** Members as read in IFC4X2 files. */
    interface Ifc4x2 extends IfcProduct {
        SET<IfcRelDefinesByType> getIsTypedBy_Inverse();
        SET<IfcRelAggregates> getDecomposes_Inverse();
    }
}
