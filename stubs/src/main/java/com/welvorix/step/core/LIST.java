// Replacement of the maker's STEP model (not available): holds only what the loader calls.
package com.welvorix.step.core;

import java.util.ArrayList;

/**
 * An ordered STEP aggregate (LIST or ARRAY).
 */
public class LIST<T> extends ArrayList<T> {

    private static final long serialVersionUID = 1L;
}
