package com.welvorix.loader3d.core;

import com.welvorix.step.parser.util.ProgressEvent;

/**
 * Receives what a {@link Loader} reports while it interprets a model. Register it with
 * {@link Loader#addProgressListener(LoaderListener)} for the progress of one loader and with
 * {@link Loader#addErrorListener(LoaderListener)} for the errors of all loaders. Both methods may
 * be called from the loader's worker threads.
 */
public interface LoaderListener {

    /**
     * Called when the loader's progress changes.
     */
    void progressChanged(ProgressEvent event);

    /**
     * Called for every error met while building a product; the product stays in the tree, with the
     * geometry that could be built.
     *
     * @param product the product (an entity of the model) the error belongs to
     * @param error what went wrong
     */
    void errorOccurred(Object product, Throwable error);
}
