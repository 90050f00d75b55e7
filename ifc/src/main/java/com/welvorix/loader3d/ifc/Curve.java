package com.welvorix.loader3d.ifc;

import com.welvorix.ifctoolbox.ifc.IfcCartesianPoint;
import com.welvorix.ifctoolbox.ifc.IfcCircle;
import com.welvorix.ifctoolbox.ifc.IfcCompositeCurve;
import com.welvorix.ifctoolbox.ifc.IfcCompositeCurveSegment;
import com.welvorix.ifctoolbox.ifc.IfcConic;
import com.welvorix.ifctoolbox.ifc.IfcCurve;
import com.welvorix.ifctoolbox.ifc.IfcEllipse;
import com.welvorix.ifctoolbox.ifc.IfcLengthMeasure;
import com.welvorix.ifctoolbox.ifc.IfcLine;
import com.welvorix.ifctoolbox.ifc.IfcParameterValue;
import com.welvorix.ifctoolbox.ifc.IfcPolyline;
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

/**
 * represents a Curve, abstraction of different types of IfcCurve
 */
public class Curve
{
    /**
     * Curve points in meters, in traversal order. The constructor sets them once, and getPolygon
     * returns the array itself.
     */
    private Point3d[] polygon;
    private IfcUnitConverter unitConverter; 
    /**
     * When true, a full-turn circle or ellipse spaces its points so that the last one lands back
     * on the start angle and the loop closes.
     */
    private boolean closed;

    public Curve(final IfcCurve curve, final IfcUnitConverter unitConverter) throws NotSupportedException
    {
        this(curve, unitConverter, false);
    }

    public Curve(final IfcCurve curve, final IfcUnitConverter unitConverter, final boolean closed) throws NotSupportedException
    {
        polygon = null;
        this.closed = closed;
        this.unitConverter = unitConverter;
        polygon = buildPoints(curve);
    }

    /**
     * Trims the curve between two parameter values, always in the stored order and in the
     * increasing-parameter direction (both flags true).
     */
    public Curve(final IfcCurve curve, final IfcParameterValue trim1, final IfcParameterValue trim2, final IfcUnitConverter unitConverter) throws NotSupportedException
    {
        polygon = null;
        closed = false;
        this.unitConverter = unitConverter;
        // Each trim value is wrapped in a one-element set so it goes through the same path as
        // IfcTrimmedCurve trims.
        SET<IfcParameterValue> set = new SET<IfcParameterValue>();
        set.add(trim1);
        SET<IfcParameterValue> set1 = new SET<IfcParameterValue>();
        set1.add(trim2);
        polygon = trimmedParameterPoints(curve, set, set1, true, true);
    }

    public Point3d[] getPolygon()
    {
        return polygon;
    }

