/*
 * Converts a grid placement into a Java 3D transform. It intersects two grid axis curves in the XY
 * plane, moves that point by the placement's offset distances, and takes the X direction from a
 * reference intersection or from the first axis. convertToTransform3D stores the offsets and
 * senses of one virtual intersection in instance fields. intersectAxisCurves then picks a branch
 * by the pair of curve types, and every branch that yields a point ends in applyOffsets, which
 * reads those fields and the swapped flag and records lastDirection. createAxisMatrix must run
 * after that first intersection, because without a reference intersection it uses lastDirection.
 */
package com.welvorix.loader3d.ifc;

import com.welvorix.gm3d.util.UtilGeometry2D;
import com.welvorix.ifctoolbox.ifc.IfcAxis2Placement2D;
import com.welvorix.ifctoolbox.ifc.IfcAxis2Placement3D;
import com.welvorix.ifctoolbox.ifc.IfcCartesianPoint;
import com.welvorix.ifctoolbox.ifc.IfcCircle;
import com.welvorix.ifctoolbox.ifc.IfcCurve;
import com.welvorix.ifctoolbox.ifc.IfcGridAxis;
import com.welvorix.ifctoolbox.ifc.IfcGridPlacement;
import com.welvorix.ifctoolbox.ifc.IfcGridPlacementDirectionSelect;
import com.welvorix.ifctoolbox.ifc.IfcLine;
import com.welvorix.ifctoolbox.ifc.IfcParameterValue;
import com.welvorix.ifctoolbox.ifc.IfcPolyline;
import com.welvorix.ifctoolbox.ifc.IfcTrimmedCurve;
import com.welvorix.ifctoolbox.ifc.IfcTrimmingSelect;
import com.welvorix.ifctoolbox.ifc.IfcVirtualGridIntersection;
import javax.media.j3d.Transform3D;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;
import com.welvorix.loader3d.core.NotSupportedException;

public class VirtualGridIntersection {

    /**
     * Converts every length read from the model (coordinates, offsets, radii) to meters.
     */
    private IfcUnitConverter unitConverter;

    /**
     * Offset distances of the intersection being computed, in meters. They are set just before
     * each intersectAxisCurves call and read by applyOffsets at indices 0 and 1, so they must be
     * non-null by then.
     */
    private double[] offsets = null;
    /**
     * SameSense flags of the two axes, in the same order as offsets; false reverses the sign of
     * that axis's offset.
     */
    private boolean[] sameSenses = null;
    /**
     * True when intersectAxisCurves passed its curves to a helper in reversed order, so
     * applyOffsets receives the second axis direction first. Only intersectAxisCurves ever sets it
     * to true, so callers reset it before each intersection.
     */
    private boolean swapped;
    /**
     * Unit direction of the first axis at the last computed intersection, left by applyOffsets;
     * used as the X direction when no reference intersection is given.
     */
    private Vector2d lastDirection = null;

    public VirtualGridIntersection(IfcUnitConverter unitConverter) {
        this.unitConverter = unitConverter;
    }

