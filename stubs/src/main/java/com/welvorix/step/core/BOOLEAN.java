// Replacement of the maker's STEP model (not available): holds only what the loader calls.
package com.welvorix.step.core;

/**
 * A STEP BOOLEAN value (.T. or .F.).
 */
public class BOOLEAN {

    public boolean value;

    public boolean getValue() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
