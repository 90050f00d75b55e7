/*
 * Turns IFC placement and transformation entities into Java3D Transform3D matrices, and IFC 3D
 * point lists into Point3d arrays. Every location or coordinate is passed through the given
 * IfcUnitConverter, so translations and points come out in meters, while direction ratios and
 * scale factors are used unchanged. Both convertToTransform3D overloads pick the 2D branch by
 * instanceof and cast everything else to the 3D type. The methods share no state and can be called
 * in any order.
 */
package com.welvorix.loader3d.ifc;

import com.welvorix.ifctoolbox.ifc.IfcAxis2Placement;
import com.welvorix.ifctoolbox.ifc.IfcAxis2Placement2D;
import com.welvorix.ifctoolbox.ifc.IfcAxis2Placement3D;
import com.welvorix.ifctoolbox.ifc.IfcCartesianPointList3D;
import com.welvorix.ifctoolbox.ifc.IfcCartesianTransformationOperator;
import com.welvorix.ifctoolbox.ifc.IfcCartesianTransformationOperator2D;
import com.welvorix.ifctoolbox.ifc.IfcCartesianTransformationOperator2DnonUniform;
import com.welvorix.ifctoolbox.ifc.IfcCartesianTransformationOperator3D;
import com.welvorix.ifctoolbox.ifc.IfcCartesianTransformationOperator3DnonUniform;
import com.welvorix.ifctoolbox.ifc.IfcLengthMeasure;
import javax.media.j3d.Transform3D;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import com.welvorix.step.core.DOUBLE;
import com.welvorix.step.core.LIST;

/**
 * Utility class to convert ifc objects to java3d objects.
 */
public class IfcUtilities {

