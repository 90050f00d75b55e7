package com.welvorix.loader3d.core;

import com.welvorix.step.core.StepEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A node of the CAD tree a {@link Loader} builds: the product it stands for (an entity of the
 * model, e.g. an IFC product or the IFC project), its parent and its children. Subclasses add the
 * geometry.
 */
public class CadTreeNode {

    /**
     * Set only by addChild; a node's parent always lists it among its children.
     */
    protected CadTreeNode parent;
    protected final List<CadTreeNode> children = new ArrayList<CadTreeNode>();
    protected Object product;

    public CadTreeNode() {
    }

    /**
     * Appends a child and makes this node its parent. A child that had another parent is taken
     * out of that parent's children first, so a node is never listed under two parents.
     */
    public void addChild(CadTreeNode child) {
        // Re-adding a child already under this node removes it and appends it again, so it moves
        // to the end. Removal uses equals, which this class does not override, so only this exact
        // node is removed.
        if (child.parent != null) child.parent.children.remove(child);
        children.add(child);
        child.parent = this;
    }

    /**
     * @return the parent node, null for the root or a node not attached yet
     */
    public CadTreeNode getParent() {
        return parent;
    }

    /**
     * @return the children in the order they were added (not modifiable, use addChild)
     */
    public List<CadTreeNode> getChildren() {
        // A live read-only view: children added later also show up in a list obtained earlier.
        return Collections.unmodifiableList(children);
    }

    /**
     * @return the product this node stands for, may be null
     */
    public Object getProduct() {
        return product;
    }

    /**
     * @return the IFC product this node stands for; here the same as {@link #getProduct()}
     */
    public Object getIfcProduct() {
        return getProduct();
    }

    /**
     * Changes only the product; the node keeps its place in the tree.
     */
    public void setProduct(Object product) {
        this.product = product;
    }

    /**
     * The entity's class name (e.g. IfcWallStandardCase) when the product is a STEP entity.
     */
    @Override
    public String toString() {
        Object p = getProduct();
        if (p == null) return getClass().getSimpleName() + " (no product)";
        if (p instanceof StepEntity) return ((StepEntity) p).getClassName();
        return p.toString();
    }
}