    /**
     * Only the first two intersecting axes and offsets are read. A third offset, when present,
     * becomes the Z translation.
     */
    public Transform3D convertToTransform3D(IfcGridPlacement gp) throws NotSupportedException {
        IfcGridAxis xa = gp.getPlacementLocation().getIntersectingAxes().get(0);
        IfcGridAxis ya = gp.getPlacementLocation().getIntersectingAxes().get(1);

        // Offsets
        double offX = unitConverter.getLengthInMeter(gp.getPlacementLocation().getOffsetDistances().get(0).getValue());
        double offY = unitConverter.getLengthInMeter(gp.getPlacementLocation().getOffsetDistances().get(1).getValue());
        double offZ = 0;
        // Only a list of exactly three distances sets Z; any other count leaves Z at 0. Z never
        // takes part in the 2D intersection.
        if (gp.getPlacementLocation().getOffsetDistances().size() == 3) { // is 3D?
            offZ = unitConverter.getLengthInMeter(gp.getPlacementLocation().getOffsetDistances().get(2).getValue());
        }
        // These fields feed applyOffsets inside the next call; the Z offset is kept out because
        // the intersection is purely 2D.
        this.offsets = new double[] { offX, offY };
        this.sameSenses = new boolean[] { xa.getSameSense().getValue(), ya.getSameSense().getValue() };
        swapped = false;
        // p already includes both offsets, and lastDirection now holds the first axis direction
        // that createAxisMatrix may need.
        Point2d p = intersectAxisCurves(xa.getAxisCurve(), ya.getAxisCurve());
        Vector3d t = new Vector3d(p.x, p.y, offZ);

        // Placement Ref Direction
        Matrix3d m;
        // The schema variant decides the type of the reference direction; in the 2x3 branch it is
        // always a virtual intersection or null.
        if (gp instanceof IfcGridPlacement.Ifc2x3) {
            IfcVirtualGridIntersection refDir = ((IfcGridPlacement.Ifc2x3) gp).getPlacementRefDirection();
            m = createAxisMatrix(p, refDir);
        } else if (gp instanceof IfcGridPlacement.Ifc4) {
            IfcGridPlacementDirectionSelect.Ifc4 refDir = ((IfcGridPlacement.Ifc4) gp).getPlacementRefDirection();
            if (refDir == null || refDir instanceof IfcVirtualGridIntersection) {
                // As in the 2x3 schema, a null reference direction makes createAxisMatrix use
                // lastDirection from the intersection just computed.
                m = createAxisMatrix(p, (IfcVirtualGridIntersection) refDir);
            } else {
                // Any other Ifc4 reference direction kind is rejected, since only a second grid
                // point can give a direction here.
                throw new IllegalArgumentException("Not supported for virtual grid intersection: " + refDir.getClass().getName());
            }
        } else {
            throw new IllegalArgumentException("Scheme not supported: " + gp.getClass().getName());
        }

        // The rotation comes from m and the translation combines the offset intersection point
        // with offZ.
        Transform3D transform = new Transform3D();
        transform.set(m);
        transform.setTranslation(t);

        // Clearing the per-call state leaves nothing from this placement for a later call; swapped
        // is instead reset before each intersection.
        offsets = null;
        sameSenses = null;
        lastDirection = null;
        return transform;
    }

    /**
     * Builds the rotation part with column 0 = v and column 1 = the normal of v, both unit length.
     */
    private Matrix3d createAxisMatrix(Point2d p, IfcVirtualGridIntersection refDir) throws NotSupportedException {
        Vector2d v;
        Vector2d vn;
        Matrix3d m = new Matrix3d();
        m.setIdentity();
        // With a reference intersection, X points from p toward that second point. For example,
        // p=(1,1) and p2=(4,5) give v=(3,4), normalized to (0.6,0.8), with vn=(-0.8,0.6).
        if (refDir != null) {
            IfcGridAxis xa = refDir.getIntersectingAxes().get(0);
            IfcGridAxis ya = refDir.getIntersectingAxes().get(1);
            // Offsets
            double offX = unitConverter.getLengthInMeter(refDir.getOffsetDistances().get(0).getValue());
            double offY = unitConverter.getLengthInMeter(refDir.getOffsetDistances().get(1).getValue());
            // Overwrites the shared offset state with the reference intersection's values before
            // its axes are intersected. This also replaces lastDirection, which this branch does
            // not use.
            this.offsets = new double[] { offX, offY };
            this.sameSenses = new boolean[] { xa.getSameSense().getValue(), ya.getSameSense().getValue() };
            swapped = false;
            Point2d p2 = intersectAxisCurves(xa.getAxisCurve(), ya.getAxisCurve());
            v = new Vector2d();
            v.sub(p2, p);
            vn = perpendicular(v);
        } else {
            // Without a reference, X follows the first axis of the preceding intersection; v is
            // the same object as lastDirection and is normalized in place.
            v = lastDirection;
            vn = perpendicular(v);
        }
        // perpendicular already normalized vn; normalizing v keeps both columns at unit length, so
        // the matrix is a pure rotation about Z. If p and p2 coincide, v has zero length and gives
        // no direction.
        v.normalize();
        m.setM00(v.x);
        m.setM10(v.y);
        m.setM01(vn.x);
        m.setM11(vn.y);
        // All other entries stay as setIdentity left them, so Z maps to Z.
        m.setM22(1.0);
        return m;
    }

