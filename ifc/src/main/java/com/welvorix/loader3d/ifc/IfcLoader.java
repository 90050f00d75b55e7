/*
 * Turns a parsed STEP model, which must be an IFC model, into a tree of CAD nodes. interpretModel
 * builds geometry for each product as a task on a fixed thread pool, skipping feature elements and
 * annotations, and registers every resulting node with addCadObject. Once the pool has finished,
 * it roots a tree at the IfcProject and hangs the nodes under it along the spatial structure. The
 * progress counters are shared by all tasks and only changed while holding the loader's lock.
 * interpretIfcProduct turns failures into error events instead of exceptions.
 */
package com.welvorix.loader3d.ifc;

import com.welvorix.ifctoolbox.ifc.IfcAnnotation;
import com.welvorix.ifctoolbox.ifc.IfcFeatureElement;
import com.welvorix.ifctoolbox.ifc.IfcProduct;
import com.welvorix.ifctoolbox.ifc.IfcProject;
import com.welvorix.ifctoolbox.ifc.IfcSpace;
import com.welvorix.ifctoolbox.ifcmodel.IfcModel;
import com.welvorix.loader3d.core.CadTreeNode;
import com.welvorix.loader3d.core.DefaultCadTreeNode;
import com.welvorix.loader3d.core.Loader;
import com.welvorix.step.model.StepModel;
import com.welvorix.step.parser.util.ProgressEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * This loader has also ifc specific functions in the calling of methods on Loader base class.
 *
 */
public class IfcLoader extends Loader {

    IfcUnitConverter unitConverter;
    /**
     * Shared by the worker tasks and read or written only inside synchronized (IfcLoader.this).
     */
    int completedCount;
    double progressPercent;

