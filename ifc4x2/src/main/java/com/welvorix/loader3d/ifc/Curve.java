/*
 * Converts an IFC curve entity into a polyline of Point3d vertices in meters, computed once at
 * construction and read back through getPolygon. toPoints dispatches on the concrete curve type.
 * Composite and trimmed curves recurse into the polyline, trimming and conic helpers, and trimmed
 * curves on other basis types fall back to toPoints. All length values pass through the shared
 * IfcUnitConverter. The closed flag is read only when a conic spans a full turn. Each
 * sameSense=false branch returns the vertices in reverse order.
 */
package com.welvorix.loader3d.ifc;

import com.welvorix.ifctoolbox.ifc.IfcCartesianPoint;
import com.welvorix.ifctoolbox.ifc.IfcCircle;
import com.welvorix.ifctoolbox.ifc.IfcCompositeCurve;
import com.welvorix.ifctoolbox.ifc.IfcCompositeCurveSegment;
import com.welvorix.ifctoolbox.ifc.IfcConic;
import com.welvorix.ifctoolbox.ifc.IfcCurve;
import com.welvorix.ifctoolbox.ifc.IfcEllipse;
import com.welvorix.ifctoolbox.ifc.IfcIndexedPolyCurve;
import com.welvorix.ifctoolbox.ifc.IfcLengthMeasure;
import com.welvorix.ifctoolbox.ifc.IfcLine;
import com.welvorix.ifctoolbox.ifc.IfcLineIndex;
import com.welvorix.ifctoolbox.ifc.IfcParameterValue;
import com.welvorix.ifctoolbox.ifc.IfcPolyline;
import com.welvorix.ifctoolbox.ifc.IfcPositiveInteger;
import com.welvorix.ifctoolbox.ifc.IfcReal;
import com.welvorix.ifctoolbox.ifc.IfcSegmentIndexSelect;
import com.welvorix.ifctoolbox.ifc.IfcTrimmedCurve;
import com.welvorix.ifctoolbox.ifc.IfcTrimmingSelect;
import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import com.welvorix.loader3d.core.NotSupportedException;
import com.welvorix.step.core.DOUBLE;
import com.welvorix.step.core.LIST;
import com.welvorix.step.core.SET;

import java.util.ArrayList;

public class Curve {

	/**
	 * Filled by each constructor and never changed afterwards; getPolygon hands out this same
	 * array instance.
	 */
	private Point3d[] polygon;
	private IfcUnitConverter converter;
	/**
	 * Only circleToPoints and ellipseToPoints read this, to decide whether a full 2π sweep repeats
	 * its first vertex at the end.
	 */
	private boolean closed;

	public Curve(IfcCurve curve, IfcUnitConverter converter) throws NotSupportedException {
		this(curve, converter, false);
	}
	public Curve(IfcCurve curve, IfcUnitConverter converter, boolean closed) throws NotSupportedException {
		this.polygon = null;
		this.closed = closed;
		// The converter and closed must be assigned before toPoints runs, because every helper it
		// reaches reads both fields.
		this.converter = converter; 
		this.polygon = toPoints(curve);
	}	
	/**
	 * Trims a basis curve by two parameter values. Each value is wrapped in a one-element SET so
	 * it fits trimToPoints, which walks trim sets. The curve is traversed forward with sense
	 * agreement, and closed is false.
	 */
	public Curve(IfcCurve curve, IfcParameterValue trim1, IfcParameterValue trim2, IfcUnitConverter converter) throws NotSupportedException {
		this.polygon = null;
		this.closed = false;
		this.converter = converter;
		SET<IfcTrimmingSelect> trim1Set = new SET<IfcTrimmingSelect>();
		trim1Set.add(trim1);
		SET<IfcTrimmingSelect> trim2Set = new SET<IfcTrimmingSelect>();
		trim2Set.add(trim2);
		polygon = trimToPoints(curve, trim1Set, trim2Set, true, true);
	}
	
	public Point3d[] getPolygon(){
		return this.polygon;
	}
	
