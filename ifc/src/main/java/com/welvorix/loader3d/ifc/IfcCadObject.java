/*
 * Builds the 3D solids of one IFC product and keeps any problems met along the way. The
 * constructor picks a representation and turns it into solids, moves them by the product's
 * placement, then cuts out the product's openings. Each opening is itself built as an
 * IfcCadObject, so the same three steps run for it. Most failures are stored in a lazily created
 * error set instead of being thrown, but NotSupportedException from grids and placements does
 * escape. The static placement methods follow the chain of relative placements to get one world
 * transform.
 */
package com.welvorix.loader3d.ifc;

import com.welvorix.gm3d.bool6.BooleanModeller6;
import com.welvorix.gm3d.core.Solid;
import com.welvorix.ifctoolbox.ifc.IfcBuildingElementPart;
import com.welvorix.ifctoolbox.ifc.IfcElement;
import com.welvorix.ifctoolbox.ifc.IfcFeatureElementSubtraction;
import com.welvorix.ifctoolbox.ifc.IfcGeometricRepresentationContext;
import com.welvorix.ifctoolbox.ifc.IfcGrid;
import com.welvorix.ifctoolbox.ifc.IfcGridPlacement;
import com.welvorix.ifctoolbox.ifc.IfcLocalPlacement;
import com.welvorix.ifctoolbox.ifc.IfcObjectPlacement;
import com.welvorix.ifctoolbox.ifc.IfcProduct;
import com.welvorix.ifctoolbox.ifc.IfcRelAggregates;
import com.welvorix.ifctoolbox.ifc.IfcRelDecomposes;
import com.welvorix.ifctoolbox.ifc.IfcRelVoidsElement;
import com.welvorix.ifctoolbox.ifc.IfcRepresentation;
import javax.media.j3d.Transform3D;
import com.welvorix.loader3d.core.CadTreeNode;
import com.welvorix.loader3d.core.NotSupportedException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Represents an IFC object in 3D
 * 
 */
public class IfcCadObject extends CadTreeNode {

    protected IfcProduct ifcProduct;
    protected Collection<Solid> shapes;
    protected IfcUnitConverter unitConverter;
    
    /**
     * Stays null until the first error is recorded, so getErrors returns null, not an empty set,
     * for a product built without problems.
     */
    protected Set<Throwable> errors;
    
    private void addError(Throwable t) {
        if (errors == null) errors = new HashSet<Throwable>();
        errors.add(t);
    }
    
    public Set<Throwable> getErrors() {
        return errors;
    }

    /**
     * The order matters: placement can only transform shapes that already exist, and openings are
     * subtracted after placement because each opening object applies its own placement in the same
     * world coordinates.
     */
    public IfcCadObject(IfcProduct ifcProduct, IfcUnitConverter unitConverter) throws NotSupportedException {
       this.ifcProduct = ifcProduct;
       this.unitConverter = unitConverter;
       shapes = new ArrayList<Solid>();

       createShapes();
       
       applyObjectPlacement();
    
       subtractOpenings();
    }

    @Override
    public IfcProduct getIfcProduct() {
        return ifcProduct;
    }
    
    @Override
    public IfcProduct getProduct() {
        return ifcProduct;
    }

    /**
     * An IfcGrid is rejected, and a product with no representation keeps an empty shape list. Only
     * the first representation that yields shapes is used, but errors from every representation
     * tried up to that point are kept.
     */
    private void createShapes() throws NotSupportedException {
        if (this.ifcProduct instanceof IfcGrid) {
            throw new NotSupportedException("IfcGrid not supported yet!");
        }
        else {
            if (ifcProduct.getRepresentation() != null) {
                // "Body" representations are tried first
                List<IfcRepresentation> representations = new ArrayList<IfcRepresentation>();
                for (IfcRepresentation rep : ifcProduct.getRepresentation().getRepresentations()) {
                    if (rep.getRepresentationIdentifier() != null && rep.getRepresentationIdentifier().getDecodedValue().equals("Body")) {
                        // Inserting each Body match at index 0 puts all of them ahead of the
                        // others, though several Body representations end up in reverse of their
                        // source order.
                        representations.add(0, rep);
                    }
                    else {
                        representations.add(rep);
                    }
                }

                // the first representation that yields shapes is used
                for (IfcRepresentation representation : representations) {
                    try {
                        GeometryInterpreter gi = new GeometryInterpreter(representation, ifcProduct, unitConverter);
                        if (gi.hasErrors()) {
                        	// Interpreter errors are recorded even when the same representation
                        	// also delivers shapes.
                        	addErrors(gi);
                        }
                        if(gi.hasShapes()) {
                            shapes.addAll(gi.getShapes());
                            break;
                        }
                    }
                    catch (Throwable t) {
                    	// Any Throwable, including errors, is recorded here and the loop moves on
                    	// to the next representation.
                    	if (IfcLoader.PRINT_ERRORS) t.printStackTrace();
                        addError(t);
                    }
                }
            }
        }
    }
    