    /**
     * Turns a supported IfcCurve into points in meters. Other types raise NotSupportedException,
     * and so do composite segments that are neither polylines nor trimmed curves.
     */
    private Point3d[] buildPoints(final IfcCurve curve) throws NotSupportedException
    {
        Point3d aPoints[];
        if(curve instanceof IfcPolyline)
        {
            aPoints = polylinePoints((IfcPolyline)curve, true);
        } else
        if(curve instanceof IfcCircle)
        {
            IfcCircle circle = (IfcCircle)curve;
            double d = 0.0D;
            // A full circle runs from 0 to 2π, counterclockwise, in the stored order.
            double d1 = 6.2831853071795862D;
            aPoints = circlePoints(circle, d, d1, true, true);
        } else
        if(curve instanceof IfcEllipse)
        {
            IfcEllipse ellipse = (IfcEllipse)curve;
            double d2 = 0.0D;
            double d3 = 6.2831853071795862D;
            aPoints = ellipsePoints(ellipse, d2, d3, true, true);
        } else
        if(curve instanceof IfcCompositeCurve)
        {
            IfcCompositeCurve compositecurve = (IfcCompositeCurve)curve;
            ArrayList<Point3d> arraylist = new ArrayList<Point3d>();
            // Segment points are concatenated in order. Endpoints shared by adjacent segments are
            // not merged.
            LIST<? extends IfcCompositeCurveSegment> segments = (LIST<? extends IfcCompositeCurveSegment>)compositecurve.getSegments();
            for(int i = 0; i < segments.size(); i++)
            {
                // SameSense false reverses this segment's points.
                boolean sameSense = segments.get(i).getSameSense().value;
                IfcCurve parentCurve = segments.get(i).getParentCurve();
                if(parentCurve instanceof IfcPolyline)
                {
                    Point3d temp[] = polylinePoints((IfcPolyline)parentCurve, sameSense);
                    for(Point3d point : temp)
			        {
				        arraylist.add(point);
			        }
                } else
                if(parentCurve instanceof IfcTrimmedCurve)
                {
                    Point3d temp[] = trimmedCurvePoints((IfcTrimmedCurve)parentCurve, sameSense);
                    for(Point3d point : temp)
			        {
				        arraylist.add(point);
			        }
                } else
                {
                    throw new NotSupportedException("IfcCompositeCurve: ParentCurve Type not supported: " + parentCurve.getClassName());
                }
            }

            aPoints = arraylist.toArray(new Point3d[0]);
        } else
        if(curve instanceof IfcTrimmedCurve)
            aPoints = trimmedCurvePoints((IfcTrimmedCurve)curve, true);
        else
        if(curve instanceof IfcLine)
        {
            // This takes the segment from Pnt to Pnt + Dir, with Dir scaled to its Magnitude. Only
            // x and y are read, and z is 0. With a unit factor of 1, Pnt (1,2), ratios (3,4) and
            // magnitude 10 give (1,2) and (7,10).
            IfcLine line = (IfcLine)curve;
            double v1x = unitConverter.getLengthInMeter(line.getPnt().getCoordinates().get(0).getValue());
            double v1y = unitConverter.getLengthInMeter(line.getPnt().getCoordinates().get(1).getValue());
            double v2x = line.getDir().getOrientation().getDirectionRatios().get(0).value;
            double v2y = line.getDir().getOrientation().getDirectionRatios().get(1).value;
            double v2l = unitConverter.getLengthInMeter(line.getDir().getMagnitude().getValue());
            Vector3d v2 = new Vector3d(v2x, v2y, 0.0D);
            // Normalizing first means only Magnitude sets the length, not the size of the
            // direction ratios.
            v2.normalize();
            v2.scale(v2l);
            aPoints = new Point3d[2];
            aPoints[0] = new Point3d(v1x, v1y, 0.0D);
            aPoints[1] = new Point3d(v1x + v2.x, v1y + v2.y, 0.0D);
        } else
        {
            throw new NotSupportedException("IfcCurve-Type not supported: " + curve.getClassName());
        }
        return aPoints;
    }

    /**
     * If flag is true the stored order is kept; if false it is reversed. Points with two
     * coordinates get z = 0.
     */
    private Point3d[] polylinePoints(final IfcPolyline polyline, final boolean flag) 
    { 
        LIST<? extends IfcCartesianPoint> points = polyline.getPoints();
        Point3d aPoints[] = new Point3d[points.size()];
        for(int i = 0; i < points.size(); i++)
        {
            // Reading from index j while writing to index i reverses the list in a single pass.
            int j;
            if(flag)
                j = i;
            else
                j = (points.size() - i) - 1;
            IfcCartesianPoint point = points.get(j);
            double wx = unitConverter.getLengthInMeter(point.getCoordinates().get(0).getValue());
            double wy = unitConverter.getLengthInMeter(point.getCoordinates().get(1).getValue());
            double wz = 0.0D;
            if(point.getCoordinates().size() == 3)
                wz = unitConverter.getLengthInMeter(point.getCoordinates().get(2).getValue());
            aPoints[i] = new Point3d(wx, wy, wz);
        }

        return aPoints;
    }

    private Point3d[] trimmedCurvePoints(final IfcTrimmedCurve trimmedcurve, final boolean flag) throws NotSupportedException
    { 
        IfcCurve basisCurve = trimmedcurve.getBasisCurve();
        SET<? extends IfcTrimmingSelect> set = trimmedcurve.getTrim1();
        SET<? extends IfcTrimmingSelect> set1 = trimmedcurve.getTrim2();
        // SenseAgreement becomes the direction of travel along the basis curve. flag only sets the
        // output order.
        boolean flag1 = trimmedcurve.getSenseAgreement().value;
        return trimmedParameterPoints(basisCurve, set, set1, flag, flag1);
    }

