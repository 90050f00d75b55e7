// Replacement of the maker's STEP/IFC model (not available): holds only what the loader calls.
package com.welvorix.step.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.welvorix.step.core.StepEntity;

/**
 * A model read from a STEP Part 21 file: the schema named by FILE_SCHEMA and the entity instances
 * in file order. Read once, then only read from (safe for concurrent readers).
 */
public class StepModel {

    /** The entity instances in file order. */
    protected final List<StepEntity> entities = new ArrayList<StepEntity>();

    /** The first schema name of the header's FILE_SCHEMA, as written. */
    protected String fileSchema;

    /** Returns the first schema name of the header's FILE_SCHEMA, as written (null before reading). */
    public String getFileSchema() {
        return fileSchema;
    }

    /** Returns the entity instances in file order (unmodifiable). */
    public List<StepEntity> getEntities() {
        return Collections.unmodifiableList(entities);
    }
}
