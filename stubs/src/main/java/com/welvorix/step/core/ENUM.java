// Replacement of the maker's STEP model (not available): holds only what the loader calls.
package com.welvorix.step.core;

/**
 * A STEP enumeration value; each enumeration type extends it with a Java enum of its literals.
 */
public abstract class ENUM<E extends Enum<E>> {

    public E value;

    public E getValue() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