    /**
     * Each trim set may hold a parameter, a point, or both, and the last entry of each kind wins.
     * flag1 true travels with increasing angle on conics. Basis curves that are neither conics nor
     * lines ignore the trims and return the whole curve.
     */
    private Point3d[] trimmedParameterPoints(final IfcCurve basisCurve, final SET<? extends IfcTrimmingSelect> trim1, final SET<? extends IfcTrimmingSelect> trim2, final boolean flag, final boolean flag1) throws NotSupportedException
    { 
        Double double1 = null;
        Double double2 = null;
        Point3d aPoint3d1 = null;
        Point3d aPoint3d2 = null;
        double x;
        double y;
        for (Object oj : trim1)
        {
            if((oj instanceof IfcParameterValue))
            {
                double1 = ((IfcParameterValue)oj).getValue();
                continue;
            }
            if((oj instanceof DOUBLE))
            {
                double1 = ((DOUBLE)oj).value;
                continue;
            }
            if((oj instanceof IfcCartesianPoint))
            {
                x = unitConverter.getLengthInMeter(((IfcLengthMeasure)((IfcCartesianPoint)oj).getCoordinates().get(0)).getValue());
                y = unitConverter.getLengthInMeter(((IfcLengthMeasure)((IfcCartesianPoint)oj).getCoordinates().get(1)).getValue());
                aPoint3d1 = new Point3d(x, y, 0.0D);
                continue;
            }
            if(oj != null)
                throw new IllegalArgumentException("IfcTrimmedCurve: Trimming Parameter must either be an IfcParameterValue or an IfcCartesianPoint! Illegal Type: " + oj.getClass().getName());
            // A null entry sets the parameter to 0 here; in trim2 it sets it to 1.
            double1 = Double.valueOf(0.0D);
        }

        for (Object oj : trim2)
        {
            if((oj instanceof IfcParameterValue))
            {
                double2 = ((IfcParameterValue)oj).getValue();
                continue;
            }
            if((oj instanceof DOUBLE))
            {
                double2 = ((DOUBLE)oj).value;
                continue;
            }
            if((oj instanceof IfcCartesianPoint))
            {
                x = unitConverter.getLengthInMeter(((IfcLengthMeasure)((IfcCartesianPoint)oj).getCoordinates().get(0)).getValue());
                y = unitConverter.getLengthInMeter(((IfcLengthMeasure)((IfcCartesianPoint)oj).getCoordinates().get(1)).getValue());
                aPoint3d2 = new Point3d(x, y, 0.0D);
                continue;
            }
            if(oj != null)
                throw new IllegalArgumentException("IfcTrimmedCurve: Trimming Parameter must either be an IfcParameterValue or an IfcCartesianPoint! Illegal Type: " + oj.getClass().getName());
            double2 = Double.valueOf(1.0D);
        }

        if((basisCurve instanceof IfcConic))
        {
            Double double3;
            Double double4;
            // Conics need angles. If either parameter is missing, both points must be present, and
            // they are turned into angles around the conic's placement.
            if(double1 == null || double2 == null)
            {
                if(aPoint3d1 == null || aPoint3d2 == null)
                    throw new IllegalArgumentException("IfcTrimmedCurve: The trimming points have to be identified by parametric value, geometric value or both at a basis curve of type IfcConic!");
                IfcConic ifcconic = (IfcConic)basisCurve;
                // This is the conic centre in the same frame as the trim points.
                Point3d point3d = new Point3d();
                Transform3D transform3d = IfcUtilities.convertToTransform3D(ifcconic.getPosition(), unitConverter);
                transform3d.transform(point3d);
                Vector3d vector3d = new Vector3d(1.0D, 0.0D, 0.0D);
                Vector3d vector3d1 = new Vector3d(aPoint3d1);
                Vector3d vector3d2 = new Vector3d(aPoint3d2);
                transform3d.transform(vector3d);
                vector3d.normalize();
                vector3d1.sub(point3d);
                vector3d2.sub(point3d);
                vector3d1.normalize();
                vector3d2.normalize();
                // acos only yields 0..π, so the sign is restored below from the side of the local
                // x-axis the point lies on. A point straight below the centre gives π/2 with local
                // y < 0, which becomes −π/2.
                double3 = Double.valueOf(Math.acos(vector3d.dot(vector3d1)));
                double4 = Double.valueOf(Math.acos(vector3d.dot(vector3d2)));
                // The inverse maps the direction vectors into the conic's local frame. It must
                // come after the angles are taken in the outer frame.
                transform3d.invert();
                transform3d.transform(vector3d1);
                transform3d.transform(vector3d2);
                if(vector3d1.y < 0.0D)
                    double3 = Double.valueOf(-double3.doubleValue());
                if(vector3d2.y < 0.0D)
                    double4 = Double.valueOf(-double4.doubleValue());
            } else
            {
                // Conic parameters are plane angles in the file's unit, converted to radians.
                double3 = unitConverter.getAngleInRadian(double1);
                double4 = unitConverter.getAngleInRadian(double2);
            }
            double d5 = double3.doubleValue();
            double d6 = double4.doubleValue();
            Point3d aPoints[];
            if(basisCurve instanceof IfcCircle)
                aPoints = circlePoints((IfcCircle)basisCurve, d5, d6, flag, flag1);
            else
                aPoints = ellipsePoints((IfcEllipse)basisCurve, d5, d6, flag, flag1);
            return aPoints;
        }
        if((basisCurve instanceof IfcLine))
        {
            Point3d aPoints[];
            // On lines, when both trim points are given they take precedence over the parameters.
            if(aPoint3d1 != null && aPoint3d2 != null)
            {
                aPoints = new Point3d[2];
                if(flag)
                {
                    aPoints[0] = aPoint3d1;
                    aPoints[1] = aPoint3d2;
                } else
                {
                    aPoints[0] = aPoint3d2;
                    aPoints[1] = aPoint3d1;
                }
            }
            else
            if(double1 != null && double2 != null)
            {
                // Parameter t maps to Pnt + t·Dir, with Dir at its Magnitude. Pnt (0,0), Dir (1,0)
                // with magnitude 2, and t = 0.5 give (1,0).
                double dv1x = unitConverter.getLengthInMeter(((IfcLine)basisCurve).getPnt().getCoordinates().get(0).getValue());
                double dv1y = unitConverter.getLengthInMeter(((IfcLine)basisCurve).getPnt().getCoordinates().get(1).getValue());
                double dv2x = ((IfcLine)basisCurve).getDir().getOrientation().getDirectionRatios().get(0).value;
                double dv2y = ((IfcLine)basisCurve).getDir().getOrientation().getDirectionRatios().get(1).value;
                double dv2l = unitConverter.getLengthInMeter(((IfcLine)basisCurve).getDir().getMagnitude().getValue());
                Vector3d dv2 = new Vector3d(dv2x, dv2y, 0.0D);
                dv2.normalize();
                dv2.scale(dv2l);
                Point3d p1 = new Point3d(dv1x, dv1y, 0.0D);
                Vector3d tmp = new Vector3d(dv2);
                tmp.scale(double1.doubleValue());
                p1.add(tmp);
                Point3d p2 = new Point3d(dv1x, dv1y, 0.0D);
                tmp = new Vector3d(dv2);
                tmp.scale(double2.doubleValue());
                p2.add(tmp);
                aPoints = new Point3d[2];
                if(flag)
                {
                    aPoints[0] = p1;
                    aPoints[1] = p2;
                } else
                {
                    aPoints[0] = p2;
                    aPoints[1] = p1;
                }
            } else
            {
                throw new IllegalArgumentException("IfcTrimmedCurve: The trimming points have to be identified by parametric value, geometric value or both at a basis curve of type IfcLine!");
            }
            return aPoints;
        } else
        {
            return buildPoints(basisCurve);
        }
    }