	/**
	 * Dispatches on the curve's runtime type. Unsupported types throw NotSupportedException. Full
	 * circles and ellipses are sampled from angle 0 to 2π.
	 */
	private Point3d[] toPoints(IfcCurve curve) throws NotSupportedException{
		
		Point3d[] points;

		if(curve instanceof IfcPolyline){
			points = polylineToPoints((IfcPolyline)curve, true);
		}else if(curve instanceof IfcCircle){
			points = circleToPoints((IfcCircle)curve, 0,2*Math.PI, true, true);
		}else if(curve instanceof IfcEllipse){
			points = ellipseToPoints((IfcEllipse)curve, 0,2*Math.PI, true, true);
		}else if(curve instanceof IfcCompositeCurve){
			IfcCompositeCurve compositeCurve = (IfcCompositeCurve)curve;
			ArrayList<Point3d> tempPoints= new ArrayList<Point3d>();
            @SuppressWarnings("unchecked")
			LIST<IfcCompositeCurveSegment> segments = compositeCurve.getSegments();
            // Each segment's points are appended in order, and sameSense reverses that segment
            // alone. Shared endpoints between consecutive segments are kept twice, because nothing
            // removes them.
            for (int i=0; i<segments.size(); i++) {
            	boolean sameSense = segments.get(i).getSameSense().getValue();
                IfcCurve parentCurve = segments.get(i).getParentCurve();
                if(parentCurve instanceof IfcPolyline){
                    for (Point3d p: polylineToPoints((IfcPolyline)parentCurve, sameSense))
                    	tempPoints.add(p);
				}else if(parentCurve instanceof IfcTrimmedCurve){
					for (Point3d p: trimmedToPoints((IfcTrimmedCurve)parentCurve, sameSense))
						tempPoints.add(p);
				}else{
                    throw new NotSupportedException("IfcCompositeCurve: ParentCurve Type not supported: "+parentCurve.getClassName());
				}
            }
            points = tempPoints.toArray(new Point3d[0]);

		}else if(curve instanceof IfcTrimmedCurve){
			
			points = trimmedToPoints((IfcTrimmedCurve)curve, true);
			
		}else if(curve instanceof IfcLine){
			IfcLine line = (IfcLine)curve;
			// an untrimmed line is represented by its start point and one step of its direction vector
			double startX = converter.getLengthInMeter(line.getPnt().getCoordinates().get(0).getValue());
			double startY = converter.getLengthInMeter(line.getPnt().getCoordinates().get(1).getValue());
			
			double directionX = ((IfcReal)line.getDir().getOrientation().getDirectionRatios().get(0)).getValue();
			double directionY = ((IfcReal)line.getDir().getOrientation().getDirectionRatios().get(1)).getValue();
			
			// The direction ratios are normalized first, so the vector's length equals the
			// converted magnitude. Ratios (3,4) with magnitude 2 give (1.2,1.6).
			double magnitude = converter.getLengthInMeter(line.getDir().getMagnitude().getValue());
			Vector3d direction = new Vector3d(directionX, directionY, 0);
			direction.normalize();
			direction.scale(magnitude);
			points = new Point3d[2];
			points[0] = new Point3d(startX, startY, 0);
			points[1] = new Point3d(startX+direction.x, startY+direction.y, 0);
		}else if(curve instanceof IfcIndexedPolyCurve){
			points = indexedPolyToPoints((IfcIndexedPolyCurve)curve);
		}else{
			throw new NotSupportedException("IfcCurve-Type not supported: "+curve.getClassName());
		}
		
		return points;
		
	}
	
	/**
	 * Without a Segments list, every point of the point list is returned in stored order.
	 * Otherwise only IfcLineIndex segments are accepted, and their indices are concatenated.
	 */
	private Point3d[] indexedPolyToPoints(IfcIndexedPolyCurve curve) throws NotSupportedException {
		Point3d[] allPoints;
		allPoints = IfcUtilities.toPoint3dArray(curve.getPoints(), converter);
		if(curve.getSegments() == null)
			return allPoints;

		ArrayList<Point3d> selectedPoints = new ArrayList<Point3d>();
		for(int i = 0; i < curve.getSegments().size(); i++){
			IfcSegmentIndexSelect selection = curve.getSegments().get(i);
			if(selection instanceof IfcLineIndex){
				IfcLineIndex selectedLine = (IfcLineIndex)selection;
				// IFC indices are 1-based, so index 1 maps to allPoints[0]. An index of 0 or one
				// above the point count throws ArrayIndexOutOfBoundsException.
				for(IfcPositiveInteger p : selectedLine)
					selectedPoints.add(allPoints[(int)p.getValue()-1]);
			}else{
				throw new NotSupportedException("IfcIndexedPolyCurve: Segment type not supported: "+ selection.getClassName());
			}
		}

		return selectedPoints.toArray(new Point3d[0]);	
	}
	
