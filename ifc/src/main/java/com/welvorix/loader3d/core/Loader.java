package com.welvorix.loader3d.core;

import com.welvorix.step.model.StepModel;
import com.welvorix.step.parser.util.ProgressEvent;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base class of the loaders: it turns a STEP model into a tree of {@link CadTreeNode}s and reports
 * progress and errors to listeners.
 * <p>
 * A host registers a {@link LoaderListener} with {@link #addProgressListener(LoaderListener)} on
 * the loader and with the static {@link #addErrorListener(LoaderListener)} (errors are reported
 * from static code, so error listeners hear every loader), calls {@link #interpretModel(StepModel)}
 * and then reads {@link #getRootCadTreeNode()}.
 */
public abstract class Loader {

    /** When true, every error reported is also printed with its stack trace. */
    public static boolean PRINT_ERRORS = false;

    /**
     * When true, a failed boolean operation (e.g. cutting an opening) keeps the uncut solid and is
     * reported as an error; when false the exception ends the product's construction.
     */
    public static boolean CATCH_CSG_ERRORS = false;

    /** Segments used for a full turn of a circle. */
    private static final int SEGMENTS_PER_TURN = 16;

    /**
     * Static, so every loader reports to the same error listeners. Copy-on-write lets listeners be
     * added or removed while worker threads fire; each loop walks a snapshot.
     */
    private static final CopyOnWriteArrayList<LoaderListener> errorListeners = new CopyOnWriteArrayList<LoaderListener>();

    /**
     * Copy-on-write for the same reason: progress may be fired from worker threads while listeners
     * change.
     */
    private final CopyOnWriteArrayList<LoaderListener> progressListeners = new CopyOnWriteArrayList<LoaderListener>();

    /** The root of the tree built by interpretModel, null before or when the model has no root. */
    protected CadTreeNode rootCadTreeNode;

    /**
     * The node built for each product (and the root's product). Keys are compared by identity, so
     * the entity objects' own equals does not matter. Filled from several threads.
     */
    protected final Map<Object, CadTreeNode> cadObjectMap = Collections.synchronizedMap(new IdentityHashMap<Object, CadTreeNode>());

    public Loader() {
    }

    /**
     * Builds the CAD tree of the given model; afterwards {@link #getRootCadTreeNode()} returns it.
     */
    public abstract void interpretModel(StepModel stepModel);

    /**
     * @return the root of the CAD tree, null until a model with a root has been interpreted
     */
    public CadTreeNode getRootCadTreeNode() {
        return rootCadTreeNode;
    }

    /**
     * Records the node built for a product. Safe to call from several threads.
     */
    protected void addCadObject(Object product, CadTreeNode cadTreeNode) {
        // A later call for the same product object replaces the earlier node. Two distinct but
        // equal entities get separate entries.
        cadObjectMap.put(product, cadTreeNode);
    }

    /**
     * Number of straight segments that approximate an arc: 16 for a full turn, 4 for a quarter, in
     * proportion for other angles (rounded up), and at least 1. The sign of the angle (the arc's
     * sense) does not matter. The radius is accepted so that the resolution could follow the size;
     * at present every radius gets the same angular resolution.
     *
     * @param radius radius of the arc in metres
     * @param angle angle of the arc in radians, negative for clockwise arcs
     */
    public static int getSegmentCount(double radius, double angle) {
        // Example: π/2 gives 0.25 turns and 4 segments; 3 rad gives 7.64 and 8; 0.1 rad gives 0.25
        // and 1.
        double turns = Math.abs(angle) / (2.0 * Math.PI);
        // The small allowance keeps an angle like 2π computed with rounding errors at 16, not 17.
        double count = Math.ceil(turns * SEGMENTS_PER_TURN - 1e-9);
        // A zero angle gives 0 and a NaN angle gives NaN; both become one segment.
        if (Double.isNaN(count) || count < 1) return 1;
        // Reached by an infinite angle.
        if (count > Integer.MAX_VALUE) return Integer.MAX_VALUE;
        return (int) count;
    }

    /**
     * Registers a listener for the progress of this loader.
     */
    public void addProgressListener(LoaderListener listener) {
        // Registering the same listener twice still delivers each event once.
        progressListeners.addIfAbsent(listener);
    }

    public void removeProgressListener(LoaderListener listener) {
        progressListeners.remove(listener);
    }

    /**
     * Registers a listener for the errors of all loaders (errors are reported by the static
     * {@link #fireError(Object, Throwable)}).
     */
    public static void addErrorListener(LoaderListener listener) {
        errorListeners.addIfAbsent(listener);
    }

    public static void removeErrorListener(LoaderListener listener) {
        errorListeners.remove(listener);
    }

    /**
     * Passes a progress event to this loader's progress listeners. May be called from worker
     * threads.
     */
    protected void fireProgressEvent(ProgressEvent event) {
        // A listener that throws ends the loop, and later listeners miss this event.
        for (LoaderListener listener : progressListeners) {
            listener.progressChanged(event);
        }
    }

    /**
     * Reports an error met while building the given product to the error listeners, and prints its
     * stack trace when {@link #PRINT_ERRORS} is set. May be called from worker threads.
     */
    public static void fireError(Object product, Throwable t) {
        // Printing comes before the listeners, so it happens even when a listener throws.
        if (PRINT_ERRORS) t.printStackTrace();
        for (LoaderListener listener : errorListeners) {
            listener.errorOccurred(product, t);
        }
    }
}
