// Replacement of the maker's IFC object model (not available): holds only what the loader calls.
package com.welvorix.ifctoolbox.ifc;

import com.welvorix.step.core.ENUM;

/** IFC enumeration IfcBooleanOperator; getValue() gives the literal. */
public class IfcBooleanOperator extends ENUM<IfcBooleanOperator.Value> {
    /** The literals of IFC2X3 and IFC4. */
    public enum Value {
        UNION, INTERSECTION, DIFFERENCE
    }
}
