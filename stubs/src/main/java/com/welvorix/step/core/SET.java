// Replacement of the maker's STEP model (not available): holds only what the loader calls.
package com.welvorix.step.core;

import java.util.LinkedHashSet;

/**
 * An unordered STEP aggregate (SET or BAG); iteration keeps the order of the file.
 */
public class SET<T> extends LinkedHashSet<T> {

    private static final long serialVersionUID = 1L;
}