    public void interpretModel(StepModel stepModel) {
        if (!(stepModel instanceof IfcModel)) {
            throw new RuntimeException("model not supported: " + stepModel.getClass().getSimpleName());
        }

        IfcModel ifcModel = (IfcModel) stepModel;
        unitConverter = new IfcUnitConverter(ifcModel);

        Collection<IfcProduct> products = ifcModel.getCollection(IfcProduct.class);
        List<Callable<Object>> creatorTasks = new ArrayList<Callable<Object>>();
        int nrOfThreads = Runtime.getRuntime().availableProcessors();

        ExecutorService executorService = Executors.newFixedThreadPool(nrOfThreads);
        fireProgressEvent(new ProgressEvent(0, "creating geometry..."));
        long geometryCreationStartTime = System.currentTimeMillis();

        // Progress step in products per percent, and percent per product. With 500 products
        // productsPerPercent = 5 and percentPerProduct = 0.2, so every 5 finished tasks add 1
        // percent. Skipped products count in the total, so the reported value can stay below 100.
        final double productsPerPercent = products.size() / 100d;
        // With zero products this division gives infinity, but no task exists then, so the value
        // is never used.
        final double percentPerProduct = 100d / products.size();
        completedCount = 0;
        progressPercent = 0;
        for (final IfcProduct ifcProduct : products) {

            // Skipped products get no node from this loop. Opening elements are still built as
            // subtraction volumes inside their host's IfcCadObject.
            if (ifcProduct instanceof IfcFeatureElement) continue;
            if (ifcProduct instanceof IfcAnnotation) continue;

            creatorTasks.add(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    // a progress event is fired after about every percent of the products
                    synchronized (IfcLoader.this) {
                        // The counter rises when a task starts, before its geometry is built.
                        completedCount++;
                        if (completedCount >= productsPerPercent) {
                            // With 250 products productsPerPercent is 2.5, so the third start
                            // triggers and adds 0.4 × 3 = 1.2 percent, then the counter restarts
                            // at 0.
                            progressPercent += percentPerProduct*completedCount;
                            completedCount = 0;
                            fireProgressEvent(new ProgressEvent((int)progressPercent, "creating geometry..."));
                        }
                    }
                    CadTreeNode cadObject = interpretIfcProduct(ifcProduct, unitConverter);
                    if (cadObject == null) {
                        // interpretIfcProduct returns null when construction throws, so this
                        // fallback still gives the product a node in the map.
                        cadObject = new DefaultCadTreeNode(ifcProduct);
                    }
                    addCadObject(ifcProduct, cadObject);
                    return null;
                }
            });
        }

        try {
            // invokeAll blocks until every task has ended. Exceptions thrown by tasks stay in the
            // returned futures, which are not inspected.
            executorService.invokeAll(creatorTasks);
            executorService.shutdown();
            executorService.awaitTermination(1, TimeUnit.HOURS);
        }
        catch (InterruptedException e) {
            if (PRINT_ERRORS) e.printStackTrace();
            // On interruption the pool is stopped and the interrupt flag restored. The method then
            // goes on to build the tree from whatever nodes were created.
            executorService.shutdownNow();
            Thread.currentThread().interrupt();
        }

        long geometryCreationEndTime = System.currentTimeMillis();
        System.out.println("IfcLoader: Geometry Creation Time: " + (geometryCreationEndTime - geometryCreationStartTime) + " ms");

        // Without a project, rootCadTreeNode is left as it was and no tree is built.
        if (ifcModel.getIfcProject() != null) {
            IfcProject ifcProject = ifcModel.getIfcProject();
            rootCadTreeNode = new DefaultCadTreeNode(ifcProject);
            rootCadTreeNode.setProduct(ifcProject);
            addCadObject(ifcProject, rootCadTreeNode);
            IfcSpatialStructure spatialStructure = new IfcSpatialStructure(ifcModel);
            attachChildNodes(spatialStructure.getSpatialStructureRoot(true), rootCadTreeNode);
        }
        
        // Resets the progress display to 0 with a blank message.
        fireProgressEvent(new ProgressEvent(0, " "));
    }

    /**
     * Walks the spatial tree depth first. A product node that has a CAD node is attached and
     * becomes the parent for its own subtree. A product without a CAD node is skipped together
     * with its whole subtree. Non-product nodes are passed through, so their children attach to
     * the current parent.
     */
    private void attachChildNodes(DefaultMutableTreeNode parentNode, CadTreeNode parentCadTreeNode) {
        for (int i = 0; i < parentNode.getChildCount(); i++) {
            DefaultMutableTreeNode childNode = (DefaultMutableTreeNode)parentNode.getChildAt(i);
            if (childNode.getUserObject() instanceof IfcProduct) {
                IfcProduct ifcProduct = (IfcProduct)childNode.getUserObject();

                CadTreeNode cadTreeNode = cadObjectMap.get(ifcProduct);
                if (cadTreeNode != null) {
                    if (parentNode.getParent() != null && ((DefaultMutableTreeNode)parentNode.getParent()).getUserObject() instanceof IfcSpace) {
                        // Under an IfcSpace the node is attached three levels above
                        // parentCadTreeNode, without the existing-parent check below. This needs
                        // three ancestors to exist.
                        parentCadTreeNode.getParent().getParent().getParent().addChild(cadTreeNode);
                    }
                    else {
                        if (cadTreeNode.getParent() != null) {
                            // An already attached node is not moved, but the recursion below still
                            // visits its children.
                            System.err.println("IfcLoader: Can't add node to parent: child has already a parent " +
                                    "(node: " +  cadTreeNode+ " / current parent: " +  cadTreeNode.getParent() + " / new parent: " + parentCadTreeNode + ")");
                        }
                        else {
                            parentCadTreeNode.addChild(cadTreeNode);
                        }
                    }
                    attachChildNodes(childNode, cadTreeNode);
                }
            }
            else {
                attachChildNodes(childNode, parentCadTreeNode);
            }
        }
    }

    /**
     * Returns null only when the constructor throws. Otherwise the object is returned even if it
     * recorded errors, each of which is fired as its own event.
     */
    public static CadTreeNode interpretIfcProduct(IfcProduct ifcProduct, IfcUnitConverter unitConverter) {
        IfcCadObject cadObject = null;
        try {
            cadObject = new IfcCadObject(ifcProduct, unitConverter);
            if(cadObject.getErrors() != null) {
                for (Throwable t : cadObject.getErrors()) {
                    fireError(ifcProduct, t);
                }
            }
        }
        catch (Throwable t) {
            fireError(ifcProduct, t);
        }
        return cadObject;
    }

}