    private void addErrors(GeometryInterpreter gi) {
    	final Set<Throwable> errorReport = new HashSet<Throwable>(gi.getErrorReport());
    	addErrors(errorReport);
	}
    
    private void addErrors(final Set<Throwable> errorReport) {
    	if (errors == null) errors = new HashSet<Throwable>();
        errors.addAll(errorReport);
    }
    
    /**
     * The transform is computed once and applied in place to every solid.
     */
    private void applyObjectPlacement() throws NotSupportedException {
        Transform3D placement = getObjectPlacement(ifcProduct.getObjectPlacement(), unitConverter);
        
        for (Solid shape : shapes) {
            shape.transform(placement);
        }
    }
    
    /**
     * All opening solids are subtracted from each shape in one call. When
     * IfcLoader.CATCH_CSG_ERRORS is set, a failed subtraction keeps the uncut shape and records
     * the exception. Otherwise the exception leaves the constructor.
     */
    private void subtractOpenings() throws NotSupportedException {
        Collection<Solid> openings = new ArrayList<Solid>();
       
        for (IfcRelVoidsElement opening : getOpeningsSortedByGUID()) {
            IfcFeatureElementSubtraction openingElement = opening.getRelatedOpeningElement();
            IfcCadObject openingElementCadObject = new IfcCadObject(openingElement, unitConverter);
            openings.addAll(openingElementCadObject.getShapes());
        }
        
        // With no openings the shapes are left exactly as placed.
        if (openings.size() > 0) {
            Collection<Solid> shapesTemp = new ArrayList<Solid>();
            for (Solid shape : shapes) {
            	if (IfcLoader.CATCH_CSG_ERRORS) {
	            	try {
	                    shapesTemp.add(new BooleanModeller6().getDifference(shape, openings));
	                }
	                catch (Exception ex) {
	                	addError(ex);
	                    shapesTemp.add(shape);
	                }
            	}
            	else {
            		shapesTemp.add(new BooleanModeller6().getDifference(shape, openings));
            	}
            }
            // The same collection is cleared and refilled, so a reference obtained from getShapes
            // still sees the result.
            shapes.clear();
            shapes.addAll(shapesTemp);
        }
    }
    
    public Collection<Solid> getShapes() {
        return shapes;
    }
    
    /**
     * The TreeSet orders relations by decoded GlobalId, which gives a repeatable subtraction order
     * and keeps only one of any relations whose GUIDs are equal. This matters when a part gathers
     * openings from several parent elements.
     */
    public SortedSet<IfcRelVoidsElement> getOpeningsSortedByGUID() {
        SortedSet<IfcRelVoidsElement> openings = new TreeSet<IfcRelVoidsElement>(new OpeningGuidComparator());

        // A building element part takes the openings of every IfcElement it is decomposed from,
        // read through the IFC2x3 or IFC4 inverse relation. Any other schema throws. A product
        // that is neither a part nor an element gets an empty set.
        if (ifcProduct instanceof IfcBuildingElementPart) {
            // a part takes the openings of the element it belongs to
            if (ifcProduct instanceof IfcProduct.Ifc2x3) {
                IfcProduct.Ifc2x3 part = (IfcProduct.Ifc2x3)ifcProduct;
                if (part.getDecomposes_Inverse() != null) {
                    for (IfcRelDecomposes.Ifc2x3 decomposes: part.getDecomposes_Inverse()) {
                        if (decomposes.getRelatingObject() != null && (decomposes.getRelatingObject() instanceof IfcElement)) {
                            IfcElement ifcElement = (IfcElement)decomposes.getRelatingObject();
                            if (ifcElement.getHasOpenings_Inverse() != null) {
                                openings.addAll(ifcElement.getHasOpenings_Inverse());
                            }
                        }
                    }
                }
            }
            else if (ifcProduct instanceof IfcProduct.Ifc4) {
                IfcProduct.Ifc4 part = (IfcProduct.Ifc4)ifcProduct;
                if (part.getDecomposes_Inverse() != null) {
                    for (IfcRelAggregates decomposes: part.getDecomposes_Inverse()) {
                        if (decomposes.getRelatingObject() != null && (decomposes.getRelatingObject() instanceof IfcElement)) {
                            IfcElement ifcElement = (IfcElement)decomposes.getRelatingObject();
                            if (ifcElement.getHasOpenings_Inverse() != null) {
                                openings.addAll(ifcElement.getHasOpenings_Inverse());
                            }
                        }
                    }
                }
            }
            else {
                throw new IllegalArgumentException("Scheme not supported: " + ifcProduct.getClass().getName());
            }
        }
        else if (ifcProduct instanceof IfcElement) {
            if (((IfcElement)ifcProduct).getHasOpenings_Inverse() != null) openings.addAll(((IfcElement)ifcProduct).getHasOpenings_Inverse());
        }

        return openings;
    }
    
