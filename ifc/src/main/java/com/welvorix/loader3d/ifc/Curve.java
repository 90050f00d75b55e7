/*
 * Turns an IFC curve into a polyline of Point3d in metres, which callers read through getPolygon.
 * Each constructor first stores the unit converter and the closed flag, then builds the points.
 * buildPoints picks a generator by runtime type, and composite curves go through the polyline and
 * trimmed-segment helpers. Trimmed curves have their trims resolved into angles or points in
 * trimmedParameterPoints before circles and ellipses are sampled. Every generator reads
 * unitConverter, and the circle and ellipse samplers also read closed, so both fields must be set
 * before any point is built.
 */
package com.welvorix.loader3d.ifc;

import com.welvorix.ifctoolbox.ifc.IfcCartesianPoint;
import com.welvorix.ifctoolbox.ifc.IfcCircle;
import com.welvorix.ifctoolbox.ifc.IfcCompositeCurve;
import com.welvorix.ifctoolbox.ifc.IfcCompositeCurveSegment;
import com.welvorix.ifctoolbox.ifc.IfcConic;
import com.welvorix.ifctoolbox.ifc.IfcCurve;
import com.welvorix.ifctoolbox.ifc.IfcEllipse;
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
     * Sampled result, built once in the constructor; getPolygon returns this same array rather
     * than a copy.
     */
    private Point3d[] polygon;
    private IfcUnitConverter unitConverter; 
    /**
     * Only changes the spacing of a circle or ellipse that spans exactly 2π: when true the last
     * sample lands on the first, when false it stops one step short.
     */
    private boolean closed;

    public Curve(final IfcCurve curve, final IfcUnitConverter unitConverter) throws NotSupportedException
    {
        // Defaults to an open curve, so a full circle yields no repeated closing point.
        this(curve, unitConverter, false);
    }

    public Curve(final IfcCurve curve, final IfcUnitConverter unitConverter, final boolean closed) throws NotSupportedException
    {
        polygon = null;
        this.closed = closed;
        this.unitConverter = unitConverter;
        // Must run after closed and unitConverter are assigned, because the circle and ellipse
        // samplers read both fields.
        polygon = buildPoints(curve);
    }

    /**
     * Wraps each parameter in a one-entry set so the trimmed-curve path can be reused, with
     * storage order and travel direction both forward; a conic reads the parameters as angles
     * through the unit converter, a line as multiples of its scaled direction.
     */
    public Curve(final IfcCurve curve, final IfcParameterValue trim1, final IfcParameterValue trim2, final IfcUnitConverter unitConverter) throws NotSupportedException
    {
        polygon = null;
        closed = false;
        this.unitConverter = unitConverter;
        SET<IfcParameterValue> trim1Set = new SET<IfcParameterValue>();
        trim1Set.add(trim1);
        SET<IfcParameterValue> trim2Set = new SET<IfcParameterValue>();
        trim2Set.add(trim2);
        polygon = trimmedParameterPoints(curve, trim1Set, trim2Set, true, true);
    }

    public Point3d[] getPolygon()
    {
        return polygon;
    }

    /**
     * Chooses a generator by runtime type and returns points in forward order; any other type
     * raises NotSupportedException, and composite segments may only be polylines or trimmed
     * curves.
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
            // A full turn from 0 to 2π counterclockwise; whether the closing point repeats depends
            // on closed.
            aPoints = circlePoints(circle, 0.0D, 2 * Math.PI, true, true);
        } else
        if(curve instanceof IfcEllipse)
        {
            IfcEllipse ellipse = (IfcEllipse)curve;
            aPoints = ellipsePoints(ellipse, 0.0D, 2 * Math.PI, true, true);
        } else
        if(curve instanceof IfcCompositeCurve)
        {
            IfcCompositeCurve compositeCurve = (IfcCompositeCurve)curve;
            ArrayList<Point3d> segmentPoints = new ArrayList<Point3d>();
            LIST<? extends IfcCompositeCurveSegment> segments = compositeCurve.getSegments();
            // Segments are appended in list order with nothing merged at the joins, so a point
            // shared by two segments appears twice.
            for(int i = 0; i < segments.size(); i++)
            {
                // A false SameSense reverses a polyline's points or the output order of a trimmed
                // segment.
                boolean sameSense = segments.get(i).getSameSense().value;
                IfcCurve parentCurve = segments.get(i).getParentCurve();
                if(parentCurve instanceof IfcPolyline)
                {
                    for(Point3d point : polylinePoints((IfcPolyline)parentCurve, sameSense))
			        {
				        segmentPoints.add(point);
			        }
                } else
                if(parentCurve instanceof IfcTrimmedCurve)
                {
                    for(Point3d point : trimmedCurvePoints((IfcTrimmedCurve)parentCurve, sameSense))
			        {
				        segmentPoints.add(point);
			        }
                } else
                {
                    throw new NotSupportedException("IfcCompositeCurve: ParentCurve Type not supported: " + parentCurve.getClassName());
                }
            }

            aPoints = segmentPoints.toArray(new Point3d[0]);
        } else
        if(curve instanceof IfcTrimmedCurve)
            aPoints = trimmedCurvePoints((IfcTrimmedCurve)curve, true);
        else
        if(curve instanceof IfcLine)
        {
            IfcLine line = (IfcLine)curve;
            // The line becomes one segment from Pnt to Pnt plus the direction scaled to Magnitude,
            // in the xy plane. With a converter factor of 1, Pnt (1, 2), ratios (3, 4) and
            // magnitude 10: (3, 4) normalises to (0.6, 0.8), scales to (6, 8), giving (1, 2) and
            // (7, 10).
            double startX = unitConverter.getLengthInMeter(line.getPnt().getCoordinates().get(0).getValue());
            double startY = unitConverter.getLengthInMeter(line.getPnt().getCoordinates().get(1).getValue());
            double directionX = line.getDir().getOrientation().getDirectionRatios().get(0).value;
            double directionY = line.getDir().getOrientation().getDirectionRatios().get(1).value;
            double magnitude = unitConverter.getLengthInMeter(line.getDir().getMagnitude().getValue());
            Vector3d direction = new Vector3d(directionX, directionY, 0.0D);
            direction.normalize();
            direction.scale(magnitude);
            aPoints = new Point3d[2];
            aPoints[0] = new Point3d(startX, startY, 0.0D);
            aPoints[1] = new Point3d(startX + direction.x, startY + direction.y, 0.0D);
        } else
        {
            throw new NotSupportedException("IfcCurve-Type not supported: " + curve.getClassName());
        }
        return aPoints;
    }

    /**
     * If sameSense is true the stored order is kept; if false it is reversed. Points with two
     * coordinates get z = 0.
     */
    private Point3d[] polylinePoints(final IfcPolyline polyline, final boolean sameSense) 
    { 
        LIST<? extends IfcCartesianPoint> points = polyline.getPoints();
        Point3d aPoints[] = new Point3d[points.size()];
        for(int i = 0; i < points.size(); i++)
        {
            // With four points and sameSense false, i = 0 reads index 3 and i = 3 reads index 0.
            int j;
            if(sameSense)
                j = i;
            else
                j = (points.size() - i) - 1;
            IfcCartesianPoint point = points.get(j);
            // Only the first two coordinates are required; a third, when present, becomes z.
            double wx = unitConverter.getLengthInMeter(point.getCoordinates().get(0).getValue());
            double wy = unitConverter.getLengthInMeter(point.getCoordinates().get(1).getValue());
            double wz = 0.0D;
            if(point.getCoordinates().size() == 3)
                wz = unitConverter.getLengthInMeter(point.getCoordinates().get(2).getValue());
            aPoints[i] = new Point3d(wx, wy, wz);
        }

        return aPoints;
    }

    private Point3d[] trimmedCurvePoints(final IfcTrimmedCurve trimmedCurve, final boolean sameSense) throws NotSupportedException
    { 
        IfcCurve basisCurve = trimmedCurve.getBasisCurve();
        SET<? extends IfcTrimmingSelect> trim1 = trimmedCurve.getTrim1();
        SET<? extends IfcTrimmingSelect> trim2 = trimmedCurve.getTrim2();
        // SenseAgreement becomes the direction of travel along the basis curve. sameSense only sets
        // the output order.
        boolean senseAgreement = trimmedCurve.getSenseAgreement().value;
        return trimmedParameterPoints(basisCurve, trim1, trim2, sameSense, senseAgreement);
    }

    /**
     * Each trim set may hold a parameter, a point, or both, and the last entry of each kind wins.
     * senseAgreement true travels with increasing angle on conics. Basis curves that are neither conics nor
     * lines ignore the trims and return the whole curve.
     */
    private Point3d[] trimmedParameterPoints(final IfcCurve basisCurve, final SET<? extends IfcTrimmingSelect> trim1, final SET<? extends IfcTrimmingSelect> trim2, final boolean sameSense, final boolean senseAgreement) throws NotSupportedException
    { 
        Double parameter1 = null;
        Double parameter2 = null;
        Point3d point1 = null;
        Point3d point2 = null;
        double x;
        double y;
        for (Object trim : trim1)
        {
            if(trim instanceof IfcParameterValue)
            {
                parameter1 = ((IfcParameterValue)trim).getValue();
                continue;
            }
            if(trim instanceof DOUBLE)
            {
                parameter1 = ((DOUBLE)trim).value;
                continue;
            }
            if(trim instanceof IfcCartesianPoint)
            {
                // A trim point keeps only x and y; its z is set to 0.
                x = unitConverter.getLengthInMeter(((IfcCartesianPoint)trim).getCoordinates().get(0).getValue());
                y = unitConverter.getLengthInMeter(((IfcCartesianPoint)trim).getCoordinates().get(1).getValue());
                point1 = new Point3d(x, y, 0.0D);
                continue;
            }
            if(trim != null)
                throw new IllegalArgumentException("IfcTrimmedCurve: Trimming Parameter must either be an IfcParameterValue or an IfcCartesianPoint! Illegal Type: " + trim.getClass().getName());
            // A null entry sets the first parameter to 0.
            parameter1 = Double.valueOf(0.0D);
        }

        for (Object trim : trim2)
        {
            if(trim instanceof IfcParameterValue)
            {
                parameter2 = ((IfcParameterValue)trim).getValue();
                continue;
            }
            if(trim instanceof DOUBLE)
            {
                parameter2 = ((DOUBLE)trim).value;
                continue;
            }
            if(trim instanceof IfcCartesianPoint)
            {
                x = unitConverter.getLengthInMeter(((IfcCartesianPoint)trim).getCoordinates().get(0).getValue());
                y = unitConverter.getLengthInMeter(((IfcCartesianPoint)trim).getCoordinates().get(1).getValue());
                point2 = new Point3d(x, y, 0.0D);
                continue;
            }
            if(trim != null)
                throw new IllegalArgumentException("IfcTrimmedCurve: Trimming Parameter must either be an IfcParameterValue or an IfcCartesianPoint! Illegal Type: " + trim.getClass().getName());
            // A null entry sets the second parameter to 1.
            parameter2 = Double.valueOf(1.0D);
        }

        if(basisCurve instanceof IfcConic)
        {
            Double angle1;
            Double angle2;
            // Parameters take priority: the trim points are used only when either parameter is
            // missing, and then both points must exist.
            if(parameter1 == null || parameter2 == null)
            {
                if(point1 == null || point2 == null)
                    throw new IllegalArgumentException("IfcTrimmedCurve: The trimming points have to be identified by parametric value, geometric value or both at a basis curve of type IfcConic!");
                IfcConic conic = (IfcConic)basisCurve;
                // The placement maps the local origin to the conic's centre and the unit x axis to
                // the direction of angle 0 used by the samplers.
                Point3d center = new Point3d();
                Transform3D trans = IfcUtilities.convertToTransform3D(conic.getPosition(), unitConverter);
                trans.transform(center);
                Vector3d xAxis = new Vector3d(1.0D, 0.0D, 0.0D);
                Vector3d direction1 = new Vector3d(point1);
                Vector3d direction2 = new Vector3d(point2);
                trans.transform(xAxis);
                xAxis.normalize();
                direction1.sub(center);
                direction2.sub(center);
                direction1.normalize();
                direction2.normalize();
                // acos only yields 0 to π, so the side of the x axis is decided next.
                angle1 = Double.valueOf(Math.acos(xAxis.dot(direction1)));
                angle2 = Double.valueOf(Math.acos(xAxis.dot(direction2)));
                // Inverting the placement carries the directions back into the conic's local
                // frame, where a negative y means clockwise of the x axis; as vectors they ignore
                // the translation. A point straight below the centre gives acos(0) = π/2 and local
                // y = −1, so the angle becomes −π/2, which the sampler shifts to 3π/2.
                trans.invert();
                trans.transform(direction1);
                trans.transform(direction2);
                if(direction1.y < 0.0D)
                    angle1 = Double.valueOf(-angle1.doubleValue());
                if(direction2.y < 0.0D)
                    angle2 = Double.valueOf(-angle2.doubleValue());
            } else
            {
                // Both parameters present: they are taken as angles and converted to radians.
                angle1 = unitConverter.getAngleInRadian(parameter1);
                angle2 = unitConverter.getAngleInRadian(parameter2);
            }
            Point3d aPoints[];
            if(basisCurve instanceof IfcCircle)
                aPoints = circlePoints((IfcCircle)basisCurve, angle1, angle2, sameSense, senseAgreement);
            else
                aPoints = ellipsePoints((IfcEllipse)basisCurve, angle1, angle2, sameSense, senseAgreement);
            return aPoints;
        }
        if(basisCurve instanceof IfcLine)
        {
            Point3d aPoints[];
            // For a line, complete trim points win over complete parameters; sameSense only swaps
            // the two output points.
            if(point1 != null && point2 != null)
            {
                aPoints = new Point3d[2];
                if(sameSense)
                {
                    aPoints[0] = point1;
                    aPoints[1] = point2;
                } else
                {
                    aPoints[0] = point2;
                    aPoints[1] = point1;
                }
            }
            else
            if(parameter1 != null && parameter2 != null)
            {
                double startX = unitConverter.getLengthInMeter(((IfcLine)basisCurve).getPnt().getCoordinates().get(0).getValue());
                double startY = unitConverter.getLengthInMeter(((IfcLine)basisCurve).getPnt().getCoordinates().get(1).getValue());
                double directionX = ((IfcLine)basisCurve).getDir().getOrientation().getDirectionRatios().get(0).value;
                double directionY = ((IfcLine)basisCurve).getDir().getOrientation().getDirectionRatios().get(1).value;
                double magnitude = unitConverter.getLengthInMeter(((IfcLine)basisCurve).getDir().getMagnitude().getValue());
                Vector3d direction = new Vector3d(directionX, directionY, 0.0D);
                direction.normalize();
                direction.scale(magnitude);
                // Each end is Pnt plus the parameter times the scaled direction; with direction
                // (6, 8) from Pnt (1, 2), parameters 0 and 0.5 give (1, 2) and (4, 6).
                Point3d p1 = new Point3d(startX, startY, 0.0D);
                Vector3d offset = new Vector3d(direction);
                offset.scale(parameter1.doubleValue());
                p1.add(offset);
                Point3d p2 = new Point3d(startX, startY, 0.0D);
                offset = new Vector3d(direction);
                offset.scale(parameter2.doubleValue());
                p2.add(offset);
                aPoints = new Point3d[2];
                if(sameSense)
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
            // Any other basis curve is sampled whole in forward order, ignoring the trims,
            // sameSense and senseAgreement.
            return buildPoints(basisCurve);
        }
    }

    /**
     * Angles are in radians, from start to end. sameSense false reverses the storage order, and
     * senseAgreement true travels counterclockwise. The result is in the circle's placement.
     */
    private Point3d[] circlePoints(final IfcCircle circle, double start, double end, final boolean sameSense, final boolean senseAgreement)
    {
        // Sampling happens in the circle's local xy plane; the placement is applied afterwards.
        double radius = unitConverter.getLengthInMeter(circle.getRadius().getValue());
        // These loops bring both angles into [0, 2π], so −π/2 becomes 3π/2; an end of exactly 2π
        // is kept, which lets a full turn from 0 keep delta = 2π.
        for(; start < 0.0D; start += 2 * Math.PI);
        for(; start > 2 * Math.PI; start -= 2 * Math.PI);
        for(; end < 0.0D; end += 2 * Math.PI);
        for(; end > 2 * Math.PI; end -= 2 * Math.PI);
        // Delta is positive counterclockwise and negative clockwise. For start = 3π/2, end = π/2
        // counterclockwise: −π + 2π = π.
        double delta = end - start;
        if(end < start && senseAgreement)
            delta += 2 * Math.PI;
        // Clockwise example: start = π/2, end = 3π/2 with senseAgreement false gives π − 2π = −π.
        if(end > start && !senseAgreement)
            delta -= 2 * Math.PI;
        // getSegmentCount receives the signed delta, and one more point than segments is stored so
        // both ends are included.
        int count = IfcLoader.getSegmentCount(radius, delta) + 1;
        Point3d aPoints[] = new Point3d[count];
        double angle = start;
        // With 8 segments (9 points) on a full turn, an open curve steps 2π/9 and ends at 16π/9; a
        // closed one steps 2π/8 and ends at 2π, on the first point.
        double dalpha;
        // Only an exact 2π span on an open curve leaves the last point one step short of the first.
        if(delta == 2 * Math.PI && !closed)
            dalpha = delta / count;
        else
            dalpha = delta / (count - 1);
        // angle advances with i, not j, so sameSense false stores the same points back to front.
        for(int i = 0; i < aPoints.length; i++)
        {
            int j;
            if(sameSense)
                j = i;
            else
                j = (aPoints.length - i) - 1;
            aPoints[j] = new Point3d(radius * Math.cos(angle), radius * Math.sin(angle), 0.0D);
            angle += dalpha;
        }

        // Every sample is mapped in place through the circle's placement, so the returned
        // coordinates are no longer local.
        Transform3D trans = IfcUtilities.convertToTransform3D(circle.getPosition(), unitConverter);
        for(Point3d point : aPoints)
        {
            trans.transform(point);
        }

        return aPoints;
    }

    /**
     * Samples an ellipse in the same way as circlePoints, with the same angle normalisation, sense
     * handling and spacing. In the local frame, x is scaled by SemiAxis1 and y by SemiAxis2. The
     * segment count is taken as for a circle whose radius is the larger semi-axis.
     */
    private Point3d[] ellipsePoints(final IfcEllipse ellipse, double start, double end, final boolean sameSense, final boolean senseAgreement)
    {
        double semiAxis1 = unitConverter.getLengthInMeter(ellipse.getSemiAxis1().getValue());
        double semiAxis2 = unitConverter.getLengthInMeter(ellipse.getSemiAxis2().getValue());
        for(; start < 0.0D; start += 2 * Math.PI);
        for(; start > 2 * Math.PI; start -= 2 * Math.PI);
        for(; end < 0.0D; end += 2 * Math.PI);
        for(; end > 2 * Math.PI; end -= 2 * Math.PI);
        double delta = end - start;
        if(end < start && senseAgreement)
            delta += 2 * Math.PI;
        if(end > start && !senseAgreement)
            delta -= 2 * Math.PI;
        int count = IfcLoader.getSegmentCount(Math.max(semiAxis1, semiAxis2), delta) + 1;
        Point3d aPoints[] = new Point3d[count];
        double angle = start;
        double dalpha;
        if(delta == 2 * Math.PI && !closed)
            dalpha = delta / count;
        else
            dalpha = delta / (count - 1);
        for(int i = 0; i < aPoints.length; i++)
        {
            int j;
            if(sameSense)
                j = i;
            else
                j = (aPoints.length - i) - 1;
            aPoints[j] = new Point3d(semiAxis1 * Math.cos(angle), semiAxis2 * Math.sin(angle), 0.0D);
            angle += dalpha;
        }

        Transform3D trans = IfcUtilities.convertToTransform3D(ellipse.getPosition(), unitConverter);
        for(Point3d point : aPoints)
        {
            trans.transform(point);
        }

        return aPoints;
    }
}
