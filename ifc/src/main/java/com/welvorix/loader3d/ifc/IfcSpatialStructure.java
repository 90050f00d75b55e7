package com.welvorix.loader3d.ifc;

import com.welvorix.ifctoolbox.ifc.IfcObjectDefinition;
import com.welvorix.ifctoolbox.ifc.IfcProduct;
import com.welvorix.ifctoolbox.ifc.IfcRelContainedInSpatialStructure;
import com.welvorix.ifctoolbox.ifc.IfcRelDecomposes;
import com.welvorix.ifctoolbox.ifc.IfcSpatialStructureElement;
import com.welvorix.ifctoolbox.ifcmodel.IfcModel;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * The spatial structure of an IFC model as a tree: the project at the root, below each object what
 * it aggregates (IsDecomposedBy) and, below each spatial structure element, what it contains
 * (ContainsElements), e.g. project, site, building, storey, walls. Each object appears once, at the
 * shallowest place the walk reaches it.
 */
public class IfcSpatialStructure {

    /** User object of the node that collects the products the walk does not reach. */
    public static final String UNREACHED_PRODUCTS = "Products outside the spatial structure";

    /**
     * Used only for the project and for the collection of all products.
     */
    private final IfcModel ifcModel;

    public IfcSpatialStructure(IfcModel ifcModel) {
        this.ifcModel = ifcModel;
    }

    /**
     * Builds the tree. The user object of each node is the IFC object it stands for; the root's is
     * the IfcProject (null when the model has none).
     *
     * @param addUnreachedProducts when true, every IfcProduct the walk from the project does not
     *     reach is put, with what it aggregates, under one extra child of the root whose user
     *     object is {@link #UNREACHED_PRODUCTS}; the child is only added when there are such
     *     products
     */
    public DefaultMutableTreeNode getSpatialStructureRoot(boolean addUnreachedProducts) {
        // Compares by identity, so objects that are equal but distinct each get a node. Each
        // object gets at most one node.
        Set<Object> reached = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
        // The root exists even without a project. Its user object is then null, and only the
        // unreached products, if requested, fill the tree.
        DefaultMutableTreeNode root = new DefaultMutableTreeNode(ifcModel.getIfcProject());
        if (ifcModel.getIfcProject() != null) {
            reached.add(ifcModel.getIfcProject());
            addChildren(root, reached);
        }

        if (addUnreachedProducts) {
            DefaultMutableTreeNode unreachedNode = new DefaultMutableTreeNode(UNREACHED_PRODUCTS);
            for (IfcProduct ifcProduct : ifcModel.getCollection(IfcProduct.class)) {
                // add returns false for anything already placed, whether by the project walk or by
                // the subtree of an earlier unreached product.
                if (reached.add(ifcProduct)) {
                    DefaultMutableTreeNode node = new DefaultMutableTreeNode(ifcProduct);
                    unreachedNode.add(node);
                    // The product is marked before its subtree is walked, so a cycle back to it
                    // stops there.
                    addChildren(node, reached);
                }
            }
            // An empty collector node is not added.
            if (unreachedNode.getChildCount() > 0) root.add(unreachedNode);
        }
        return root;
    }

    /**
     * Adds below the given node, breadth first, everything its object aggregates or contains and
     * has not been reached yet.
     */
    private void addChildren(DefaultMutableTreeNode start, Set<Object> reached) {
        ArrayDeque<DefaultMutableTreeNode> queue = new ArrayDeque<DefaultMutableTreeNode>();
        queue.add(start);
        while (!queue.isEmpty()) {
            // Taking nodes in FIFO order makes the walk breadth first. This is what places each
            // object at the shallowest place it is reached.
            DefaultMutableTreeNode node = queue.poll();
            for (Object child : getChildObjects(node.getUserObject())) {
                // the set guards against objects related twice and against cycles
                if (reached.add(child)) {
                    DefaultMutableTreeNode childNode = new DefaultMutableTreeNode(child);
                    node.add(childNode);
                    queue.add(childNode);
                }
            }
        }
    }

    /**
     * The objects the given object aggregates, followed by the elements it contains when it is a
     * spatial structure element.
     */
    private static List<Object> getChildObjects(Object object) {
        List<Object> children = new ArrayList<Object>();
        // Aggregated objects come first, then contained elements. Children keep this order in the
        // tree.
        if (object instanceof IfcObjectDefinition) {
            Iterable<IfcRelDecomposes> decompositions = ((IfcObjectDefinition) object).getIsDecomposedBy_Inverse();
            if (decompositions != null) {
                for (IfcRelDecomposes relDecomposes : decompositions) {
                    // Null relation lists and null entries are skipped, not rejected.
                    if (relDecomposes.getRelatedObjects() == null) continue;
                    for (IfcObjectDefinition related : relDecomposes.getRelatedObjects()) {
                        if (related != null) children.add(related);
                    }
                }
            }
        }
        if (object instanceof IfcSpatialStructureElement) {
            Iterable<IfcRelContainedInSpatialStructure> containments = ((IfcSpatialStructureElement) object).getContainsElements_Inverse();
            if (containments != null) {
                for (IfcRelContainedInSpatialStructure relContained : containments) {
                    if (relContained.getRelatedElements() == null) continue;
                    for (IfcProduct related : relContained.getRelatedElements()) {
                        if (related != null) children.add(related);
                    }
                }
            }
        }
        return children;
    }
}
