/*
 * Builds the 3D solids for one IFC product. The constructor gathers solids from each of the
 * product's representations, moves them by the product's object placement, and then subtracts the
 * solids of its openings with a boolean difference. Failures while interpreting geometry or
 * subtracting are collected into an error set rather than aborting, so a partly built object can
 * still be used. Openings are found through voiding relations, either on the element itself or,
 * for a building element part, on the elements it decomposes. They are sorted by GUID so the
 * subtraction runs in a repeatable order.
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
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Represents a shape of an IFC object: a CadTreeNode whose
 * {@link #getProduct()} does not return a CAD product but an IFC product.
 * To get the IFC entity class {@link #getProduct()} has to be casted to a 
 * subtype of {@link IfcProduct}.
 */
public class IfcCadObject extends CadTreeNode {

	protected IfcProduct ifcProduct;
	protected Collection<Solid> shapes;
	protected IfcUnitConverter unitConverter;
	protected Set<Throwable> errors;

	/**
	 * The order of steps matters. Each opening is built as its own IfcCadObject, which already has
	 * its own placement applied, so the host's shapes must be placed before the difference is
	 * taken. Building an opening also runs applyOpenings on that opening.
	 */
	public IfcCadObject(IfcProduct ifcProduct, IfcUnitConverter unitConverter) throws NotSupportedException {
		this.ifcProduct = ifcProduct;
		this.unitConverter = unitConverter;
		this.shapes = new ArrayList();
		this.loadShapes();
		this.applyPlacement();
		this.applyOpenings();
	}

	/**
	 * The error set is created lazily, so getErrors returns null when nothing went wrong rather
	 * than an empty set.
	 */
	private void addError(Throwable err) {
		if (this.errors == null) this.errors = new HashSet();
		this.errors.add(err);
	}

	public Set<Throwable> getErrors() {
		return this.errors;
	}

	/**
	 * @return return the IFC product which this object represents
	 */
	@Override
	public IfcProduct getIfcProduct() {
		return this.ifcProduct;
	}

	@Override
	public IfcProduct getProduct() {
		return this.ifcProduct;
	}

	private void loadShapes() throws NotSupportedException {

		// Grids and products without a representation keep the empty shape list.
		if (this.ifcProduct instanceof IfcGrid) {
			// grids get no shapes
		} else if (this.ifcProduct.getRepresentation() != null) {

			// first parse "Body" representations
			ArrayList<IfcRepresentation> representations = new ArrayList();
			for (IfcRepresentation ifcRepresentation : this.ifcProduct.getRepresentation().getRepresentations()) {
				// Body representations are inserted at index 0 so they are interpreted first. For
				// example, [Axis, Body, Box] becomes [Body, Axis, Box]. Several Body entries end
				// up in reverse of their input order.
				if (ifcRepresentation.getRepresentationIdentifier() != null && ifcRepresentation.getRepresentationIdentifier().getDecodedValue().equals("Body")) {
					representations.add(0, ifcRepresentation);
				} else {
					representations.add(ifcRepresentation);
				}
			}

			for (IfcRepresentation ifcRepresentation : representations) {
				// Each representation is interpreted on its own. A throw for one is recorded, and
				// the loop goes on with the next, so the shapes that did load are kept.
				try {
					GeometryInterpreter geometry;
					geometry = new GeometryInterpreter(ifcRepresentation, this.ifcProduct, this.unitConverter);
					if (geometry.hasShapes()) {
						this.shapes.addAll(geometry.getShapes());
					}
					if (geometry.hasErrors()) {
						// This uses the same lazy creation as addError, because the interpreter's
						// report is added as a whole.
						if (this.errors == null) this.errors = new HashSet();
						this.errors.addAll(geometry.getErrorReport());
					}
				}
				catch (Throwable err) {
					if (IfcLoader.PRINT_ERRORS)  {
						err.printStackTrace();
					}
					this.addError(err);
				}
			}
		}
	}

	private void applyPlacement() throws NotSupportedException {
		// A null placement yields the identity. The same single transform is applied in place to
		// every shape.
		Transform3D objectMap = getObjectPlacement(this.ifcProduct.getObjectPlacement(), this.unitConverter);
		for (Solid shape : this.shapes) {
			shape.transform(objectMap);
		}
	}

