package com.welvorix.loader3d.core;

/**
 * A CAD tree node without geometry, e.g. for the project, a spatial element or a product whose
 * geometry could not be built.
 */
public class DefaultCadTreeNode extends CadTreeNode {

    /**
     * The product may be null; toString then reports that no product is set.
     */
    public DefaultCadTreeNode(Object product) {
        this.product = product;
    }
}