	/**
	 * Output slot i is read from source slot i, or from size-1-i when sameSense is false. With 3
	 * points, the reversed output reads source indices 2, 1, 0.
	 */
	private Point3d[] polylineToPoints(IfcPolyline curve, boolean sameSense){
		Point3d[] points;
		
		@SuppressWarnings("unchecked")
		LIST<IfcCartesianPoint> polyPoints = curve.getPoints();
		
		
		points = new Point3d[polyPoints.size()];
		for(int i = 0; i < polyPoints.size(); i++){
			int accessIndex= 0;
			if(sameSense)
				accessIndex = i;
			else
				accessIndex = polyPoints.size()-i-1;
			IfcCartesianPoint pnt = polyPoints.get(accessIndex);
			points[i] = new Point3d();
			points[i].x= converter.getLengthInMeter(pnt.getCoordinates().get(0).getValue());
			points[i].y = converter.getLengthInMeter(pnt.getCoordinates().get(1).getValue());
			points[i].z = 0.0;
			// 2D points keep z = 0. The third coordinate is converted only when exactly three are
			// present.
			if(pnt.getCoordinates().size()==3){
				points[i].z = converter.getLengthInMeter(pnt.getCoordinates().get(2).getValue());
			}
		}
		return points;
	}
	
	/**
	 * Passes the trimmed curve's own sense agreement, along with the caller's sameSense for the
	 * enclosing composite segment.
	 */
	private Point3d[] trimmedToPoints(IfcTrimmedCurve curve, boolean sameSense) throws NotSupportedException{
		return trimToPoints(curve.getBasisCurve(), curve.getTrim1(), curve.getTrim2(), sameSense, curve.getSenseAgreement().getValue());
	}
	