	private void applyOpenings() throws NotSupportedException {
		Collection<Solid> openings = new ArrayList();
		for (IfcRelVoidsElement ifcVoidsElement : this.getOpeningsSortedByGUID()) {
			IfcFeatureElementSubtraction ifcOpening = ifcVoidsElement.getRelatedOpeningElement();
			// This recursive construction returns solids that are already placed and already have
			// the opening's own openings cut from them.
			IfcCadObject opening = new IfcCadObject(ifcOpening, this.unitConverter);
			openings.addAll(opening.getShapes());
		}
		// With no openings, the shapes are left untouched and no boolean operation runs.
		if (openings.size() > 0) {
			Collection<Solid> substracted = new ArrayList();
			for (Solid shape : this.shapes) {
				// When CATCH_CSG_ERRORS is set, a failed difference keeps the uncut shape and
				// records the error. Otherwise the exception propagates out of the constructor.
				if (IfcLoader.CATCH_CSG_ERRORS) {
					try {
						substracted.add(new BooleanModeller6().getDifference(shape, openings));
					}
					catch (Exception err) {
						this.addError(err);
						substracted.add(shape);
					}
				} else {
					substracted.add(new BooleanModeller6().getDifference(shape, openings));
				}
			}
			// The collection is refilled rather than replaced, so a reference obtained earlier
			// from getShapes sees the cut solids.
			this.shapes.clear();
			this.shapes.addAll(substracted);
		}
	}

	/**
	 * @return the shapes of the IFC product, empty if the product
	 * has no geometry
	 */
	public Collection<Solid> getShapes() {
		return this.shapes;
	}

	/**
	 * Orders voiding relations by their decoded GlobalId string. Because the TreeSet uses this
	 * comparator for equality, two relations with the same GUID count as one, and the second is
	 * dropped.
	 */
	final class OpeningGuidComparator implements Comparator {
		@Override
		public final int compare(Object o1, Object o2) {
			IfcRelVoidsElement e1 = (IfcRelVoidsElement) o1;
			IfcRelVoidsElement e2 = (IfcRelVoidsElement) o2;

			String guid1 = e1.getGlobalId().getDecodedValue();
			String guid2 = e2.getGlobalId().getDecodedValue();

			return guid1.compareTo(guid2);
		}
	}

	public SortedSet<IfcRelVoidsElement> getOpeningsSortedByGUID() {
		// stable order of openings by sorting after GUID
		SortedSet<IfcRelVoidsElement> openingsSorted = new TreeSet(new OpeningGuidComparator());
		// A building element part uses the openings of the elements it decomposes, not its own.
		// The four schema branches differ only in the relation type they iterate. A product of any
		// other schema throws IllegalArgumentException.
		if (this.ifcProduct instanceof IfcBuildingElementPart) {
			if (this.ifcProduct instanceof IfcProduct.Ifc2x3) {
				IfcProduct.Ifc2x3 ifcBuildingElementPart = (IfcProduct.Ifc2x3)this.ifcProduct;
				if (ifcBuildingElementPart.getDecomposes_Inverse() != null) {
					for (IfcRelDecomposes.Ifc2x3 ifcDecomposes : ifcBuildingElementPart.getDecomposes_Inverse()) {
						// Relating objects that are null or not an IfcElement are skipped, since
						// only elements carry openings.
						if (ifcDecomposes.getRelatingObject()!=null && ifcDecomposes.getRelatingObject() instanceof IfcElement) {
							IfcElement relatingProduct = (IfcElement) ifcDecomposes.getRelatingObject();
							if (relatingProduct.getHasOpenings_Inverse() != null) {
								openingsSorted.addAll(relatingProduct.getHasOpenings_Inverse());
							}
						}
					}
				}
			} else if (this.ifcProduct instanceof IfcProduct.Ifc4) {
				IfcProduct.Ifc4 ifcBuildingElementPart = (IfcProduct.Ifc4)this.ifcProduct;
				if (ifcBuildingElementPart.getDecomposes_Inverse() != null) {
					for (IfcRelAggregates ifcDecomposes : ifcBuildingElementPart.getDecomposes_Inverse()) {
						if (ifcDecomposes.getRelatingObject()!=null && ifcDecomposes.getRelatingObject() instanceof IfcElement) {
							IfcElement relatingProduct = (IfcElement) ifcDecomposes.getRelatingObject();
							if (relatingProduct.getHasOpenings_Inverse() != null) {
								openingsSorted.addAll(relatingProduct.getHasOpenings_Inverse());
							}
						}
					}
				}
			} else if (this.ifcProduct instanceof IfcProduct.Ifc4x1) {
				IfcProduct.Ifc4x1 ifcBuildingElementPart = (IfcProduct.Ifc4x1)this.ifcProduct;
				if (ifcBuildingElementPart.getDecomposes_Inverse() != null) {
					for (IfcRelAggregates ifcDecomposes : ifcBuildingElementPart.getDecomposes_Inverse()) {
						if (ifcDecomposes.getRelatingObject()!=null && ifcDecomposes.getRelatingObject() instanceof IfcElement) {
							IfcElement relatingProduct = (IfcElement) ifcDecomposes.getRelatingObject();
							if (relatingProduct.getHasOpenings_Inverse() != null) {
								openingsSorted.addAll(relatingProduct.getHasOpenings_Inverse());
							}
						}
					}
				}
			} else if (this.ifcProduct instanceof IfcProduct.Ifc4x2) {
				IfcProduct.Ifc4x2 ifcBuildingElementPart = (IfcProduct.Ifc4x2)this.ifcProduct;
				if (ifcBuildingElementPart.getDecomposes_Inverse() != null) {
					for (IfcRelAggregates ifcDecomposes : ifcBuildingElementPart.getDecomposes_Inverse()) {
						if (ifcDecomposes.getRelatingObject()!=null && ifcDecomposes.getRelatingObject() instanceof IfcElement) {
							IfcElement relatingProduct = (IfcElement) ifcDecomposes.getRelatingObject();
							if (relatingProduct.getHasOpenings_Inverse() != null) {
								openingsSorted.addAll(relatingProduct.getHasOpenings_Inverse());
							}
						}
					}
				}
			} else {
				throw new IllegalArgumentException("Scheme not supported: "+this.ifcProduct.getClass().getName());
			}
		} else if (this.ifcProduct instanceof IfcElement) {
			if (((IfcElement) this.ifcProduct).getHasOpenings_Inverse() != null) {
				openingsSorted.addAll(((IfcElement) this.ifcProduct).getHasOpenings_Inverse());
			}
		}
		return openingsSorted;
	}

