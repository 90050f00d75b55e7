package com.welvorix.loader3d.ifc;

import com.welvorix.gm3d.bool2.Plane;
import com.welvorix.gm3d.bool6.BooleanModeller6;
import com.welvorix.gm3d.core.Appearance;
import com.welvorix.gm3d.core.PolyFace;
import com.welvorix.gm3d.core.PolySolid;
import com.welvorix.gm3d.core.TriFace;
import com.welvorix.gm3d.core.TriSolid;
import com.welvorix.gm3d.util.Utility3D;
import com.welvorix.ifctoolbox.ifc.IfcAdvancedBrep;
import com.welvorix.ifctoolbox.ifc.IfcAxis2Placement;
import com.welvorix.ifctoolbox.ifc.IfcAxis2Placement3D;
import com.welvorix.ifctoolbox.ifc.IfcBlock;
import com.welvorix.ifctoolbox.ifc.IfcBooleanOperand;
import com.welvorix.ifctoolbox.ifc.IfcBooleanResult;
import com.welvorix.ifctoolbox.ifc.IfcCartesianPoint;
import com.welvorix.ifctoolbox.ifc.IfcCartesianTransformationOperator;
import com.welvorix.ifctoolbox.ifc.IfcCompositeCurve;
import com.welvorix.ifctoolbox.ifc.IfcConnectedFaceSet;
import com.welvorix.ifctoolbox.ifc.IfcCsgPrimitive3D;
import com.welvorix.ifctoolbox.ifc.IfcCsgSolid;
import com.welvorix.ifctoolbox.ifc.IfcCurve;
import com.welvorix.ifctoolbox.ifc.IfcExtrudedAreaSolid;
import com.welvorix.ifctoolbox.ifc.IfcExtrudedAreaSolidTapered;
import com.welvorix.ifctoolbox.ifc.IfcFace;
import com.welvorix.ifctoolbox.ifc.IfcFaceBasedSurfaceModel;
import com.welvorix.ifctoolbox.ifc.IfcFaceBound;
import com.welvorix.ifctoolbox.ifc.IfcFaceOuterBound;
import com.welvorix.ifctoolbox.ifc.IfcFacetedBrep;
import com.welvorix.ifctoolbox.ifc.IfcFacetedBrepWithVoids;
import com.welvorix.ifctoolbox.ifc.IfcFixedReferenceSweptAreaSolid;
import com.welvorix.ifctoolbox.ifc.IfcGeometricRepresentationItem;
import com.welvorix.ifctoolbox.ifc.IfcHalfSpaceSolid;
import com.welvorix.ifctoolbox.ifc.IfcManifoldSolidBrep;
import com.welvorix.ifctoolbox.ifc.IfcMappedItem;
import com.welvorix.ifctoolbox.ifc.IfcPlane;
import com.welvorix.ifctoolbox.ifc.IfcPolyLoop;
import com.welvorix.ifctoolbox.ifc.IfcPolygonalBoundedHalfSpace;
import com.welvorix.ifctoolbox.ifc.IfcProduct;
import com.welvorix.ifctoolbox.ifc.IfcProfileDef;
import com.welvorix.ifctoolbox.ifc.IfcRectangularPyramid;
import com.welvorix.ifctoolbox.ifc.IfcRepresentation;
import com.welvorix.ifctoolbox.ifc.IfcRepresentationItem;
import com.welvorix.ifctoolbox.ifc.IfcRevolvedAreaSolid;
import com.welvorix.ifctoolbox.ifc.IfcRevolvedAreaSolidTapered;
import com.welvorix.ifctoolbox.ifc.IfcRightCircularCone;
import com.welvorix.ifctoolbox.ifc.IfcRightCircularCylinder;
import com.welvorix.ifctoolbox.ifc.IfcSectionedSpine;
import com.welvorix.ifctoolbox.ifc.IfcShell;
import com.welvorix.ifctoolbox.ifc.IfcShellBasedSurfaceModel;
import com.welvorix.ifctoolbox.ifc.IfcSolidModel;
import com.welvorix.ifctoolbox.ifc.IfcSphere;
import com.welvorix.ifctoolbox.ifc.IfcSurfaceCurveSweptAreaSolid;
import com.welvorix.ifctoolbox.ifc.IfcSweptAreaSolid;
import com.welvorix.ifctoolbox.ifc.IfcSweptDiskSolid;
import com.welvorix.ifctoolbox.ifc.IfcSweptDiskSolidPolygonal;
import com.welvorix.ifctoolbox.ifc.IfcTessellatedFaceSet;
import com.welvorix.ifctoolbox.ifc.IfcTessellatedItem;
import com.welvorix.ifctoolbox.ifc.IfcTriangulatedFaceSet;
import com.sun.j3d.utils.geometry.GeometryInfo;
import com.sun.j3d.utils.geometry.Sphere;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.Transform3D;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import com.welvorix.loader3d.core.NotSupportedException;
import com.welvorix.loader3d.core.UniqueCoordinateList;
import com.welvorix.step.core.INTEGER;
import com.welvorix.step.core.LIST;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GeometryInterpreter {

  private IfcRepresentation representation;
  private IfcProduct        product;
  private IfcUnitConverter  unitConverter;
  private Collection<TriSolid> shapes;
  private Set<Exception>       errors;
  private boolean fuse;

  /**
   * GeometryInterpreter constructor.
   * 
   * @param representation
   * @param product
   * @param unitConverter
   * @throws NotSupportedException
   */
  public GeometryInterpreter(IfcRepresentation representation, IfcProduct product, IfcUnitConverter unitConverter) throws NotSupportedException {
    this(representation, product, unitConverter, true);
  }
  
  /**
   * GeometryInterpreter constructor.
   * 
   * @param representation
   * @param product
   * @param unitConverter
   * @param fuse
   * @throws NotSupportedException
   */
  public GeometryInterpreter(IfcRepresentation representation, IfcProduct product, IfcUnitConverter unitConverter, boolean fuse) throws NotSupportedException {
    this.representation = representation;
    this.product = product;
    this.unitConverter = unitConverter;
    this.shapes = new HashSet<>();
    this.errors = null;
    this.fuse = fuse;
    
    if(representation != null && representation.getItems() != null) {
    	for(IfcRepresentationItem item : representation.getItems()) {
    		addItemShapes(item);
    	}
    }

    if(this.fuse) {
      fuseByAppearance();
    }
  }

  /**
   * Returns all polygonal shapes.
   */
  public Collection<TriSolid> getShapes() {
    return shapes;
  }
  
  /**
   * Are shapes found?
   * @return True if at least one polygonal shape is available.
   */
  public boolean hasShapes() {
	  if(shapes.isEmpty()) {
		  return false;
	  }

	  return true;
  }
  
  /**
   * Returns the invalid cases might occurred during the CSG operation.
   * 
   * @return A set of exceptions (in other words: log entries), caused by the CSG operations.
   */
  public Set<Exception> getErrorReport() {
	return this.errors;
  }
  
  /**
   * Are there any error reports?
   * 
   * @return True, if some CSG operations went wrong. - False if all went fine.
   */
  public boolean hasErrors() {
	if(errors != null)
		return true;
	
	return false;  
  }
  
  /**
   * Add some log entries.
   * 
   * @param e A log entry.
   */
  private void addError(Exception e) {
	if(errors == null) {
	  errors = new HashSet<>();
	}
	errors.add(e);	  
  }

	/**
	 * Fuse all shapes of same colour to one single solid.
	 */
	private void fuseByAppearance() {
		Map<Appearance, Set<TriSolid>> fusionAppearanceRelations
		  = new HashMap<Appearance, Set<TriSolid>>();
		
		/* establish a relation map between appearances and shapes. */
		for(TriSolid solid : shapes) {
		  boolean found = false;
		
		  // Matching is done by equals on the existing keys instead of a map lookup, so grouping
		  // depends on Appearance.equals alone even if hashCode is inconsistent with it.
		  for(Appearance appearance : fusionAppearanceRelations.keySet()) {
			if(appearance.equals(solid.getAppearance())) {
		      fusionAppearanceRelations.get(appearance).add(solid);
		      found = true;
		      break;
		    }
		  }
		
		  if(!found) {
			fusionAppearanceRelations.put(solid.getAppearance(), new HashSet<>());
			fusionAppearanceRelations.get(solid.getAppearance()).add(solid);
		  }
		}
		
		/* triggers the fusion per group of same appearances. */
		for(Appearance appearance : fusionAppearanceRelations.keySet()) {
		  // Groups with a single solid are left untouched, which keeps the solid already in
		  // shapes.
		  if(fusionAppearanceRelations.get(appearance).size() > 1) {
			fuseSolids(fusionAppearanceRelations.get(appearance));
		  }
		}
	}

	/**
	 * Fusing of a collection of solids.
	 * 
	 * @param solids The solids to be fused.
	 * @see fuseByAppearance()
	 */
	private void fuseSolids(Collection<TriSolid> solids) {
		/* invalid case, only one element available */
		if(solids.size() < 2) {
		  return;
		}
		
		/* removes the input solids */
		this.shapes.removeAll(solids);
		
		List<TriSolid> list = new ArrayList<>(solids);
		TriSolid fused = list.get(0);
		
		/* successive fusion of all remaining shapes of the collection */
		for(int i = 1; i < list.size(); i++)
		  fused.fuse(list.get(i));
		
		/* finally adds the fused solid to the dedicated colection */
		this.shapes.add(fused);
	}
	
  /**
   * Add all geometric shapes of an item.
   * 
   * @param item
 * @throws NotSupportedException 
   */
  private void addItemShapes(IfcRepresentationItem item) throws NotSupportedException {
    Collection<TriSolid> itemShapes = null;
    
    if(item instanceof IfcGeometricRepresentationItem) {
      itemShapes = convertGeometry((IfcGeometricRepresentationItem) item);
    } else if(item instanceof IfcMappedItem) {
      itemShapes = convertMappedItem((IfcMappedItem) item);
    }
    if(itemShapes != null) {
    	for(TriSolid shape : itemShapes) {
    		if(shape != null) {
    			shapes.add(shape);
    		}
    	}
    }
  }
  
  /**
   * Interpretation of all geometric representation items.
   * 
   * @param item The item to be interpreted.
   * @return A set of boundary represented shapes.
   * @see IfcGeometricRepresentationItem
 * @throws NotSupportedException 
   */
  private Collection<TriSolid> convertGeometry(IfcGeometricRepresentationItem item) throws NotSupportedException {
    Collection<TriSolid> brepShapes = null;
    
    if(item instanceof IfcBooleanResult) {
      brepShapes = convertBooleanResult((IfcBooleanResult) item);
    } else if(item instanceof IfcCsgPrimitive3D) {
      brepShapes = convertCsgPrimitive((IfcCsgPrimitive3D) item);
    } else if(item instanceof IfcFaceBasedSurfaceModel) {
      IfcFaceBasedSurfaceModel fbsm = (IfcFaceBasedSurfaceModel) item;
      
      TriSolid triSolid = triangulateFaceSets(fbsm.getFbsmFaces());

      /* surfaces are visible from both sides, so culling is switched off */
      applyAppearance(triSolid, item, false);
  
      brepShapes = null;
      
      if(triSolid != null) {
    	brepShapes = new HashSet<>();
        brepShapes.add(triSolid);
      }
    } else if(item instanceof IfcSectionedSpine) {
      brepShapes = convertSectionedSpine((IfcSectionedSpine) item);
    } else if(item instanceof IfcShellBasedSurfaceModel) {
    	brepShapes = convertShellModel((IfcShellBasedSurfaceModel) item);
    } else if(item instanceof IfcSolidModel) {
      brepShapes = convertSolidModel((IfcSolidModel) item);
    } else if(item instanceof IfcTessellatedItem) {
      IfcTessellatedItem tessellatedItem = (IfcTessellatedItem) item;
      
      if(tessellatedItem instanceof IfcTessellatedFaceSet) {
        IfcTessellatedFaceSet fSet = (IfcTessellatedFaceSet) tessellatedItem;
        if(fSet instanceof IfcTriangulatedFaceSet) {
          brepShapes = convertTriangulatedFaceSet((IfcTriangulatedFaceSet) fSet);
        }
      }
    }
    
    return brepShapes;
  }
  
  /**
   * Interpretation of all mapped elements.
   * 
   * @param mappedItem The mapped element to be interpreted.
   * @return A set of boundary represented mapped representations.
   * @see IfcMappedItem
 * @throws NotSupportedException 
   */
  private Collection<TriSolid> convertMappedItem(IfcMappedItem mappedItem) throws NotSupportedException {
    Collection<TriSolid> result = new HashSet<>();
    
    IfcCartesianTransformationOperator mappingTarget = mappedItem.getMappingTarget();
    IfcAxis2Placement mappingOrigin = mappedItem.getMappingSource().getMappingOrigin();
    
    IfcRepresentation representation = mappedItem.getMappingSource().getMappedRepresentation();
    
    for(IfcRepresentationItem item : representation.getItems()) {
      Collection<TriSolid> solids = null;
      
      if(item instanceof IfcGeometricRepresentationItem) {
        solids = convertGeometry((IfcGeometricRepresentationItem) item);
      } else if(item instanceof IfcMappedItem) {
        // Nested mapped items are converted recursively, so each nesting level adds its own
        // placement on top of the inner one.
        solids = convertMappedItem((IfcMappedItem) item);
      }
      
      if(solids != null) {
        for(TriSolid solid : solids) {
          // Both transforms are rebuilt for every solid although they depend only on the mapped
          // item. The target operator is applied after the origin placement, because mul
          // multiplies the origin on the right.
          Transform3D placementTransform = IfcUtilities.convertToTransform3D(mappingOrigin, unitConverter);
          Transform3D targetTransform = IfcUtilities.convertToTransform3D(mappingTarget, unitConverter);
          Transform3D mappingTransform = new Transform3D(targetTransform);

          mappingTransform.mul(placementTransform);
          // Vertices are transformed in place; solids returned by convertGeometry are fresh
          // objects, so the source representation items are not modified.
          transformSolid(solid, mappingTransform);
        }
        
        result.addAll(solids);
      }
    }
    
    return result;
  }

  /**
   * Interpretation of binary operations of solids.
   * 
   * @param booleanResult The CSG operation.
   * @return A set of directed edge boundary solids.
   * @see IfcBooleanOperation;
 * @throws NotSupportedException 
   */
  private Collection<TriSolid> convertBooleanResult(IfcBooleanResult booleanResult) throws NotSupportedException {
    Collection<TriSolid> firstOperands = null;
    Collection<TriSolid> secondOperands = null;
    Collection<TriSolid> result = new HashSet<>();
    
    // This clears the instance flag before the constructor checks it, so a single boolean result
    // anywhere in the representation, even nested in a mapped item or CSG solid, turns off fusion
    // for every item of the representation.
    fuse = false; /* boolean models are not supposed to be fused */
    
    IfcBooleanOperand firstOperand = booleanResult.getFirstOperand();
    IfcBooleanOperand secondOperand = booleanResult.getSecondOperand();
    
    if("UNION".equals(booleanResult.getOperator().getValue().name())) {
      /* FIRST operand must not be half space solid */
      if(firstOperand instanceof IfcSolidModel) {
        firstOperands = convertSolidModel((IfcSolidModel) firstOperand);
      } else if(firstOperand instanceof IfcHalfSpaceSolid) {
        // Union and difference reject a half-space first operand with an unchecked exception,
        // while intersection below uses NotSupportedException, so callers see different exception
        // types for the same structural case.
        throw new IllegalArgumentException("Boolean Operation (Union): The first operand shall not be a half space solid!");
      } else if(firstOperand instanceof IfcBooleanResult) {
        firstOperands = convertBooleanResult((IfcBooleanResult) firstOperand);
      } else if(firstOperand instanceof IfcCsgPrimitive3D) {
        firstOperands = convertCsgPrimitive((IfcCsgPrimitive3D) firstOperand);
      }
      
      /* SECOND operand must not be half space solid */
      if(secondOperand instanceof IfcSolidModel) {
        secondOperands = convertSolidModel((IfcSolidModel) secondOperand);
      } else if(secondOperand instanceof IfcHalfSpaceSolid) {
        throw new IllegalArgumentException("Boolean Operation (Union): The second operand shall not be a half space solid!");
      } else if(secondOperand instanceof IfcBooleanResult) {
        secondOperands = convertBooleanResult((IfcBooleanResult) secondOperand);
      } else if(secondOperand instanceof IfcCsgPrimitive3D) {
        secondOperands = convertCsgPrimitive((IfcCsgPrimitive3D) secondOperand);
      }

      if(firstOperands != null && secondOperands != null) {
        // Each first operand is united with the whole collection of second operands, producing one
        // result per first operand.
        for(TriSolid brepFirst : firstOperands) {
        	// With CATCH_CSG_ERRORS set, a failing union keeps the unmodified first operand and
        	// records the exception; without it, the exception propagates and aborts the whole
        	// constructor.
        	if(IfcLoader.CATCH_CSG_ERRORS) {
        		try {
                  result.add(new BooleanModeller6().getUnion(brepFirst, secondOperands));
        		} catch (Exception e) {
        		  result.add(brepFirst);
        		  addError(e);
				}
        	} else {
              result.add(new BooleanModeller6().getUnion(brepFirst, secondOperands));
        	}
        }
      }
    } else if("INTERSECTION".equals(booleanResult.getOperator().getValue().name())) {
      /* FIRST operand must not be half space solid */
      if(firstOperand instanceof IfcSolidModel) {
        firstOperands = convertSolidModel((IfcSolidModel) firstOperand);
      } else if(firstOperand instanceof IfcHalfSpaceSolid) {
        throw new NotSupportedException("Boolean Operation (Intersection): First operand of type half space solid is not supported!");
      } else if(firstOperand instanceof IfcBooleanResult) {
        firstOperands = convertBooleanResult((IfcBooleanResult) firstOperand);
      } else if(firstOperand instanceof IfcCsgPrimitive3D) {
        firstOperands = convertCsgPrimitive((IfcCsgPrimitive3D) firstOperand);
      }
      
      /* SECOND operand must not be half space solid */
      if(secondOperand instanceof IfcSolidModel) {
        secondOperands = convertSolidModel((IfcSolidModel) secondOperand);
      } else if(secondOperand instanceof IfcHalfSpaceSolid) {
        throw new NotSupportedException("Boolean Operation (Intersection): Second operand of type half space solid is not supported!");
      } else if(secondOperand instanceof IfcBooleanResult) {
        secondOperands = convertBooleanResult((IfcBooleanResult) secondOperand);
      } else if(secondOperand instanceof IfcCsgPrimitive3D) {
        secondOperands = convertCsgPrimitive((IfcCsgPrimitive3D) secondOperand);
      }
      
      if(firstOperands != null && secondOperands != null) {
        for(TriSolid brepFirst : firstOperands) {
          // Intersection is applied one second operand at a time, so the result is the first
          // operand intersected with all of them. If any step fails, the whole chain is discarded
          // and the original first operand is kept.
          TriSolid intersection = brepFirst;
          if(IfcLoader.CATCH_CSG_ERRORS) {
        	try {
            	for(TriSolid brepSecond : secondOperands) {
                  intersection = new BooleanModeller6().getIntersection(intersection, brepSecond);
            	}
            	result.add(intersection);
        	} catch (Exception e) {
        	  result.add(brepFirst);
        	  addError(e);
			}
          } else {
        	for(TriSolid brepSecond : secondOperands) {
              intersection = new BooleanModeller6().getIntersection(intersection, brepSecond);
        	}
        	result.add(intersection);
          }
        }
      }
    } else if("DIFFERENCE".equals(booleanResult.getOperator().getValue().name())) {
      /* FIRST operand must not be half space solid */
      if(firstOperand instanceof IfcSolidModel) {
        firstOperands = convertSolidModel((IfcSolidModel) firstOperand);
      } else if(firstOperand instanceof IfcHalfSpaceSolid) {
        throw new IllegalArgumentException("Boolean Operation (Difference): The first operand shall not be a half space solid!");
      } else if(firstOperand instanceof IfcBooleanResult) {
        firstOperands = convertBooleanResult((IfcBooleanResult) firstOperand);
      } else if(firstOperand instanceof IfcCsgPrimitive3D) {
        firstOperands = convertCsgPrimitive((IfcCsgPrimitive3D) firstOperand);
      }
      
      /* SECOND operand can be half space solid */
      if(secondOperand instanceof IfcSolidModel) {
        secondOperands = convertSolidModel((IfcSolidModel) secondOperand);
      } else if(secondOperand instanceof IfcHalfSpaceSolid) {
        /* The second operand is a half space solid,
         * so there are no second operands to subtract,
         * but a clipping operation is required.
         */
        if(firstOperands != null) {
          for(TriSolid brepFirst : firstOperands) {
            result.add(clipByHalfSpace(brepFirst, (IfcHalfSpaceSolid) secondOperand));
          }
        }
      } else if(secondOperand instanceof IfcBooleanResult) {
        secondOperands = convertBooleanResult((IfcBooleanResult) secondOperand);
      } else if(secondOperand instanceof IfcCsgPrimitive3D) {
        secondOperands = convertCsgPrimitive((IfcCsgPrimitive3D) secondOperand);
      }
      
      if(firstOperands != null && secondOperands != null) {
        for(TriSolid brepFirst : firstOperands) {
          if(IfcLoader.CATCH_CSG_ERRORS) {
            try {
              result.add(new BooleanModeller6().getDifference(brepFirst, secondOperands));
            } catch(Exception e) {
              result.add(brepFirst);
              addError(e);
            }
          } else {
            result.add(new BooleanModeller6().getDifference(brepFirst, secondOperands));
          }
        }
      }
    }

    for(TriSolid brep : result) {
      applyAppearance(brep, booleanResult, true);
    }
    
    return result;
  }

  /**
   * Clipping operation against elements derived from IfcHalfSpaceSolid.
   * 
   * @param solid A Solid to be clipped.
   * @param halfspaceSolid The clipping space solid.
   * @return A clipped solid.
   * @see IfcHalfSpaceSolid
 * @throws NotSupportedException 
   */
  private TriSolid clipByHalfSpace(TriSolid solid, IfcHalfSpaceSolid halfspaceSolid) throws NotSupportedException {
    // Only planar base surfaces are handled; any other surface type fails at this cast.
    IfcPlane basePlane = (IfcPlane) halfspaceSolid.getBaseSurface();
    
    double locationX = unitConverter.getLengthInMeter(basePlane.getPosition().getLocation().getCoordinates().get(0).getValue());
    double locationY = unitConverter.getLengthInMeter(basePlane.getPosition().getLocation().getCoordinates().get(1).getValue());
    double locationZ = unitConverter.getLengthInMeter(basePlane.getPosition().getLocation().getCoordinates().get(2).getValue());

    Point3d planeOrigin = new Point3d(locationX, locationY, locationZ);
    
    double x = 0.0;
    double y = 0.0;
    // The plane normal defaults to +Z when the placement gives no axis. The location is converted
    // to meters, but the direction ratios are used unscaled.
    double z = 1.0;
    
    if(basePlane.getPosition().getAxis() != null) {
      x = basePlane.getPosition().getAxis().getDirectionRatios().get(0).getValue();
      y = basePlane.getPosition().getAxis().getDirectionRatios().get(1).getValue();
      z = basePlane.getPosition().getAxis().getDirectionRatios().get(2).getValue();
    }
    
    Vector3d planeDirection = new Vector3d(x, y, z);
    
    Plane cutPlane = new Plane(planeDirection, planeOrigin);
    
    if(halfspaceSolid instanceof IfcPolygonalBoundedHalfSpace) {
      IfcPolygonalBoundedHalfSpace polyHalfSpace = (IfcPolygonalBoundedHalfSpace) halfspaceSolid;
      
      Curve polyBoundCurve = new Curve(polyHalfSpace.getPolygonalBoundary(), unitConverter);
      Point3d[] boundary = polyBoundCurve.getPolygon();
      
      Transform3D spaceTransform = IfcUtilities.convertToTransform3D(polyHalfSpace.getPosition(), unitConverter);

      // Boundary points are moved into world space in place, so the Curve polygon array itself is
      // modified.
      for(Point3d point : boundary) {
        spaceTransform.transform(point);
      }
      
      Point3d[] intercepts = new Point3d[boundary.length];
      Matrix3d rotationMatrix = new Matrix3d();
      spaceTransform.get(rotationMatrix);
      
      Vector3d cutPlaneDirection = new Vector3d();
      // The third column of the position's rotation is its local Z axis. Each boundary vertex is
      // projected along it onto the cut plane to get the prism outline used for clipping.
      rotationMatrix.getColumn(2, cutPlaneDirection);
      
      for(int i = 0; i < boundary.length; i++) {
        intercepts[i] = cutPlane.getInterceptPointWithLine(new Point3d(boundary[i]), cutPlaneDirection);
      }

      if(IfcLoader.CATCH_CSG_ERRORS) {
        try {
          // If clipping fails with error catching on, the unclipped solid is returned and the
          // error is recorded.
          solid = new BooleanModeller6().clip(solid, cutPlane, intercepts, cutPlaneDirection, halfspaceSolid.getAgreementFlag().getValue());
        } catch(Exception e) {
          addError(e);
        }
      } else {
        solid = new BooleanModeller6().clip(solid, cutPlane, intercepts, cutPlaneDirection, halfspaceSolid.getAgreementFlag().getValue());
      }
    } else {
      if(IfcLoader.CATCH_CSG_ERRORS) {
        try {
          solid = new BooleanModeller6().clip(solid, cutPlane, halfspaceSolid.getAgreementFlag().getValue());
        } catch(Exception e) {
          addError(e);
        }
      } else {
        solid = new BooleanModeller6().clip(solid, cutPlane, halfspaceSolid.getAgreementFlag().getValue());
      }
    }
    
    return solid;
  }

  /**
   * Interpretation of CSG primitives.
   * 
   * @param primitive The CSG primitive to be converted.
   * @return A directed edge solid.
   * @see IfcCsgPrimitive3D
 * @throws NotSupportedException 
   */
  private Collection<TriSolid> convertCsgPrimitive(IfcCsgPrimitive3D primitive) throws NotSupportedException {
    TriSolid solid = null;
    
    if(primitive instanceof IfcBlock) {
      IfcBlock block = (IfcBlock) primitive;
      
      double xLength = unitConverter.getLengthInMeter(block.getXLength().getValue());
      double yLength = unitConverter.getLengthInMeter(block.getYLength().getValue());
      double zLength = unitConverter.getLengthInMeter(block.getZLength().getValue());

      Point3d[] profilePoints = new Point3d[4];
      
      profilePoints[0] = new Point3d(0.0, 0.0, 0.0);
      profilePoints[1] = new Point3d(xLength, 0.0, 0.0);
      profilePoints[2] = new Point3d(xLength, yLength, 0.0);
      profilePoints[3] = new Point3d(0.0, yLength, 0.0);
      
      Vector3d extrusionDirection = new Vector3d(0.0, 0.0, 1.0);
      extrusionDirection.scale(zLength);
      
      solid = Utility3D.getExtrudedShape3D(extrusionDirection, profilePoints);
      
      placeSolid(solid, block.getPosition());
      
      applyAppearance(solid, block, true);
    } else if(primitive instanceof IfcRectangularPyramid) {
      IfcRectangularPyramid pyramid = (IfcRectangularPyramid) primitive;
      
      double xLength = unitConverter.getLengthInMeter(pyramid.getXLength().getValue());
      double yLength = unitConverter.getLengthInMeter(pyramid.getYLength().getValue());
      double height = unitConverter.getLengthInMeter(pyramid.getHeight().getValue());
      
      // One contour per face: a four-point base followed by four triangular sides, 4 + 4 × 3 = 16
      // points in profilePoints.
      int[] contourCounts = new int[5];
      contourCounts[0] = 1;
      contourCounts[1] = 1;
      contourCounts[2] = 1;
      contourCounts[3] = 1;
      contourCounts[4] = 1;
      int[] stripCounts = new int[5];
      stripCounts[0] = 4;
      stripCounts[1] = 3;
      stripCounts[2] = 3;
      stripCounts[3] = 3;
      stripCounts[4] = 3;
      
      /* the faces share the same corner instances */
      Point3d origin = new Point3d(0.0, 0.0, 0.0);
      Point3d cornerY = new Point3d(0.0, yLength, 0.0);
      Point3d cornerXY = new Point3d(xLength, yLength, 0.0);
      Point3d cornerX = new Point3d(xLength, 0.0, 0.0);
      // The apex is above the centre of the base, for example at (1, 1.5, h) for a 2 × 3 base.
      Point3d apex = new Point3d(xLength / 2.0, yLength / 2.0, height);
      
      Point3d[] profilePoints = new Point3d[16];
      // The base runs origin, Y, XY, X, opposite to the side triangles, so its normal points down,
      // out of the pyramid.
      profilePoints[0] = origin;
      profilePoints[1] = cornerY;
      profilePoints[2] = cornerXY;
      profilePoints[3] = cornerX;
      
      profilePoints[4] = origin;
      profilePoints[5] = apex;
      profilePoints[6] = cornerY;
      
      profilePoints[7] = cornerY;
      profilePoints[8] = apex;
      profilePoints[9] = cornerXY;
      
      profilePoints[10] = cornerXY;
      profilePoints[11] = apex;
      profilePoints[12] = cornerX;
      
      profilePoints[13] = cornerX;
      profilePoints[14] = apex;
      profilePoints[15] = origin;

      solid = Utility3D.createShape(contourCounts, stripCounts, profilePoints);
      
      placeSolid(solid, pyramid.getPosition());
      applyAppearance(solid, pyramid, true);
    } else if(primitive instanceof IfcRightCircularCone) {
      solid = convertCone((IfcRightCircularCone) primitive);
    } else if(primitive instanceof IfcRightCircularCylinder) {
      solid = convertCylinder((IfcRightCircularCylinder) primitive);
    } else if(primitive instanceof IfcSphere) {
      solid = convertSphere((IfcSphere) primitive);
    }
    
    Collection<TriSolid> result = null;
    
    if(solid != null) {
      result = new HashSet<>();
      result.add(solid);
    }
    
    return result;
  }

  /**
   * Interpretation of cones.
   * 
   * @param cone The right circular cone, to be converted.
   * @return A directed edge cone.
   * @see IfcRightCircularCone
   */
  private TriSolid convertCone(IfcRightCircularCone cone) {
    TriSolid result = null;

    double height = unitConverter.getLengthInMeter(cone.getHeight().getValue());
    double radius = unitConverter.getLengthInMeter(cone.getBottomRadius().getValue());
    
    // One extra segment is added to the computed count, so a count of 16 yields 17 circle points
    // with a step of 2π/17.
    int segments = IfcLoader.getSegmentCount(radius, 2.0 * Math.PI) + 1;

    Point3d[] circle = new Point3d[segments];
    
    /* circle polygon */
    double currentAngle = 0.0;
    double angleStep = 2.0 * Math.PI / (double) segments;
    
    for(int i = 0; i < segments; i++, currentAngle += angleStep) {
      circle[i] = new Point3d(radius * Math.cos(currentAngle),
                              radius * Math.sin(currentAngle),
                              0.0);
    }
    
    Point3d tip = new Point3d(0.0, 0.0, height);
    
    /* 1 sided cone is the sum of n triangles */
    int[] contourCounts = new int[segments + 1];
    int[] stripCounts   = new int[segments + 1];
    
    // Each side triangle uses three slots and the bottom polygon takes one slot per segment; for
    // example, 17 segments give 51 + 17 = 68 points.
    Point3d[] cone3D = new Point3d[segments * 3 + segments];
    
    // Triangles run from point i+1 to the tip to point i, which orients their normals outward when
    // the circle is counter-clockwise seen from +Z.
    for(int i = 0; i < segments - 1; i++) {
      contourCounts[i] = 1;
      stripCounts[i]   = 3;
      
      cone3D[i * 3 + 0] = circle[i + 1];
      cone3D[i * 3 + 1] = tip;
      cone3D[i * 3 + 2] = circle[i];
    }
    
    /* merge the last polygon with initial vertex */
    contourCounts[segments - 1] = 1;
    stripCounts[segments - 1]   = 3;
    
    // The last triangle closes the fan between the final circle point and point 0.
    cone3D[segments * 3 - 3] = circle[0];
    cone3D[segments * 3 - 2] = tip;
    cone3D[segments * 3 - 1] = circle[segments - 1];
    
    /* adds the bottom polygon */
    contourCounts[segments] = 1;
    stripCounts[segments]   = segments;
    
    int bottomPolyOffset = segments * 3;
    
    for(int i = 0; i < segments; i++) {
      // The bottom circle is written in reverse order so that its normal faces downward, away from
      // the tip.
      cone3D[bottomPolyOffset + i] = circle[segments - i - 1];
    }
    
    result = Utility3D.createShape(contourCounts, stripCounts, cone3D);
    
    placeSolid(result, cone.getPosition());
    applyAppearance(result, cone, true);
    
    return result;
  }
  
  /**
   * Interpretation of cylinders.
   * 
   * @param cylinder The right circular cylinder, to be converted.
   * @return A directed edge cylinder.
   * @see IfcRightCircularCylinder
   */
  private TriSolid convertCylinder(IfcRightCircularCylinder cylinder) {
    TriSolid result = null;

    double height = unitConverter.getLengthInMeter(cylinder.getHeight().getValue());
    double radius = unitConverter.getLengthInMeter(cylinder.getRadius().getValue());
    
    int segments = IfcLoader.getSegmentCount(radius, 2.0 * Math.PI) + 1;

    Point3d[] circle = new Point3d[segments];
    
    /* cylinder base polygon */
    double currentAngle = 0.0;
    double angleStep = 2.0 * Math.PI / (double) segments;
    
    for(int i = 0; i < segments; i++, currentAngle += angleStep) {
      circle[i] = new Point3d(radius * Math.cos(currentAngle),
                              radius * Math.sin(currentAngle),
                              0.0);
    }
    
    /* exrude the base */
    Vector3d extrusionVector = new Vector3d(0.0, 0.0, 1.0);
    extrusionVector.scale(height);
    
    result = Utility3D.getExtrudedShape3D(extrusionVector, circle);
    
    placeSolid(result, cylinder.getPosition());
    applyAppearance(result, cylinder, true);
    
    return result;
  }
  
  /**
   * Coordinates are sized by the highest referenced index plus one, so any unreferenced trailing
   * coordinates are not read. The array is pre-filled because getCoordinates copies into existing
   * Point3d instances.
   */
  private static Point3d[] toPoints(IndexedGeometryArray geometry) {
	    int[] indices = new int[geometry.getIndexCount()];
	    
	    geometry.getCoordinateIndices(0, indices);
	    
	    int maxIndex = 0;
	    
	    for(int index : indices) {
	      maxIndex = Math.max(maxIndex, index);
	    }

	    maxIndex += 1;
	    
	    Point3d[] result = new Point3d[maxIndex];
	    
	    for(int i = 0; i < result.length; i++) {
	      result[i] = new Point3d();
	    }

	    geometry.getCoordinates(0, result);
	    
	    return result;
  }

  /**
   * Interpretation of spheres.
   * 
   * @param sphere The sphere, to be converted.
   * @return A directed edge sphere.
   * @see IfcSphere
   */
  private TriSolid convertSphere(IfcSphere sphere) {
    TriSolid result = null;
    
    double radius = unitConverter.getLengthInMeter(sphere.getRadius().getValue());
    
    // The sphere is built at the origin with a float radius and then placed; precision is limited
    // by the float conversion.
    GeometryInfo primitive = new GeometryInfo((GeometryArray) new Sphere((float) radius).getShape().getGeometry());
    primitive.convertToIndexedTriangles();
    
    IndexedGeometryArray geometry = primitive.getIndexedGeometryArray(true);

    result = new TriSolid();
    
    int[] indices = new int[geometry.getIndexCount()];
    geometry.getCoordinateIndices(0, indices);
    
    Point3d[] points = toPoints(geometry);

    // Indices are consumed in groups of three after convertToIndexedTriangles. Each face gets its
    // own local 0, 1, 2 index array and its own copies of the points, so later in-place transforms
    // move every point once.
    for(int i = 0; i < indices.length; i+=3) {
      Point3d point1 = new Point3d(points[indices[i]]);
      Point3d point2 = new Point3d(points[indices[i+1]]);
      Point3d point3 = new Point3d(points[indices[i+2]]);
      
      int[] tFaceIndices = new int[] {0, 1, 2};
      Point3d[] tFacePoints = new Point3d[] {point1, point2, point3};
      
      result.addFace(new TriFace(tFacePoints, tFaceIndices));
    }
    
    placeSolid(result, sphere.getPosition());
    applyAppearance(result, sphere, true);
    
    return result;
  }
  
  /**
   * Interpretation of shell based surface models.
   * 
   * @param model The shell based surface model, to be converted.
   * @return A set of directed edge solids.
   * @see IfcShellBasedSurfaceModel
   */
  private Collection<TriSolid> convertShellModel(IfcShellBasedSurfaceModel model) {
    TriSolid triSolid = null;
    Collection<IfcConnectedFaceSet> fSets = new HashSet<>();
    
    for(IfcShell shell : model.getSbsmBoundary()) {
      // Every shell is cast to IfcConnectedFaceSet; any other shell type fails here.
      fSets.add((IfcConnectedFaceSet) shell);
    }

    triSolid = triangulateFaceSets(fSets);
    
    applyAppearance(triSolid, model, false);
    
    Collection<TriSolid> result = null;
    if(triSolid != null) {
      result = new HashSet<>();
      result.add(triSolid);
    }
    
    return result;
  }
  
  /**
   * Interpretation of sectioned spines.
   * 
   * @param sectionedSpine The sectioned spine, to be converted.
   * @return A set of directed edge boundary representations.
   * @see IfcSectionedSpine
 * @throws NotSupportedException 
   */
  private Collection<TriSolid> convertSectionedSpine(IfcSectionedSpine sectionedSpine) throws NotSupportedException {
    IfcCompositeCurve spine = sectionedSpine.getSpineCurve();
    LIST                 profiles    = sectionedSpine.getCrossSections();
    LIST                 placements  = sectionedSpine.getCrossSectionPositions();
    
    Curve spineCurve = new Curve(spine, unitConverter);
    Point3d[] spinePoints = spineCurve.getPolygon();
    
    // Cross sections and positions are paired by index, so differing sizes are rejected before any
    // profile is built.
    if(profiles.size() != placements.size()) {
      throw new IllegalArgumentException("IfcSectionedSpine.WR1: The set of cross sections and the set of cross section positions shall be of the same size.");    
    }
    
    ArrayList<ProfileDef> profileDefs = new ArrayList<>();
    
    /* transforming all cross sections to their destinated position */
    for(int i = 0; i < profiles.size(); i++) {
      IfcProfileDef profile = (IfcProfileDef) profiles.get(i);
      IfcAxis2Placement3D placement = (IfcAxis2Placement3D) placements.get(i);

      Transform3D profileTransform = IfcUtilities.convertToTransform3D(placement, unitConverter);
      
      ProfileDef sectionProfile = new ProfileDef(profile, unitConverter, true);
      profileDefs.add(sectionProfile);
      
      for(Point3d point : sectionProfile.getVerticesList()) {
        profileTransform.transform(point);
      }
    }
    
    /* the base profile */
    ProfileDef baseProfile = profileDefs.get(0);
    
    Vector3d sweepVector = new Vector3d();
    // The sweep direction is taken from the first two spine points only; a spine polygon with
    // fewer than two points fails here.
    sweepVector.sub(spinePoints[1], spinePoints[0]);

    Point3d[] baseVerts = new Point3d[baseProfile.getStripCountsList().get(0)];
    
    System.arraycopy(profileDefs.get(0).getVertices(), 0, baseVerts, 0, baseVerts.length);
    
    // The orientation test uses only the first strip of the base profile. When the profile faces
    // along the sweep, every profile is flipped so that the first cap and the side walls face out.
    if(!Utility3D.checkHalfSpace(baseVerts, sweepVector)) {
      for(ProfileDef p : profileDefs) {
        p.switchOrientation();
      }
    }
    
    ArrayList<TriSolid> result = new ArrayList<>();
    
    int oldStripOffset = 0;
    int oldVertexOffset = 0;
    
    // Contour and strip layout come from the first profile, and every profile is indexed with the
    // same offsets, so all cross sections must share the same strip structure and vertex counts.
    int[] currentContourCount = profileDefs.get(0).getContourCounts();
    int[] currentStripCount   = profileDefs.get(0).getStripCounts();
    
    /* for each contour, a single solid shape is generated */
    for(int currentContour = 0; currentContour < currentContourCount.length; currentContour++) {
      ArrayList<Integer> stripCountList  = new ArrayList<>();
      ArrayList<Integer> contourCountList = new ArrayList<>();
      ArrayList<Point3d> vertexList      = new ArrayList<>();
      
      int nextVertStart = oldVertexOffset;
      
      /* only one strip group is initially used */
      contourCountList.add(currentContourCount[currentContour]);
      
      for(int i = oldStripOffset; i < oldStripOffset + currentContourCount[currentContour]; i++) {
        stripCountList.add(currentStripCount[i]);
        
        for(int j = nextVertStart; j < nextVertStart + currentStripCount[i]; j++) {
          vertexList.add(profileDefs.get(0).getVerticesList().get(j));
        }
        
        nextVertStart += currentStripCount[i];
      }

      int baseVertStart = oldVertexOffset;
      
      /* constructs the side walls */
      for(int currentStrip = oldStripOffset; currentStrip < oldStripOffset + currentContourCount[currentContour]; currentStrip++) {
        
        for(int i = 1; i < profileDefs.size(); i++) {
          /* previous profile (front) */
          ProfileDef frontProfile = profileDefs.get(i - 1);
          
          /* next profile (back) */
          ProfileDef backProfile = profileDefs.get(i);

          Point3d[] frontVerts = frontProfile.getVertices();
          Point3d[] backVerts  = backProfile.getVertices();
          
          for(int j = baseVertStart; j < baseVertStart + currentStripCount[currentStrip]; j++) {
            /* next point of entry for the next side */
            int left = (j == baseVertStart + currentStripCount[currentStrip] - 1 ? baseVertStart : j + 1);
            
            contourCountList.add(1);
            stripCountList.add(4);
            
            /* flips the orientation if it is not the base contour */
            if(currentStrip > oldStripOffset) {
              vertexList.add(frontVerts[j]);
              vertexList.add(frontVerts[left]);
              vertexList.add(backVerts[left]);
              vertexList.add(backVerts[j]);
            } else {
              vertexList.add(frontVerts[left]);
              vertexList.add(frontVerts[j]);
              vertexList.add(backVerts[j]);
              vertexList.add(backVerts[left]);
            }
          }
        }
        
        baseVertStart += currentStripCount[currentStrip];
      }

      int lastVertStart = oldVertexOffset;
      
      /* adds the last profile in reverse order */
      contourCountList.add(currentContourCount[currentContour]);
      
      for(int i = oldStripOffset; i < oldStripOffset + currentContourCount[currentContour]; i++) {
        stripCountList.add(currentStripCount[i]);
        
        for(int j = 0; j < currentStripCount[i]; j++) {
          List<Point3d> lastProfile = profileDefs.get(profileDefs.size() - 1).getVerticesList();
          
          // The last profile is added in reverse order within each strip so that its cap faces
          // away from the first cap.
          vertexList.add(lastProfile.get(lastVertStart + currentStripCount[i] - 1 - j));
        }
        
        lastVertStart += currentStripCount[i];
      }

      // The running offsets advance to the start of the next contour's data in the shared profile
      // layout.
      oldVertexOffset = lastVertStart;
      oldStripOffset += currentContourCount[currentContour];
      
      int[] contourCountArray = Utility3D.toArray(contourCountList);
      int[] stripCountArray   = Utility3D.toArray(stripCountList);
      
      result.add(Utility3D.createShape(contourCountArray, stripCountArray, vertexList.toArray(new Point3d[] {})));
    }
    
    for(TriSolid shape : result) {
      applyAppearance(shape, sectionedSpine, true);
    }

    return result;
  }
  
  /**
   * Interpretation of solid models.
   * 
   * @param solidModel The solid model, to be converted.
   * @return A set of directed edge boundary representations.
   * @see IfcSolidModel
 * @throws NotSupportedException 
   */
  private Collection<TriSolid> convertSolidModel(IfcSolidModel solidModel) throws NotSupportedException {
    Collection<TriSolid> brep = null;
    
    if(solidModel instanceof IfcCsgSolid) {
      IfcCsgSolid csgSolid = (IfcCsgSolid) solidModel;
      
      if(csgSolid.getTreeRootExpression() instanceof IfcBooleanResult) {
        brep = convertBooleanResult((IfcBooleanResult) csgSolid.getTreeRootExpression());
      } else if(csgSolid.getTreeRootExpression() instanceof IfcCsgPrimitive3D) {
        brep = convertCsgPrimitive((IfcCsgPrimitive3D) csgSolid.getTreeRootExpression());
      }
    } else if(solidModel instanceof IfcManifoldSolidBrep) {
      IfcManifoldSolidBrep manifoldSolidBRep = (IfcManifoldSolidBrep) solidModel;
      TriSolid solid = null;
      
      if(manifoldSolidBRep instanceof IfcFacetedBrepWithVoids) {
        IfcFacetedBrepWithVoids brepWithVoids = (IfcFacetedBrepWithVoids) manifoldSolidBRep;
        Collection<IfcConnectedFaceSet> fSets = new HashSet<>();
        
        fSets.add(brepWithVoids.getOuter());
        fSets.addAll(brepWithVoids.getVoids());

        TriSolid triSolid = triangulateFaceSets(fSets);
        
        applyAppearance(triSolid, solidModel, true);

        solid = triSolid;
      } else if(manifoldSolidBRep instanceof IfcFacetedBrep) {
        IfcFacetedBrep facetedBRep = (IfcFacetedBrep) manifoldSolidBRep;
        Collection<IfcConnectedFaceSet> fSets = new HashSet<>();
        
        fSets.add(facetedBRep.getOuter());
        
        TriSolid triSolid = triangulateFaceSets(fSets);
        
        applyAppearance(triSolid, solidModel, true);
        
        solid = triSolid;
      } else if(manifoldSolidBRep instanceof IfcAdvancedBrep) {
        IfcAdvancedBrep advancedBRep = (IfcAdvancedBrep) manifoldSolidBRep;
        
        throw new NotSupportedException("IfcAdvancedBrep/IfcAdvancedBrepWithVoids not supported, yet.");
      }
      
      brep = null;
      if(solid != null) {
    	brep = new HashSet<>();
        brep.add(solid);
      }
    } else if(solidModel instanceof IfcSweptAreaSolid) {
      IfcSweptAreaSolid sweptAreaSolid = (IfcSweptAreaSolid) solidModel;
      
      if(sweptAreaSolid instanceof IfcExtrudedAreaSolid) {
        brep = convertExtrudedAreaSolid((IfcExtrudedAreaSolid) sweptAreaSolid);
      } else if(sweptAreaSolid instanceof IfcRevolvedAreaSolid) {
        brep = convertRevolvedAreaSolid((IfcRevolvedAreaSolid) sweptAreaSolid);
      } else if(sweptAreaSolid instanceof IfcSurfaceCurveSweptAreaSolid) {
        brep = convertSurfaceCurveSweptAreaSolid((IfcSurfaceCurveSweptAreaSolid) sweptAreaSolid);
      } else if(sweptAreaSolid instanceof IfcFixedReferenceSweptAreaSolid) {
        throw new NotSupportedException("IfcFixedReferenceSweptAreaSolid not supported, yet.");
      }
    } else if(solidModel instanceof IfcSweptDiskSolid) {
      IfcSweptDiskSolid sweptDiskSolid = (IfcSweptDiskSolid) solidModel;
      
      /* swept disk model width, implicit parameter */
      double diskRadius = unitConverter.getLengthInMeter(sweptDiskSolid.getRadius().getValue());
      
      /* inner radius, optional and therefore may stay null */
      Double innerRadius = null;
      if(sweptDiskSolid.getInnerRadius() != null) {
        innerRadius = unitConverter.getLengthInMeter(sweptDiskSolid.getInnerRadius().getValue());
      }
      
      // The directrix is trimmed by the start and end parameters before it is turned into a
      // polygon.
      Curve curve = new Curve(sweptDiskSolid.getDirectrix(), sweptDiskSolid.getStartParam(), sweptDiskSolid.getEndParam(), unitConverter);
      
      Point3d[] directrix = curve.getPolygon();
      
      if(sweptDiskSolid instanceof IfcSweptDiskSolidPolygonal) {
        IfcSweptDiskSolidPolygonal sweptDiskSolidPolygonal = (IfcSweptDiskSolidPolygonal) sweptDiskSolid;
        
        if(sweptDiskSolidPolygonal.getFilletRadius() != null) {
          // The fillet radius is read but not applied; polygonal directrices are swept with sharp
          // corners.
          double filletRadius = unitConverter.getLengthInMeter(sweptDiskSolidPolygonal.getFilletRadius().getValue());

          /* filleting of polygonal directrix not supported, yet */
        }
      }
      
      // The segment count is based on the outer radius, with one extra segment as in the other
      // circular primitives.
      TriSolid solid = Utility3D.getSweptDiskSolid(diskRadius, innerRadius, directrix, IfcLoader.getSegmentCount(diskRadius, 2.0 * Math.PI) + 1);

      applyAppearance(solid, sweptDiskSolid, true);

      brep = new HashSet<>();
      brep.add(solid);
    }
    
    return brep;
  }
  
  /**
   * Convertion of triangulated IfcTessellatedFaceSet.
   * 
   * @param faceSet The IfcTriangulatedFaceSet to be converted.
   * @return The convertered face set.
   * @see IfcTriangulatedFaceSet
 * @throws NotSupportedException 
   */
  private Collection<TriSolid> convertTriangulatedFaceSet(IfcTriangulatedFaceSet faceSet) throws NotSupportedException {
    Point3d[] points = IfcUtilities.toPoint3dArray(faceSet.getCoordinates(), unitConverter); 
    // The array allows exactly three indices per entry, so a CoordIndex entry with more than three
    // values overflows it.
    int[] indices = new int[faceSet.getCoordIndex().size() * 3];
    
    int indexLocation = 0;
    
    for(LIST<INTEGER> coordIndices : faceSet.getCoordIndex()) {
      for(INTEGER index : coordIndices) {
        // IFC coordinate indices are 1-based and are shifted to 0-based here; a value of 0 becomes
        // -1.
        indices[indexLocation++] = index.getValue() - 1;
      }
    }
    
    TriFace       face  = new TriFace(points, indices);

    // The whole face set becomes one face object holding all triangles, and culling is disabled
    // because a tessellated set may be open.
    TriSolid solid = new TriSolid(face);
    
    applyAppearance(solid, faceSet, false);
    
    Collection<TriSolid> solids = new HashSet<>();
    solids.add(solid);
    
    return solids;
  }
  
  /**
   * Implementation of IfcExtrudedAreaSolid feature.
   * 
   * @param extrudedAreaSolid The solid which relates to multiple profiles.
   * @return A solid shape.
   * @see IfcExtrudedAreaSolid
 * @throws NotSupportedException 
   */
  private Collection<TriSolid> convertExtrudedAreaSolid(IfcExtrudedAreaSolid extrudedAreaSolid) throws NotSupportedException {
    if(extrudedAreaSolid instanceof IfcExtrudedAreaSolidTapered) {
      throw new NotSupportedException("IfcExtrudedAreaSolidTapered not supported, yet.");
    }
    
    double depth = unitConverter.getLengthInMeter(extrudedAreaSolid.getDepth().getValue());

    // The direction ratios are normalised, so the extrusion is depth long whatever their length.
    double x = extrudedAreaSolid.getExtrudedDirection().getDirectionRatios().get(0).getValue();
    double y = extrudedAreaSolid.getExtrudedDirection().getDirectionRatios().get(1).getValue();
    double z = extrudedAreaSolid.getExtrudedDirection().getDirectionRatios().get(2).getValue();
    
    Vector3d direction = new Vector3d(x, y, z);
    direction.normalize();
    direction.scale(depth);
    
    IfcProfileDef profileDef = extrudedAreaSolid.getSweptArea();
    ProfileDef profile = new ProfileDef(profileDef, unitConverter);
    
    Point3d[] verts = profile.getVertices();

    Collection<TriSolid> solids = Utility3D.getExtrudedShape3D(direction, profile.getStripCounts(), profile.getContourCounts(), verts);
    
    for(TriSolid solid : solids) {
      placeSolid(solid, extrudedAreaSolid.getPosition());
      applyAppearance(solid, extrudedAreaSolid, true);
    }
    
    return solids;
  }
  
  /**
   * Implementation of IfcRevolvedAreaSolid feature.
   * 
   * @param revolvedAreaSolid The solid which relates to multiple profiles.
   * @return A solid shape.
   * @see IfcRevolvedAreaSolid
 * @throws NotSupportedException 
   */
  private Collection<TriSolid> convertRevolvedAreaSolid(IfcRevolvedAreaSolid revolvedAreaSolid) throws NotSupportedException {
    if(revolvedAreaSolid instanceof IfcRevolvedAreaSolidTapered) {
      throw new NotSupportedException("IfcRevolvedAreaSolidTapered not supported, yet.");
    }
    
    /* the angle parameter in radian */
    double angle = unitConverter.getAngleInRadian(revolvedAreaSolid.getAngle().getValue());
    
    /* axis origin */
    Point3d axisOrigin = new Point3d();
    axisOrigin.x = unitConverter.getLengthInMeter(revolvedAreaSolid.getAxis().getLocation().getCoordinates().get(0).getValue());
    axisOrigin.y = unitConverter.getLengthInMeter(revolvedAreaSolid.getAxis().getLocation().getCoordinates().get(1).getValue());
    axisOrigin.z = unitConverter.getLengthInMeter(revolvedAreaSolid.getAxis().getLocation().getCoordinates().get(2).getValue());
    
    /* axis direction */
    Vector3d axisDirection = new Vector3d();
    
    if(revolvedAreaSolid.getAxis().getAxis() == null) {
      /* defaults to Z */
      axisDirection.z = 1.0;
    } else {
      axisDirection.x = revolvedAreaSolid.getAxis().getAxis().getDirectionRatios().get(0).getValue();
      axisDirection.y = revolvedAreaSolid.getAxis().getAxis().getDirectionRatios().get(1).getValue();
      axisDirection.z = revolvedAreaSolid.getAxis().getAxis().getDirectionRatios().get(2).getValue();
    }
    
    /* unit length axis direction */
    axisDirection.normalize();
    
    /* solid profile contours to make up a model */
    IfcProfileDef profileDef = revolvedAreaSolid.getSweptArea();
    
    ProfileDef profile = new ProfileDef(profileDef, unitConverter);
    
    int[] solidContourCounts = profile.getContourCounts();
    int[] solidStripCounts   = profile.getStripCounts();
    Point3d[] solidVertices  = profile.getVertices();
    
    // The reference direction passed to the revolution is fixed to +Z regardless of the axis
    // placement.
    Vector3d profileNormal = new Vector3d(0, 0, 1);
    
    double radialDistance = 0.0;
    
    // The largest vertex distance from the axis origin sets the segment count; this is the
    // distance to the axis origin point, not the perpendicular distance to the axis line.
    for(Point3d point : solidVertices) {
      Vector3d diff = new Vector3d();
      diff.sub(point, axisOrigin);
      radialDistance = Math.max(radialDistance, diff.length());
    }

    // Unlike the full circles, no extra segment is added here, and the count scales with the swept
    // angle.
    int segments = IfcLoader.getSegmentCount(radialDistance, angle);
    
    Collection<TriSolid> solids = Utility3D.getRevolvedAreaSolid(solidContourCounts, solidStripCounts, solidVertices, angle, axisOrigin, axisDirection, profileNormal, segments);
    
    for(TriSolid solid : solids) {
      placeSolid(solid, revolvedAreaSolid.getPosition());
      applyAppearance(solid, revolvedAreaSolid, true);
    }

    return solids;
  }
  
  /**
   * Implementation of IfcSurfaceCurveSweptAreaSolid feature.
   * 
   * @param surfaceCurveSweptAreaSolid The solid which relates to multiple profiles.
   * @return A solid shape.
   * @see IfcSurfaceCurveSweptAreaSolid
 * @throws NotSupportedException 
   */
  private Collection<TriSolid> convertSurfaceCurveSweptAreaSolid(IfcSurfaceCurveSweptAreaSolid surfaceCurveSweptAreaSolid) throws NotSupportedException {
    /* solid profile contours to make up a model */
    IfcProfileDef profileDef = surfaceCurveSweptAreaSolid.getSweptArea();
    
    ProfileDef profile = new ProfileDef(profileDef, unitConverter);

    /* profile data to make up a model, fixed along profile */
    int[] solidContourCounts   = profile.getContourCounts();
    int[] solidStripCounts     = profile.getStripCounts();
    Point3d[] solidVertices    = profile.getVertices();
    
    /* directrix reference curve */
    IfcCurve directrix = surfaceCurveSweptAreaSolid.getDirectrix();

    /* transforms the given directrix to a sequence of vertices */
    Curve directrixCurve = new Curve(directrix, unitConverter);
    Point3d[] directrixVertices = directrixCurve.getPolygon();
       
    /* reference surface plane */
    IfcPlane refPlane = (IfcPlane) surfaceCurveSweptAreaSolid.getReferenceSurface();
    
    /* referencing the start point of the reference surface,
     * where the surface direction vector originates on */
    double x = unitConverter.getLengthInMeter(refPlane.getPosition().getLocation().getCoordinates().get(0).getValue());
    double y = unitConverter.getLengthInMeter(refPlane.getPosition().getLocation().getCoordinates().get(1).getValue());
    double z = unitConverter.getLengthInMeter(refPlane.getPosition().getLocation().getCoordinates().get(2).getValue());

    /* defining the direction vector where the plane points to,
     * by default, the z axis points up and therefore serves good as base vector
     */
    x = 0.0;
    y = 0.0;
    z = 1.0;
    
    /* overwrite the undefined values when the axis value is explicitly set */
    if(refPlane.getPosition().getAxis() != null) {
      x = refPlane.getPosition().getAxis().getDirectionRatios().get(0).getValue();
      y = refPlane.getPosition().getAxis().getDirectionRatios().get(1).getValue();
      z = refPlane.getPosition().getAxis().getDirectionRatios().get(2).getValue();
    }
    
    /* normalized reference direction of the plane */
    Vector3d referenceDir = new Vector3d(x, y, z);
    referenceDir.normalize();
    
    /* performs the computation for a profile against a directrix */
    Collection<TriSolid> solids = Utility3D.getSurfaceCurveSweptAreaSolid(directrixVertices, solidVertices, solidContourCounts, solidStripCounts, referenceDir);
    
    for(TriSolid solid : solids) {
      placeSolid(solid, surfaceCurveSweptAreaSolid.getPosition());
      applyAppearance(solid, surfaceCurveSweptAreaSolid, true);
    }
    
    return solids;
  }
  
  /**
   * Generates a directed edge boundary representation solid
   * of a set of face sets.
   *
   * @param faceSets A set of face sets.
   * @return A directed edge solid.
   */
  private TriSolid triangulateFaceSets(Collection<? extends IfcConnectedFaceSet> faceSets) {
    PolySolid polySolid = new PolySolid();
    
    for(IfcConnectedFaceSet fSet : faceSets) {
      for(IfcFace ifcFace : fSet.getCfsFaces()) {
        Point3d[] outerBounds = null;
        Point3d[][] innerBounds = null;
        
        /* if the ifcface has more than one loop, then we
         * have some innerbounds, because we know there is
         * only one or no outerbound
         */
        if(ifcFace.getBounds().size() > 1) {
          innerBounds = new Point3d[ifcFace.getBounds().size() - 1][];
        }

        /* the loop counter for the inner bounds */
        int loopCounter = 0;
        
        for(IfcFaceBound faceBound : ifcFace.getBounds()) {
          Point3d[] points = new Point3d[((IfcPolyLoop) faceBound.getBound()).getPolygon().size()];
          
          /* a single bound serves as outer bound, even if not marked as such */
          if(faceBound instanceof IfcFaceOuterBound || innerBounds == null) {
            outerBounds = points;
          } else {
            // If two bounds are both marked as outer, or none is, the counter overruns or one slot
            // stays null.
            innerBounds[loopCounter++] = points;
          }
          
          for(int i = 0; i < points.length; i++) {
            /* orientation correct loop */
            int j = i;
            // A bound with a false orientation flag is read backwards, so every loop is stored in
            // the face's own winding.
            if(!faceBound.getOrientation().getValue()) {
              j = points.length - i - 1;
            }
            
            IfcCartesianPoint ifcPoint = ((IfcPolyLoop) faceBound.getBound()).getPolygon().get(j);
            
            double x = unitConverter.getLengthInMeter(ifcPoint.getCoordinates().get(0).getValue());
            double y = unitConverter.getLengthInMeter(ifcPoint.getCoordinates().get(1).getValue());
            double z = unitConverter.getLengthInMeter(ifcPoint.getCoordinates().get(2).getValue());

            Point3d point = new Point3d(x, y, z);

            points[i] = point;
          }
        }
        
        // Coincident points within the boolean tolerance are merged, and collinear runs are
        // reduced, before triangulation.
        outerBounds = uniquePoints(outerBounds);
        
        if(innerBounds != null) {
          for(int i = 0; i < innerBounds.length; i++) {
            innerBounds[i] = uniquePoints(innerBounds[i]);
          }
        }
        
        /* trianglulated poly face to be part of solid */
        PolyFace polyFace = new PolyFace(outerBounds, innerBounds);
        
        polySolid.addFace(polyFace);
      }
    }
    
    TriSolid triSolid = polySolid.triangulate();
    
    return triSolid;
  }
  
  /**
   * Removes duplicated points found within a collection
   * of points.
   * 
   * @param coords Points to be cleaned up.
   * @return A set of unique points.
   */
  static private Point3d[] uniquePoints(Point3d[] coords) {
    UniqueCoordinateList uniqueCoordinateList = new UniqueCoordinateList(BooleanModeller6.TOLERANCE);
    uniqueCoordinateList.addAll(coords);
    
    uniqueCoordinateList.optimizeLineSegments();

    Point3d[] result = new Point3d[uniqueCoordinateList.size()];
    
    for(int i = 0; i < result.length; i++) {
      result[i] = uniqueCoordinateList.get(i);
    }
    
    return result;
  }
  
  private static void transformSolid(TriSolid solid, Transform3D transformation) {
    // The raw cast is needed because getFaces is not typed as a list of TriFace. Points are
    // transformed in place, so shared vertices must not be transformed twice through different
    // faces.
    for(TriFace face : (List<TriFace>) (List) solid.getFaces()) {
      for(Point3d point : face.getVertices()) {
        transformation.transform(point);
      }
    }
  }
  
  private void placeSolid(TriSolid solid, IfcAxis2Placement placement) {
    transformSolid(solid, IfcUtilities.convertToTransform3D(placement, unitConverter));
  }
  
  private void applyAppearance(TriSolid solid, IfcRepresentationItem item, boolean cullBackFaces) {
    if(solid != null) {
      Appearance appearance = AppearanceLoader.getAppearance(product, representation, item);
      
      // A solid that already has an appearance keeps it when its priority is lower than or equal
      // to the new one, so an operand's own colour survives being wrapped by an enclosing boolean
      // result or CSG item. The face cull mode below is then set on whichever appearance is kept.
      if(solid.getAppearance() != null && solid.getAppearance().getPriority() <= appearance.getPriority()) {
        appearance = solid.getAppearance();
      } else {
        solid.setAppearance(appearance);
      }
      
      if(!cullBackFaces) {
        // Disabling culling mutates the appearance object itself, which may be shared with other
        // solids of the same product and item.
        appearance.setFaceCullMode(Appearance.FaceCullingMode.Off);
      }
    }
  }
}