	/**
	 * Converts a IfcCartesianTransformationOperator to a Transform3D.
	 * 
	 * @param transformation the IfcCartesianTransformationOperator which should be converted
	 * @param conv the converter to convert the coordinates
	 * @return the Transform3D with the IfcCartesianTransformationOperator settings
	 */
	public static Transform3D convertToTransform3D(IfcCartesianTransformationOperator transformation,IfcUnitConverter conv) {
		// Defaults give an identity result: zero translation, unit axes along x, y and z, and
		// scale 1 on every axis, so any optional attribute left null keeps its identity value.
		Transform3D matrix4d = new Transform3D();
		Vector3d t =new Vector3d();
		Vector3d x =new Vector3d(1,0,0);
		Vector3d y =new Vector3d(0,1,0);
		Vector3d z =new Vector3d(0,0,1);
		double sy=1;
		double sz=1;
		double scale = 1;
		
		if (transformation instanceof IfcCartesianTransformationOperator2D) {
			IfcCartesianTransformationOperator2D trans = (IfcCartesianTransformationOperator2D)transformation;
			// A 2D operator has only two origin coordinates, so z is fixed at 0.
			t = new Vector3d(
					conv.getLengthInMeter(((IfcLengthMeasure)trans.getLocalOrigin().getCoordinates().get(0)).getValue()),
					conv.getLengthInMeter(((IfcLengthMeasure)trans.getLocalOrigin().getCoordinates().get(1)).getValue()),
					0.0);
			scale = 1;
			if (trans.getScale()!=null)
				scale = trans.getScale().value;
			// sy and sz copy the uniform scale unless a non-uniform subtype overrides them; for
			// example Scale 2 with no Scale2 gives scale factors (2, 2, 2).
			sy = scale;
			sz = scale;
			// Axis directions are taken only when both are present; if either is null, both keep
			// their default unit vectors.
			if (trans.getAxis1()!=null && trans.getAxis2()!=null) {
				x = new Vector3d(
						((DOUBLE)trans.getAxis1().getDirectionRatios().get(0)).value,
						((DOUBLE)trans.getAxis1().getDirectionRatios().get(1)).value,
						0.0
				);
				y = new Vector3d(
						((DOUBLE)trans.getAxis2().getDirectionRatios().get(0)).value,
						((DOUBLE)trans.getAxis2().getDirectionRatios().get(1)).value,
						0.0
				);
			}
			// The non-uniform check sits inside the 2D branch, so only sy can change here and sz
			// stays at the uniform scale.
			if (transformation instanceof IfcCartesianTransformationOperator2DnonUniform) {
				IfcCartesianTransformationOperator2DnonUniform transNU = (IfcCartesianTransformationOperator2DnonUniform)transformation;
				if (transNU.getScale2()!=null)
					sy = transNU.getScale2().value;

			}
		}
		else {
			// Any operator that is not 2D is cast to the 3D type, so callers must pass a 3D
			// operator in this case or the cast throws ClassCastException.
			IfcCartesianTransformationOperator3D trans = (IfcCartesianTransformationOperator3D)transformation;
			t = new Vector3d(
					conv.getLengthInMeter(((IfcLengthMeasure)trans.getLocalOrigin().getCoordinates().get(0)).getValue()),
					conv.getLengthInMeter(((IfcLengthMeasure)trans.getLocalOrigin().getCoordinates().get(1)).getValue()),
					conv.getLengthInMeter(((IfcLengthMeasure)trans.getLocalOrigin().getCoordinates().get(2)).getValue())
			);
			scale = 1;
			if (trans.getScale()!=null)
				scale = trans.getScale().value;
			sy = scale;
			sz = scale;
			// All three axes must be present for any of them to replace the defaults.
			if (trans.getAxis1()!=null && trans.getAxis2()!=null && trans.getAxis3()!=null) {
				x = new Vector3d(
						((DOUBLE)trans.getAxis1().getDirectionRatios().get(0)).value,
						((DOUBLE)trans.getAxis1().getDirectionRatios().get(1)).value,
						((DOUBLE)trans.getAxis1().getDirectionRatios().get(2)).value
				);
				y = new Vector3d(
						((DOUBLE)trans.getAxis2().getDirectionRatios().get(0)).value,
						((DOUBLE)trans.getAxis2().getDirectionRatios().get(1)).value,						
						((DOUBLE)trans.getAxis2().getDirectionRatios().get(2)).value						
				);
				z = new Vector3d(
						((DOUBLE)trans.getAxis3().getDirectionRatios().get(0)).value,
						((DOUBLE)trans.getAxis3().getDirectionRatios().get(1)).value,						
						((DOUBLE)trans.getAxis3().getDirectionRatios().get(2)).value						
				);
			}
			if (transformation instanceof IfcCartesianTransformationOperator3DnonUniform) {
				IfcCartesianTransformationOperator3DnonUniform transNU = (IfcCartesianTransformationOperator3DnonUniform)transformation;
				if (transNU.getScale2()!=null)
					sy = transNU.getScale2().value;
				if (transNU.getScale3()!=null)
					sz = transNU.getScale3().value;
			}
		}
		// Axes are made unit length so that the matrix columns carry only direction and the size
		// comes from setScale alone.
		x.normalize();
		y.normalize();
		z.normalize();
		// Each axis becomes one column of the rotation part, which maps local x, y and z onto
		// those directions.
		matrix4d.set(new Matrix3d(
				x.x,y.x,z.x,
				x.y,y.y,z.y,
				x.z,y.z,z.z
				));
		// set(Matrix3d) clears the translation, so the translation must be set after the matrix
		// and not before.
		matrix4d.setTranslation(t);
		// Applied last so the scale factors (scale, sy, sz) act on the already oriented axes.
		matrix4d.setScale(new Vector3d(scale,sy,sz));
		return matrix4d;
	}	
	