	/**
	 * Reads the precision from the representation's context. It falls back to 1.E-5 when the
	 * representation, its context or the context's precision is missing.
	 */
	public double getPrecision(IfcRepresentation representation) {
		if (representation != null) {
			IfcGeometricRepresentationContext ctx = (IfcGeometricRepresentationContext) representation.getContextOfItems();
			if (ctx != null && ctx.getPrecision() != null) {
				return ctx.getPrecision().getValue();
			}
		}
		return 1.E-5d;
	}

	public static Transform3D getObjectPlacement(IfcObjectPlacement pProdPlace, IfcUnitConverter unitConverter) throws NotSupportedException {
		Transform3D identity;
		if (pProdPlace == null) {
			identity = new Transform3D();
			identity.setIdentity();
			return identity;
		} else if(pProdPlace instanceof IfcGridPlacement) {
			return computeObjectPlacement((IfcGridPlacement) pProdPlace, unitConverter);
		} else {
			return computeObjectPlacement((IfcLocalPlacement) pProdPlace, unitConverter);
		}
	}

	public static Transform3D computeObjectPlacement(IfcGridPlacement pPlace, IfcUnitConverter unitConverter) throws NotSupportedException {
		VirtualGridIntersection v = new VirtualGridIntersection(unitConverter);
		return v.convertToTransform3D(pPlace);
	}

	/**
	 * Builds the local transform first, then resolves PlacementRelTo recursively up the placement
	 * chain until a placement has no parent.
	 */
	public static Transform3D computeObjectPlacement(IfcLocalPlacement pLocPlace, IfcUnitConverter unitConverter) throws NotSupportedException {
		Transform3D modelMap = IfcUtilities.convertToTransform3D(pLocPlace.getRelativePlacement(), unitConverter);
		if (pLocPlace.getPlacementRelTo() != null) {
			Transform3D parentMap = getObjectPlacement(pLocPlace.getPlacementRelTo(), unitConverter);
			// parentMap.mul(modelMap) forms parent times local, so a point is moved by its local
			// placement first and then by the parent's. For example, a local shift of (1,0,0)
			// inside a parent shift of (0,2,0) gives (1,2,0). The mutated matrix is the one
			// returned by the recursive call, not modelMap.
			parentMap.mul(modelMap);
			return parentMap;
		} else {
			return modelMap;
		}
	}

}
