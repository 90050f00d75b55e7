// Replacement of the maker's IFC object model (not available): holds only what the loader calls.
package com.welvorix.ifctoolbox.ifc;

import com.welvorix.step.core.ENUM;

/** IFC enumeration IfcSIPrefix; getValue() gives the literal. */
public class IfcSIPrefix extends ENUM<IfcSIPrefix.Value> {
    /** The literals of IFC2X3 and IFC4. */
    public enum Value {
        EXA, PETA, TERA, GIGA, MEGA, KILO, HECTO, DECA, DECI, CENTI, MILLI, MICRO, NANO, PICO,
        FEMTO, ATTO
    }
}