    /**
     * Computes z × v = (-v.y, v.x), a counter-clockwise quarter turn, then normalizes it; (2,0)
     * becomes (0,1).
     */
    private static Vector2d perpendicular(Vector2d v) {
        Vector3d v3 = new Vector3d(v.x, v.y, 0);
        Vector3d z = new Vector3d(0,0,1);
        Vector3d vn3 = new Vector3d();
        vn3.cross(z, v3);
        Vector2d vn = new Vector2d(vn3.x, vn3.y);
        vn.normalize();
        return vn;
    }

    /**
     * Moves p in place by offsets[0] along the left normal of the first axis and by offsets[1]
     * along the left normal of the second axis, each negated when its sense is false. Example:
     * first axis (1,0), second axis (0,1), offsets 2 and 3, both senses true: v1=(0,2), n1=(-3,0),
     * so p moves by (-3,2).
     */
    private void applyOffsets(Vector2d v0, Vector2d n0, Point2d p) {
        Vector2d v1, n1;
        boolean sense1, sense2;
        // When the caller passed the curves in reversed order, v0 and n0 belong to the second and
        // first axis. The directions are swapped back, while the senses keep the axis order, so
        // that offsets[0] still pairs with the first axis and its sense.
        if (swapped) {
            v1 = perpendicular(n0);
            n1 = perpendicular(v0);
            sense1 = sameSenses[0];
            sense2 = sameSenses[1];
            // lastDirection is always the first axis direction, which after a reversed call is n0.
            lastDirection = n0;
        } else {
            v1 = perpendicular(v0);
            n1 = perpendicular(n0);
            sense1 = sameSenses[0];
            sense2 = sameSenses[1];
            lastDirection = v0;
        }
        // The offset vectors are unit length from perpendicular, so the scale equals the offset
        // distance in meters.
        v1.scale(offsets[0]);
        // With a false sense, the same axis (1,0) and offset 2 would move p by (0,-2) instead.
        if (!sense1) {
            v1.scale(-1.0);
        }
        n1.scale(offsets[1]);
        if (!sense2) {
            n1.scale(-1.0);
        }
        p.add(v1);
        p.add(n1);
    }

    /**
     * Unit vector from p1 to p2; equal points give a zero-length difference with no direction.
     */
    private static Vector2d direction(Point2d p1, Point2d p2) {
        Vector2d v = new Vector2d();
        v.sub(p2, p1);
        v.normalize();
        return v;
    }

    /**
     * direction(p2, p1) points from the center p2 out to the point p1, and its perpendicular is
     * the counter-clockwise tangent. For a circle at the origin and p=(5,0), the radius is (1,0)
     * and the tangent (0,1). applyOffsets then uses perpendicular((0,1)) = (-1,0), so a positive
     * offset on a circular axis moves toward the center.
     */
    private Vector2d normalDirection(Point2d p1, Point2d p2) {
        return perpendicular(direction(p2, p1));
    }