    /**
     * Angles are in radians, from start d to end d1. flag reverses the storage order, and flag1
     * true travels counterclockwise. The result is in the circle's placement.
     */
    private Point3d[] circlePoints(final IfcCircle ifccircle, double d, double d1, final boolean flag, final boolean flag1)
    {
        double dist = unitConverter.getLengthInMeter(ifccircle.getRadius().getValue());
        // Both angles are brought into [0, 2π]. Exactly 2π is kept, so a 0..2π request still gives
        // delta = 2π.
        for(; d < 0.0D; d += 6.2831853071795862D);
        for(; d > 6.2831853071795862D; d -= 6.2831853071795862D);
        for(; d1 < 0.0D; d1 += 6.2831853071795862D);
        for(; d1 > 6.2831853071795862D; d1 -= 6.2831853071795862D);
        // Delta is positive counterclockwise and negative clockwise. For d = 3π/2, d1 = π/2
        // counterclockwise: −π + 2π = π.
        double delta = d1 - d;
        if(d1 < d && flag1)
            delta += 6.2831853071795862D;
        if(d1 > d && !flag1)
            delta -= 6.2831853071795862D;
        // There is one more point than the segment count from IfcLoader.
        int count = IfcLoader.getSegmentCount(dist, delta) + 1;
        Point3d aPoints[] = new Point3d[count];
        double angle = d;
        double dalpha;
        // Only an exact 2π span on an open curve leaves the last point one step short of the first.
        if(delta == 6.2831853071795862D && !closed)
            dalpha = delta / count;
        else
            dalpha = delta / (count - 1);
        // angle advances with i, not j, so flag false stores the same points back to front.
        for(int i = 0; i < aPoints.length; i++)
        {
            int j;
            if(flag)
                j = i;
            else
                j = (aPoints.length - i) - 1;
            aPoints[j] = new Point3d(dist * Math.cos(angle), dist * Math.sin(angle), 0.0D);
            angle += dalpha;
        }

        // The points are built around the local origin and then transformed into place in the same
        // array.
        Transform3D transform3d = IfcUtilities.convertToTransform3D(ifccircle.getPosition(), unitConverter);
        Point3d apoint3d[] = aPoints;
        int i1 = 0;
        for(int k = apoint3d.length; i1 < k; i1++)
        {
            Point3d point3d = apoint3d[i1];
            transform3d.transform(point3d);
        }

        return aPoints;
    }