	/**
	 * Each trim set may give a parameter, a Cartesian point, or both. Later entries in a set
	 * overwrite earlier ones of the same kind. A null entry defaults the parameter to 0 for trim1
	 * and 1 for trim2. For a line, both points take priority over parameters; for a conic, both
	 * parameters take priority over points.
	 */
	private Point3d[] trimToPoints(IfcCurve basisCurve, SET<? extends IfcTrimmingSelect> trim1, SET<? extends IfcTrimmingSelect> trim2, boolean sameSense, boolean senseAgreement) throws NotSupportedException{
		Point3d[] points;
		
		//retrieve parameter of 1st trim
		Double pT1 = null;
		Point3d posT1 = null;
		for (IfcTrimmingSelect sel : trim1){
			if(sel instanceof IfcParameterValue){
				pT1 = ((IfcParameterValue)sel).getValue();
			}else if(sel instanceof DOUBLE){
				pT1 = ((DOUBLE)sel).value;
			} else if(sel instanceof IfcCartesianPoint){
				double x = converter.getLengthInMeter(((IfcCartesianPoint)sel).getCoordinates().get(0).getValue());
				double y = converter.getLengthInMeter(((IfcCartesianPoint)sel).getCoordinates().get(1).getValue());
				posT1 = new Point3d(x, y, 0);
			}else if(sel == null)
				pT1 = 0d;
			else
				throw new IllegalArgumentException("IfcTrimmedCurve: Trimming Parameter must either be an IfcParameterValue or an IfcCartesianPoint! Illegal Type: "+sel.getClass().getName());
		}
		
		//retrieve parameter of 2nd trim
		Double pT2 = null;
		Point3d posT2 = null;
		for (IfcTrimmingSelect sel : trim2){
			if(sel instanceof IfcParameterValue){
				pT2 = ((IfcParameterValue)sel).getValue();
			}else if(sel instanceof DOUBLE){
				pT2 = ((DOUBLE)sel).value;
			} else if(sel instanceof IfcCartesianPoint){
				double x = converter.getLengthInMeter(((IfcCartesianPoint)sel).getCoordinates().get(0).getValue());
				double y = converter.getLengthInMeter(((IfcCartesianPoint)sel).getCoordinates().get(1).getValue());
				posT2 = new Point3d(x, y, 0);
			}else if(sel == null)
				pT2 = 1d;
			else
			throw new IllegalArgumentException("IfcTrimmedCurve: Trimming Parameter must either be an IfcParameterValue or an IfcCartesianPoint! Illegal Type: "+sel.getClass().getName());
				
		}
		
		
		// Parameters are used only when at least one trim point is missing, and then both
		// parameters must exist. A parameter t places the point at start + t × direction. With
		// start (0,0), direction (2,0) and t = 0.5, the point is (1,0).
		if(basisCurve instanceof IfcLine){
			if((posT1 == null || posT2 == null)){
				if(pT1 == null || pT2 == null){
					throw new IllegalArgumentException("IfcTrimmedCurve: The trimming points have to be identified by parametric value, geometric value or both at a basis curve of type IfcLine!");
				}else{
					double startX = converter.getLengthInMeter(((IfcLine)basisCurve).getPnt().getCoordinates().get(0).getValue());
					double startY = converter.getLengthInMeter(((IfcLine)basisCurve).getPnt().getCoordinates().get(1).getValue());
					
					double directionX = ((IfcReal)((IfcLine)basisCurve).getDir().getOrientation().getDirectionRatios().get(0)).getValue();
					double directionY = ((IfcReal)((IfcLine)basisCurve).getDir().getOrientation().getDirectionRatios().get(1)).getValue();
					
					double magnitude = converter.getLengthInMeter(((IfcLine)basisCurve).getDir().getMagnitude().getValue());
					Vector3d direction = new Vector3d(directionX, directionY, 0);
					direction.normalize();
					direction.scale(magnitude);
					Point3d startPoint = new Point3d(startX, startY, 0);
					Vector3d addVec = new Vector3d(direction);
					addVec.scale(pT1);
					startPoint.add(addVec);
					Point3d endPoint = new Point3d(startX, startY, 0);
					addVec = new Vector3d(direction);
					addVec.scale(pT2);
					endPoint.add(addVec);
					
					points = new Point3d[2];
					if(sameSense){
						points[0] = startPoint;
						points[1] = endPoint;
					}else{
						points[0] = endPoint;
						points[1] = startPoint;
					}
					
				}
			}else{
				// Both trim points are given, so they are used directly in either order, without
				// projecting them onto the line.
				points = new Point3d[2];
				if(sameSense){
					points[0] = posT1;
					points[1] = posT2;
				}else{
					points[0] = posT2;
					points[1] = posT1;
				}
			}
		}else if(basisCurve instanceof IfcConic){
			
			double angle1;
			double angle2;
			
			// Angles come from the trim points only when a parameter is missing. Given parameters
			// are read as plane angles and converted to radians.
			if(pT1 == null || pT2 == null){
				if(posT1 == null || posT2 == null){
					throw new IllegalArgumentException("IfcTrimmedCurve: The trimming points have to be identified by parametric value, geometric value or both at a basis curve of type IfcConic!");
				}else{
					// The center is the position transform applied to the origin. Its transformed
					// x axis is the reference direction for measuring the angles.
					IfcConic conic = (IfcConic)basisCurve;
					Point3d center = new Point3d();
					Transform3D trans = IfcUtilities.convertToTransform3D(conic.getPosition(), converter);
					trans.transform(center);

					Vector3d x = new Vector3d(1,0,0);
					Vector3d pnt1 = new Vector3d(posT1);
					Vector3d pnt2 = new Vector3d(posT2);
					
					trans.transform(x);
					x.normalize();
					
					pnt1.sub(center);
					pnt2.sub(center);
					
					pnt1.normalize();
					pnt2.normalize();
					
					// The acos of the dot product gives only the unsigned angle in [0, π]. The
					// sign is recovered below from the local y coordinate.
					angle1 = Math.acos(x.dot(pnt1));
					angle2 = Math.acos(x.dot(pnt2));
					
					// Inverting maps the unit vectors back into the conic's local frame. There, a
					// negative y places a point in the lower half. A point at local direction
					// (0,-1) therefore yields -π/2.
					trans.invert();
					trans.transform(pnt1);
					trans.transform(pnt2);
					
					if(pnt1.y < 0)
						angle1 = -angle1;
					if(pnt2.y < 0)
						angle2 = -angle2;
					
				}
			}else{
				angle1 = converter.getAngleInRadian(pT1);
				angle2 = converter.getAngleInRadian(pT2);
			}
			
			// An IfcConic that is neither IfcCircle nor IfcEllipse would fail this cast with
			// ClassCastException.
			if(basisCurve instanceof IfcCircle)
				points = circleToPoints((IfcCircle)basisCurve, angle1, angle2, sameSense, senseAgreement);
			else
				points = ellipseToPoints((IfcEllipse)basisCurve, angle1, angle2, sameSense, senseAgreement);
		}else{
			//Parameter won't be used, basis curve is retrieved from the whole curve
			points = toPoints(basisCurve);
		}
		
		return points;
	}
	
