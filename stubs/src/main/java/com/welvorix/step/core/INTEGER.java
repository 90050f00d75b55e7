// Replacement of the maker's STEP model (not available): holds only what the loader calls.
package com.welvorix.step.core;

/**
 * A STEP INTEGER value.
 */
public class INTEGER {

    public int value;

    public int getValue() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
