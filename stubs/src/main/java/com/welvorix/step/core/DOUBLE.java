// Replacement of the maker's STEP model (not available): holds only what the loader calls.
package com.welvorix.step.core;

/**
 * A STEP REAL value; measure types extend it.
 */
public class DOUBLE {

    public double value;

    public double getValue() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