	/**
	 * Samples an arc from start to end in local coordinates. It walks counterclockwise when
	 * senseAgreement holds and clockwise otherwise, then applies the circle's position transform.
	 */
	private Point3d[] circleToPoints(IfcCircle curve, double start, double end, boolean sameSense, boolean senseAgreement){
		Point3d[] points;

		double radius = converter.getLengthInMeter(curve.getRadius().getValue());
		
		//get angles >0
		while(start < 0)
			start += 2*Math.PI;
		// The bound is inclusive, so an end of exactly 2π stays 2π. That keeps a full circle's
		// sweep at 2π instead of 0.
		while(start > 2*Math.PI)
			start -= 2*Math.PI;
		while(end < 0)
			end += 2*Math.PI;
		while(end > 2*Math.PI)
			end -= 2*Math.PI;
		
		//correct sense of angles
		double diff = end-start;
		// For start 3π/2 and end π/2 with sense agreement, diff becomes -π + 2π = π. For start π/2
		// and end 3π/2 without it, diff becomes π - 2π = -π, so the angles decrease.
		if(end < start && senseAgreement)
			diff += 2*Math.PI;
		if(end > start && !senseAgreement)
			diff -= 2*Math.PI;
		
		// The array holds one more vertex than segments, so both arc endpoints are included.
		int segmentCount = IfcLoader.getSegmentCount(radius, diff);
		points = new Point3d[segmentCount+1];
		
		//a closed full circle repeats its start point as last point
		if(diff == 2*Math.PI){
			// With 4 segments, a closed circle steps π/2 through 0…2π and repeats the first vertex
			// at the end. An open circle steps 2π/5 and gives 5 distinct vertices.
			if(closed)
				diff = diff / (segmentCount);
			else
				diff = diff / (segmentCount+1);
		}else
			diff = diff / (segmentCount);
		
		double currentAngle = start;
		// The angle always advances from start. With sameSense false the array is filled from its
		// end, so the output runs from end to start.
		for(int i = 0; i < points.length; i++){
			int accessIndex = 0;
			if(sameSense)
				accessIndex = i;
			else
				accessIndex = points.length-i-1;
			
			points[accessIndex] = new Point3d( radius * Math.cos(currentAngle), radius * Math.sin(currentAngle), 0);
			currentAngle += diff;
		}
		
		//move circle to position
		Transform3D trans = IfcUtilities.convertToTransform3D(curve.getPosition(), converter);
		// The transform mutates each point in place, so the points in the array end up in placed
		// coordinates.
		for(Point3d pt : points){
			trans.transform(pt);
		}
		
		return points;
	}
	
	/**
	 * Mirrors circleToPoints, but with separate x and y semi-axes. The angle is the parametric
	 * angle, not the polar angle of the resulting point.
	 */
	private Point3d[] ellipseToPoints(IfcEllipse curve, double start, double end, boolean sameSense, boolean senseAgreement){
		Point3d[] points;

		double radius1 = converter.getLengthInMeter(curve.getSemiAxis1().getValue());
		double radius2 = converter.getLengthInMeter(curve.getSemiAxis2().getValue());
		
		//get angles >0
		while(start < 0)
			start += 2*Math.PI;
		while(start > 2*Math.PI)
			start -= 2*Math.PI;
		while(end < 0)
			end += 2*Math.PI;
		while(end > 2*Math.PI)
			end -= 2*Math.PI;
		
		//correct sense of angles
		double diff = end-start;
		
		if(end < start && senseAgreement)
			diff += 2*Math.PI;
		if(end > start && !senseAgreement)
			diff -= 2*Math.PI;
		
		// The segment count is based on the larger semi-axis, so the flatter side gets at least
		// the same vertex density.
		double maxRadius = Math.max(radius1, radius2);
		
		int segmentCount = IfcLoader.getSegmentCount(maxRadius, diff);
		points = new Point3d[segmentCount+1];
		
		//a closed full ellipse repeats its start point as last point
		if(diff == 2*Math.PI){
			// Same full-turn rule as for circles. Only the closed variant repeats the start
			// vertex.
			if(closed)
				diff = diff / (segmentCount);
			else
				diff = diff / (segmentCount+1);
		}else
			diff = diff / (segmentCount);
		
		double currentAngle = start;
		// Filled back to front when sameSense is false, exactly as in circleToPoints.
		for(int i = 0; i < points.length; i++){
			int accessIndex = 0;
			if(sameSense)
				accessIndex = i;
			else
				accessIndex = points.length-i-1;
			
			points[accessIndex] = new Point3d( radius1 * Math.cos(currentAngle), radius2 * Math.sin(currentAngle), 0);
			currentAngle += diff;
		}
		
		//move ellipse to position
		Transform3D trans = IfcUtilities.convertToTransform3D(curve.getPosition(), converter);
		for(Point3d pt : points){
			trans.transform(pt);
		}
		
		return points;
	}
}
