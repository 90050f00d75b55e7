// Replacement of the maker's IFC object model (not available): holds only what the loader calls.
package com.welvorix.ifctoolbox.ifc;

/** IFC entity IfcBooleanResult. */
public interface IfcBooleanResult extends IfcGeometricRepresentationItem, IfcBooleanOperand {
    IfcBooleanOperator getOperator();
    IfcBooleanOperand getFirstOperand();
    IfcBooleanOperand getSecondOperand();
}
