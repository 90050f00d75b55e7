// Replacement of the maker's STEP model (not available): holds only what the loader calls.
package com.welvorix.step.core;

/**
 * Root interface of every entity instance read from a STEP file.
 */
public interface StepEntity {

    /** The entity's schema name in the file's case, e.g. IfcWallStandardCase. */
    String getClassName();
}