    /**
     * Branches on the ordered pair of curve types; helpers that take a polyline or trimmed line
     * first are reused for reversed pairs with swapped set. Each branch that produces a point also
     * applies the offsets, so the result is the offset location, not the bare crossing.
     * Circle-Circle and any other unmatched pair leave p null and raise NotSupportedException.
     * Matched pairs of two circular axes raise IllegalArgumentException instead.
     */
    private Point2d intersectAxisCurves(IfcCurve curve1, IfcCurve curve2) throws NotSupportedException {
        Point2d p = null;
        if (curve1 instanceof IfcPolyline) {
            if (curve2 instanceof IfcPolyline) { // Polyline - Polyline
                IfcPolyline polyline1 = (IfcPolyline) curve1;
                IfcPolyline polyline2 = (IfcPolyline) curve2;
                validatePolyline(polyline1);
                validatePolyline(polyline2);
                Point2d[] p1 = getPolylinePoints(polyline1);
                Point2d[] p2 = getPolylinePoints(polyline2);
                p = intersectLines(p1[0], p1[1], p2[0], p2[1]);
                // Each polyline's direction runs from its first point to its second, which fixes
                // which side counts as a positive offset.
                applyOffsets(direction(p1[0], p1[1]), direction(p2[0], p2[1]), p);
            } else if (curve2 instanceof IfcTrimmedCurve) { // Polyline - Trimmed Curve
                p = intersectPolylineTrimmed((IfcPolyline) curve1, (IfcTrimmedCurve) curve2);
            } else if (curve2 instanceof IfcCircle) { // Polyline - Circle
                p = intersectPolylineCircle((IfcPolyline) curve1, (IfcCircle) curve2);
            }
        } else if (curve1 instanceof IfcTrimmedCurve) {
            if (curve2 instanceof IfcPolyline) { // Trimmed Curve - Polyline
                // The trimmed curve is the first axis but is passed second, so swapped tells
                // applyOffsets to exchange the directions back.
                swapped = true;
                p = intersectPolylineTrimmed((IfcPolyline) curve2, (IfcTrimmedCurve) curve1);
            } else if (curve2 instanceof IfcTrimmedCurve) { // Trimmed Curve - Trimmed Curve
                IfcTrimmedCurve trimmed1 = (IfcTrimmedCurve) curve1;
                IfcTrimmedCurve trimmed2 = (IfcTrimmedCurve) curve2;
                validateTrimmedCurve(trimmed1);
                validateTrimmedCurve(trimmed2);
                if (trimmed1.getBasisCurve() instanceof IfcLine) { // is line
                    Point2d[] p1 = getTrimPoints(trimmed1);
                    checkTrimPoints(p1);
                    if (trimmed2.getBasisCurve() instanceof IfcLine) { // Line - Line
                        Point2d[] p2 = getTrimPoints(trimmed2);
                        checkTrimPoints(p2);
                        p = intersectLines(p1[0], p1[1], p2[0], p2[1]);
                        applyOffsets(direction(p1[0], p1[1]), direction(p2[0], p2[1]), p);
                    } else { // Line - Arc
                        Point2d m = new Point2d();
                        // The cast holds because validateTrimmedCurve allows only IfcLine or
                        // IfcCircle, and the IfcLine case was excluded above.
                        double r = setCenterAndGetRadius((IfcCircle) trimmed2.getBasisCurve(), m);
                        Double[] a = getTrimAngles(trimmed2);
                        p = intersectLineArc(p1[0], p1[1], m, r, a[0], a[1]);
                        // normalDirection is evaluated with p before applyOffsets moves it, so the
                        // tangent is taken at the bare crossing point.
                        applyOffsets(direction(p1[0], p1[1]), normalDirection(p, m), p);
                    }
                } else { // is arc
                    Point2d m = new Point2d();
                    double r = setCenterAndGetRadius((IfcCircle) trimmed1.getBasisCurve(), m);
                    Double[] a = getTrimAngles(trimmed1);
                    if (trimmed2.getBasisCurve() instanceof IfcLine) { // Arc - Line
                        Point2d[] p2 = getTrimPoints(trimmed2);
                        checkTrimPoints(p2);
                        p = intersectLineArc(p2[0], p2[1], m, r, a[0], a[1]);
                        // The arc is the first axis and its tangent is passed first, so no swap is
                        // needed.
                        applyOffsets(normalDirection(p, m), direction(p2[0], p2[1]), p);
                    } else { // Arc - Arc
                        throw new IllegalArgumentException("Virtual Grid Intersection: Grid axes should be defined such as there are no two grid axes which intersect twice!");
                    }
                }
            } else if (curve2 instanceof IfcCircle) { // Trimmed Curve - Circle
                p = intersectTrimmedCircle((IfcTrimmedCurve) curve1, (IfcCircle) curve2);
            }
        } else if (curve1 instanceof IfcCircle) {
            if (curve2 instanceof IfcPolyline) { // Circle - Polyline
                swapped = true;
                p = intersectPolylineCircle((IfcPolyline) curve2, (IfcCircle) curve1);
            } else if (curve2 instanceof IfcTrimmedCurve) { // Circle - Trimmed Curve
                swapped = true;
                p = intersectTrimmedCircle((IfcTrimmedCurve) curve2, (IfcCircle) curve1);
            }
        }
        if (p == null) {
            throw new NotSupportedException("Virtual Grid Intersection: Not supported combination of axis"
                    + " curves (" + curve1.getClassName() + " with " + curve2.getClassName() + ")");
        }
        return p;
    }

