// Replacement of the maker's STEP/IFC model (not available): holds only what the loader calls.
package com.welvorix.step.parser.util;

/**
 * A progress report: a percentage (0 to 100) and a short message.
 */
public class ProgressEvent {

    private final int progress;
    private final String message;

    public ProgressEvent(int progress, String message) {
        this.progress = progress;
        this.message = message;
    }

    public int getProgress() {
        return progress;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return progress + "% " + message;
    }
}