	/**
	 * Converts a IfcAxis2Placement to a Transform3D.
	 * 
	 * @param placement the IfcAxis2Placement which should be converted
	 * @param conv the converter to convert the coordinates
	 * @return the Transform3D with the IfcAxis2Placement settings
	 */
	public static Transform3D convertToTransform3D(IfcAxis2Placement placement,IfcUnitConverter conv) {
		Transform3D matrix4d = new Transform3D();
		Vector3d t = new Vector3d();
		Vector3d z = new Vector3d(0,0,1) ;
		Vector3d x = new Vector3d(1,0,0) ;

		if (placement instanceof IfcAxis2Placement2D) {
			IfcAxis2Placement2D placement2D = (IfcAxis2Placement2D)placement;
			t.x = conv.getLengthInMeter(((IfcLengthMeasure)placement2D.getLocation().getCoordinates().get(0)).getValue());
			t.y = conv.getLengthInMeter(((IfcLengthMeasure)placement2D.getLocation().getCoordinates().get(1)).getValue());
			t.z = 0;
			if (placement2D.getRefDirection()!=null) {
				Vector3d refDirection =new Vector3d();
				refDirection.x = placement2D.getRefDirection().getDirectionRatios().get(0).value;
				refDirection.y = placement2D.getRefDirection().getDirectionRatios().get(1).value;
				refDirection.z = 0;
				Vector3d xAxis = new Vector3d(1,0,0);
				// Vector3d.angle returns a value from 0 to π with no sign, so the sign comes from
				// the y component; for example RefDirection (0, -1) gives π/2, which becomes -π/2.
				double angle = xAxis.angle(refDirection);
				if (refDirection.y<0)
					angle = -angle;
				matrix4d.rotZ(angle);
			}
			// rotZ resets the matrix, so the translation is applied afterwards
			matrix4d.setTranslation(t);

		}
		else {
			// As in the operator overload, any placement that is not 2D is taken to be 3D.
			IfcAxis2Placement3D placement3D = (IfcAxis2Placement3D)placement;
			t.x = conv.getLengthInMeter(((IfcLengthMeasure)placement3D.getLocation().getCoordinates().get(0)).getValue());
			t.y = conv.getLengthInMeter(((IfcLengthMeasure)placement3D.getLocation().getCoordinates().get(1)).getValue());
			t.z = conv.getLengthInMeter(((IfcLengthMeasure)placement3D.getLocation().getCoordinates().get(2)).getValue());

			if (placement3D.getAxis()!=null) {
				z.x = ((DOUBLE)placement3D.getAxis().getDirectionRatios().get(0)).value;
				z.y = ((DOUBLE)placement3D.getAxis().getDirectionRatios().get(1)).value;
				z.z = ((DOUBLE)placement3D.getAxis().getDirectionRatios().get(2)).value;
			}
			if (placement3D.getRefDirection()!=null) {
				x.x = ((DOUBLE)placement3D.getRefDirection().getDirectionRatios().get(0)).value;
				x.y = ((DOUBLE)placement3D.getRefDirection().getDirectionRatios().get(1)).value;
				x.z = ((DOUBLE)placement3D.getRefDirection().getDirectionRatios().get(2)).value;
			}
			Vector3d y = new Vector3d();
			Vector3d xn = new Vector3d();
			// The two cross products rebuild an orthogonal frame even when RefDirection is not
			// perpendicular to Axis; for example z (0,0,1) and x (1,0,1) give y (0,1,0) and then
			// xn (1,0,0).
			y.cross(z, x);
			xn.cross(y, z);
			xn.normalize();
			y.normalize();
			z.normalize();
			// The columns are the corrected x, derived y and Axis z; set(Matrix3d) comes before
			// setTranslation because it clears the translation.
			matrix4d.set(new Matrix3d(xn.x,y.x,z.x,xn.y,y.y,z.y,xn.z,y.z,z.z));
			matrix4d.setTranslation(t);
		}
	
		
		return matrix4d;
	}	
	
	/**
	 * Converts a IfcCartesianPointList3D to a Point3d array.
	 * 
	 * @param points the IfcCartesianPointList3D which should be converted
	 * @param conv the converter to convert the coordinates
	 * @return the Point3d array with the converted coordinates
	 */
	public static Point3d[] toPoint3dArray(IfcCartesianPointList3D points,IfcUnitConverter conv) {
		// One output point per entry in the coordinate list, in the same order.
		Point3d[] p3ds = new Point3d[points.getCoordList().size()];
		for (int i=0; i<p3ds.length; i++) {
			LIST<IfcLengthMeasure> coordinates = points.getCoordList().get(i);
			// Starts at zero so that a coordinate entry with fewer than three values leaves the
			// missing components at 0.
			double[] values = new double[]{0,0,0};
			for (int t=0; t<coordinates.size(); t++)
			{
				values[t] = conv.getLengthInMeter(coordinates.get(t));
			}
			// The three converted values become x, y and z of the point.
			p3ds[i] = new Point3d(values);
		}
		return p3ds;
	}
}