    /**
     * Only two-point polylines are intersected, matching getPolylinePoints, which reads indices 0
     * and 1.
     */
    private static void validatePolyline(IfcPolyline polyline) throws NotSupportedException {
        if (polyline.getPoints().size() > 2) {
            throw new NotSupportedException("Virtual Grid Intersection: Intersection of polylines with more than 2 points not supported!");
        }
    }

    /**
     * Guarantees that the later casts of the basis curve to IfcCircle in the non-line branches
     * hold.
     */
    private static void validateTrimmedCurve(IfcTrimmedCurve trimmed) {
        if (trimmed.getBasisCurve() instanceof IfcLine || trimmed.getBasisCurve() instanceof IfcCircle) {
            // Supported
        } else {
            throw new IllegalArgumentException("Virtual Grid Intersection: Only IfcLine and IfcCircle are" + " allowed as basis curve of an IfcTrimmedCurve!");
        }
    }

    /**
     * A null entry means getTrimPoints found no IfcCartesianPoint in that trim list, for example a
     * line trimmed only by parameter values.
     */
    private static void checkTrimPoints(Point2d[] p) {
        if (p[0] == null || p[1] == null) {
            throw new IllegalArgumentException("IfcTrimmedCurve: The trimming points have to be identified by geometric value at a basis curve of type IfcLine!");
        }
    }

    /**
     * Each trim list may hold several selects; the last IfcCartesianPoint in each list wins and
     * parameter values are skipped, so an entry stays null when no point is present. Only X and Y
     * are read, in meters.
     */
    private Point2d[] getTrimPoints(IfcTrimmedCurve trimmed) {
        Point2d[] trimPoints = new Point2d[2];
        for (IfcTrimmingSelect point : trimmed.getTrim1()) {
            if (point instanceof IfcCartesianPoint) {
                double x = unitConverter.getLengthInMeter(((IfcCartesianPoint) point).getCoordinates().get(0).getValue());
                double y = unitConverter.getLengthInMeter(((IfcCartesianPoint) point).getCoordinates().get(1).getValue());
                trimPoints[0] = new Point2d(x, y);
            }
        }
        for (IfcTrimmingSelect point : trimmed.getTrim2()) {
            if (point instanceof IfcCartesianPoint) {
                double x = unitConverter.getLengthInMeter(((IfcCartesianPoint) point).getCoordinates().get(0).getValue());
                double y = unitConverter.getLengthInMeter(((IfcCartesianPoint) point).getCoordinates().get(1).getValue());
                trimPoints[1] = new Point2d(x, y);
            }
        }
        return trimPoints;
    }