    /**
     * Works like circlePoints, with semiAxis1 along local x and semiAxis2 along local y, using the
     * parametric angle. The segment count follows the larger semi-axis.
     */
    private Point3d[] ellipsePoints(final IfcEllipse ifcellipse, double d, double d1, final boolean flag, final boolean flag1)
    {
        double semiAxis1 = unitConverter.getLengthInMeter(ifcellipse.getSemiAxis1().getValue());
        double semiAxis2 = unitConverter.getLengthInMeter(ifcellipse.getSemiAxis2().getValue());
        for(; d < 0.0D; d += 6.2831853071795862D);
        for(; d > 6.2831853071795862D; d -= 6.2831853071795862D);
        for(; d1 < 0.0D; d1 += 6.2831853071795862D);
        for(; d1 > 6.2831853071795862D; d1 -= 6.2831853071795862D);
        double delta = d1 - d;
        if(d1 < d && flag1)
            delta += 6.2831853071795862D;
        if(d1 > d && !flag1)
            delta -= 6.2831853071795862D;
        int count = IfcLoader.getSegmentCount(Math.max(semiAxis1, semiAxis2), delta) + 1;
        Point3d aPoints[] = new Point3d[count];
        double angle = d;
        double dalpha;
        if(delta == 6.2831853071795862D && !closed)
            dalpha = delta / count;
        else
            dalpha = delta / (count - 1);
        for(int i = 0; i < aPoints.length; i++)
        {
            int j;
            if(flag)
                j = i;
            else
                j = (aPoints.length - i) - 1;
            aPoints[j] = new Point3d(semiAxis1 * Math.cos(angle), semiAxis2 * Math.sin(angle), 0.0D);
            angle += dalpha;
        }

        Transform3D transform3d = IfcUtilities.convertToTransform3D(ifcellipse.getPosition(), unitConverter);
        Point3d apoint3d[] = aPoints;
        int i1 = 0;
        for(int k = apoint3d.length; i1 < k; i1++)
        {
            Point3d point3d = apoint3d[i1];
            transform3d.transform(point3d);
        }

        return aPoints;
    }
}