    /**
     * Plain String ordering of the GUIDs, so "0A..." sorts before "1B...", and two relations with
     * the same GUID compare as 0.
     */
    final class OpeningGuidComparator implements Comparator {
        @Override
        public final int compare(Object p1, Object p2) {
            final IfcRelVoidsElement rel1 = (IfcRelVoidsElement)p1;
            final IfcRelVoidsElement rel2 = (IfcRelVoidsElement)p2;
            
            final String guid1 = rel1.getGlobalId().getDecodedValue();
            final String guid2 = rel2.getGlobalId().getDecodedValue();
            return guid1.compareTo(guid2);
        }   
    }

   /**
    * Returns the precision of the representation's context, or 0.00001 when the representation,
    * its context or the precision is absent. The context is cast to
    * IfcGeometricRepresentationContext.
    */
   public double getPrecision(IfcRepresentation representation) {
       if (representation != null) {
           IfcGeometricRepresentationContext context = (IfcGeometricRepresentationContext)representation.getContextOfItems();
           if (context != null) {
               if (context.getPrecision() != null) return context.getPrecision().value; 
           }
       }
       return 0.00001;
   }
    
    /**
     * A null placement gives the identity, and a grid placement goes through
     * VirtualGridIntersection. Every other placement is cast to IfcLocalPlacement.
     */
    public static Transform3D getObjectPlacement(IfcObjectPlacement objectPlacement, IfcUnitConverter unitConverter) throws NotSupportedException {
        if (objectPlacement == null) {
            Transform3D identity = new Transform3D();
            identity.setIdentity();
            return identity;
        }
        else if (objectPlacement instanceof IfcGridPlacement) {
            return computeObjectPlacement((IfcGridPlacement)objectPlacement, unitConverter);
        }
        else {
            return computeObjectPlacement((IfcLocalPlacement)objectPlacement, unitConverter);
        }
    }    
    
    public static Transform3D computeObjectPlacement(IfcGridPlacement ifcGridPlacement, final IfcUnitConverter unitConverter) throws NotSupportedException {
        final VirtualGridIntersection transformation = new VirtualGridIntersection(unitConverter);
        return transformation.convertToTransform3D(ifcGridPlacement);
    }
    
    /**
     * The parent transform is computed recursively and multiplied on the left, so world = parent ×
     * local. For example, a storey at (0,0,3) and an element at (2,0,0) relative to it give
     * (2,0,3). The recursion ends at a placement with no PlacementRelTo.
     */
    public static Transform3D computeObjectPlacement(IfcLocalPlacement localPlacement, IfcUnitConverter unitConverter) throws NotSupportedException {
        Transform3D placement = IfcUtilities.convertToTransform3D(localPlacement.getRelativePlacement(), unitConverter);
        if (localPlacement.getPlacementRelTo() != null) {
            Transform3D parentPlacement = getObjectPlacement(localPlacement.getPlacementRelTo(), unitConverter);
            parentPlacement.mul(placement);
            placement = parentPlacement;
        }
        return placement;
    }
}
