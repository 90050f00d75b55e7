package com.welvorix.loader3d.core;

/**
 * Thrown when the loader meets something in a model it cannot (yet) turn into geometry, such as an
 * unsupported representation item, curve or profile type.
 */
public class NotSupportedException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Checked, so callers must catch or declare it.
     */
    public NotSupportedException(String message) {
        super(message);
    }
}