    /**
     * Parameter values are taken as degrees and converted to radians, so 90 becomes π/2 (about
     * 1.5708).
     */
    private Double[] getTrimAngles(IfcTrimmedCurve trimmed) {
        Double[] angles = new Double[2];
        for (IfcTrimmingSelect point : trimmed.getTrim1()) {
            if (point instanceof IfcParameterValue) {
                angles[0] = ((IfcParameterValue) point).getValue() * Math.PI / 180;
            }
        }
        for (IfcTrimmingSelect point : trimmed.getTrim2()) {
            if (point instanceof IfcParameterValue) {
                angles[1] = ((IfcParameterValue) point).getValue() * Math.PI / 180;
            }
        }
        // If either angle is missing, both are recomputed from the Cartesian trim points,
        // replacing any parameter value already read.
        if (angles[0] == null || angles[1] == null) {
            Point2d[] trimPoints = getTrimPoints(trimmed);
            checkTrimPoints(trimPoints);
            // Calculate angles based on trim points
            IfcCircle circ = (IfcCircle) trimmed.getBasisCurve();
            // center is the placement origin and x is the placement's rotated X axis; transforming
            // a Vector3d applies no translation.
            Transform3D transform = IfcUtilities.convertToTransform3D(circ.getPosition(), unitConverter);
            Point3d center = new Point3d();
            transform.transform(center);
            Vector3d x = new Vector3d(1.0, 0.0, 0.0);
            Vector3d p1 = new Vector3d(trimPoints[0].x, trimPoints[0].y, 0.0);
            Vector3d p2 = new Vector3d(trimPoints[1].x, trimPoints[1].y, 0.0);
            transform.transform(x);
            x.normalize();
            p1.sub(center);
            p2.sub(center);
            p1.normalize();
            p2.normalize();
            // acos gives only 0 to π, so each radius direction is brought back into the circle's
            // local frame and a negative local y makes its angle negative. Example: unrotated
            // circle at the origin with trim point (0,-5): the dot product is 0, acos gives π/2,
            // local y is -1, so the angle becomes -π/2.
            angles[0] = Math.acos(x.dot(p1));
            angles[1] = Math.acos(x.dot(p2));
            transform.invert();
            transform.transform(p1);
            transform.transform(p2);
            if (p1.y < 0) {
                angles[0] = -angles[0];
            }
            if (p2.y < 0) {
                angles[1] = -angles[1];
            }
        }
        return angles;
    }

    /**
     * Returns the first two points in meters; any Z coordinate is ignored.
     */
    private Point2d[] getPolylinePoints(IfcPolyline polyline) {
        Point2d[] p = new Point2d[2];
        double x1 = unitConverter.getLengthInMeter(polyline.getPoints().get(0).getCoordinates().get(0).getValue());
        double y1 = unitConverter.getLengthInMeter(polyline.getPoints().get(0).getCoordinates().get(1).getValue());
        double x2 = unitConverter.getLengthInMeter(polyline.getPoints().get(1).getCoordinates().get(0).getValue());
        double y2 = unitConverter.getLengthInMeter(polyline.getPoints().get(1).getCoordinates().get(1).getValue());
        p[0] = new Point2d(x1, y1);
        p[1] = new Point2d(x2, y2);
        return p;
    }

    /**
     * Writes the circle center into m and returns the radius in meters. Only the X and Y of the
     * placement location are used, so the placement's axes and any Z do not affect the 2D
     * intersection.
     */
    private double setCenterAndGetRadius(IfcCircle circ, Point2d m) {
        double r = unitConverter.getLengthInMeter(circ.getRadius().getValue());
        if (circ.getPosition() instanceof IfcAxis2Placement2D) {
            IfcAxis2Placement2D pl2 = (IfcAxis2Placement2D) circ.getPosition();
            m.setX(unitConverter.getLengthInMeter(pl2.getLocation().getCoordinates().get(0).getValue()));
            m.setY(unitConverter.getLengthInMeter(pl2.getLocation().getCoordinates().get(1).getValue()));
        } else {
            IfcAxis2Placement3D pl3 = (IfcAxis2Placement3D) circ.getPosition();
            m.setX(unitConverter.getLengthInMeter(pl3.getLocation().getCoordinates().get(0).getValue()));
            m.setY(unitConverter.getLengthInMeter(pl3.getLocation().getCoordinates().get(1).getValue()));
        }
        return r;
    }

    /**
     * Shared by the Polyline-Trimmed pair and the reversed Trimmed-Polyline pair. The polyline's
     * direction is always passed to applyOffsets first, and swapped corrects this in the reversed
     * case.
     */
    private Point2d intersectPolylineTrimmed(IfcPolyline polyline, IfcTrimmedCurve trimmed) throws NotSupportedException {
        Point2d p;
        validatePolyline(polyline);
        validateTrimmedCurve(trimmed);
        Point2d[] p1 = getPolylinePoints(polyline);
        if (trimmed.getBasisCurve() instanceof IfcLine) { // is Line
            Point2d[] p2 = getTrimPoints(trimmed);
            checkTrimPoints(p2);
            p = intersectLines(p1[0], p1[1], p2[0], p2[1]);
            applyOffsets(direction(p1[0], p1[1]), direction(p2[0], p2[1]), p);
        } else {
            Point2d m = new Point2d();
            double r = setCenterAndGetRadius((IfcCircle) trimmed.getBasisCurve(), m);
            Double[] a = getTrimAngles(trimmed);
            p = intersectLineArc(p1[0], p1[1], m, r, a[0], a[1]);
            applyOffsets(direction(p1[0], p1[1]), normalDirection(p, m), p);
        }
        return p;
    }

    /**
     * The circle's counter-clockwise tangent at the crossing serves as its axis direction for the
     * offsets.
     */
    private Point2d intersectPolylineCircle(IfcPolyline polyline, IfcCircle circ) throws NotSupportedException {
        Point2d p;
        validatePolyline(polyline);
        Point2d[] p1 = getPolylinePoints(polyline);
        Point2d m = new Point2d();
        double r = setCenterAndGetRadius(circ, m);
        p = intersectLineCircle(p1[0], p1[1], m, r);
        applyOffsets(direction(p1[0], p1[1]), normalDirection(p, m), p);
        return p;
    }

    /**
     * A trimmed arc against a full circle is rejected as a double-intersecting pair before any
     * geometry is computed.
     */
    private Point2d intersectTrimmedCircle(IfcTrimmedCurve trimmed, IfcCircle circ) {
        Point2d p;
        validateTrimmedCurve(trimmed);
        if (trimmed.getBasisCurve() instanceof IfcLine) { // is line
            Point2d[] p2 = getTrimPoints(trimmed);
            checkTrimPoints(p2);
            Point2d m = new Point2d();
            double r = setCenterAndGetRadius(circ, m);
            p = intersectLineCircle(p2[0], p2[1], m, r);
            applyOffsets(direction(p2[0], p2[1]), normalDirection(p, m), p);
        } else { // is circle
            throw new IllegalArgumentException("Virtual Grid Intersection: Grid axes should be defined such as there are no two grid axes which intersect twice!");
        }
        return p;
    }

    /**
     * A null result from UtilGeometry2D.intersectSegments becomes an error, so callers never
     * receive a null point.
     */
    private static Point2d intersectLines(Point2d p11, Point2d p12, Point2d p21, Point2d p22) {
        Point2d p = UtilGeometry2D.intersectSegments(p11, p12, p21, p22);
        if (p == null) {
            throw new IllegalArgumentException("Virtual Grid Intersection: Axes don't intersect!");
        }
        return p;
    }

    /**
     * Zero results mean the axes miss and two would make the grid position ambiguous; both are
     * errors, and otherwise the first point is used.
     */
    private static Point2d intersectLineCircle(Point2d x1, Point2d x2, Point2d m, double r) {
        Point2d[] p = UtilGeometry2D.intersectSegmentAndCircle(x1, x2, m, r);
        if (p.length == 0) {
            throw new IllegalArgumentException("Virtual Grid Intersection: Axes don't intersect!");
        } else if (p.length == 2) {
            throw new IllegalArgumentException("Virtual Grid Intersection: Grid axes should be defined such as there are no two grid axes which intersect twice!");
        }
        return p[0];
    }

    /**
     * a1 and a2 are the arc's trim angles in radians from getTrimAngles; the same rule applies as
     * for the full circle, with zero or two results rejected.
     */
    private static Point2d intersectLineArc(Point2d l1, Point2d l2, Point2d m, double r, double a1, double a2) {
        Point2d[] p = UtilGeometry2D.intersectSegmentAndArc(l1, l2, m, r, a1, a2);
        if (p.length == 0) {
            throw new IllegalArgumentException("Virtual Grid Intersection: Axes don't intersect!");
        } else if (p.length == 2) {
            throw new IllegalArgumentException("Virtual Grid Intersection: Grid axes should be defined such as there are no two grid axes which intersect twice!");
        }
        return p[0];
    }

}
