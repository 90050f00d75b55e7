/*
 * Turns an IFC profile definition into a flat polygon held in three parallel lists: vertex
 * coordinates, a point count per strip, and a strip count per contour. The first strip of each
 * contour is its outer boundary and any further strips are its holes. The constructor stores the
 * unit converter and the point-keeping flag, then addProfile dispatches on the runtime type to the
 * arbitrary, composite, derived or parameterized branch. Those branches build point lists with
 * addArc, addEllipse, mirrorX and mirrorY and append them through addContour or addHole, while
 * addDerivedProfile copies a nested profile's lists directly. addHole must follow the addContour
 * call for its boundary because it extends the last contour; parameterized shapes are built around
 * the origin in meters and then moved by their placement.
 */
package com.welvorix.loader3d.ifc;

import com.welvorix.gm3d.bool6.BooleanModeller6;
import com.welvorix.gm3d.util.Utility3D;
import com.welvorix.ifctoolbox.ifc.IfcArbitraryClosedProfileDef;
import com.welvorix.ifctoolbox.ifc.IfcArbitraryOpenProfileDef;
import com.welvorix.ifctoolbox.ifc.IfcArbitraryProfileDefWithVoids;
import com.welvorix.ifctoolbox.ifc.IfcAsymmetricIShapeProfileDef;
import com.welvorix.ifctoolbox.ifc.IfcAxis2Placement;
import com.welvorix.ifctoolbox.ifc.IfcCShapeProfileDef;
import com.welvorix.ifctoolbox.ifc.IfcCartesianTransformationOperator;
import com.welvorix.ifctoolbox.ifc.IfcCenterLineProfileDef;
import com.welvorix.ifctoolbox.ifc.IfcCircleHollowProfileDef;
import com.welvorix.ifctoolbox.ifc.IfcCircleProfileDef;
import com.welvorix.ifctoolbox.ifc.IfcCompositeProfileDef;
import com.welvorix.ifctoolbox.ifc.IfcCraneRailAShapeProfileDef;
import com.welvorix.ifctoolbox.ifc.IfcCraneRailFShapeProfileDef;
import com.welvorix.ifctoolbox.ifc.IfcCurve;
import com.welvorix.ifctoolbox.ifc.IfcDerivedProfileDef;
import com.welvorix.ifctoolbox.ifc.IfcEllipseProfileDef;
import com.welvorix.ifctoolbox.ifc.IfcIShapeProfileDef;
import com.welvorix.ifctoolbox.ifc.IfcLShapeProfileDef;
import com.welvorix.ifctoolbox.ifc.IfcParameterizedProfileDef;
import com.welvorix.ifctoolbox.ifc.IfcProfileDef;
import com.welvorix.ifctoolbox.ifc.IfcRectangleHollowProfileDef;
import com.welvorix.ifctoolbox.ifc.IfcRectangleProfileDef;
import com.welvorix.ifctoolbox.ifc.IfcRoundedRectangleProfileDef;
import com.welvorix.ifctoolbox.ifc.IfcTShapeProfileDef;
import com.welvorix.ifctoolbox.ifc.IfcTrapeziumProfileDef;
import com.welvorix.ifctoolbox.ifc.IfcUShapeProfileDef;
import com.welvorix.ifctoolbox.ifc.IfcZShapeProfileDef;
import javax.media.j3d.Transform3D;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import com.welvorix.loader3d.core.NotSupportedException;
import com.welvorix.loader3d.core.UniqueCoordinateList;

import java.util.ArrayList;
import java.util.List;

/**
 * This class converts an Ifc profile definition to a polygon. A polygon has its own planar coordinate system. All points in the plane are assumed to be at
 * the same z-coordinate value 0.<br>
 * <br>
 * A polygon consists of a number of contours which in turn consist of multiple strips. Each strip is a set
 * of points. This representation is compatible with the data type <code>GeometryInfo</code> of the Java 3D classes.<br>
 * <br>
 * So an Ifc profile definition is specified by the array of vertices (points), the array of strip counts, and the array of contour counts.
 */
public class ProfileDef {
  //
  // Fields
  //

  /**
   * The number of strips of each contour.
   */
  private ArrayList<Integer> contourCounts = new ArrayList<Integer>();

  /**
   * The number of vertices of each strip.
   */
  private ArrayList<Integer> stripCounts = new ArrayList<Integer>();

  /**
   * The coordinates of all vertices.
   */
  private ArrayList<Point3d> vertices = new ArrayList<Point3d>();

  /**
   * Converts every length to meters and every angle to radians before it enters the geometry; it
   * is also handed to each Curve and to the nested ProfileDef of a derived profile.
   */
  private IfcUnitConverter unitConverter;

  /**
   * When false, addContour and addHole pass points through a UniqueCoordinateList with tolerance
   * and line-segment optimization; when true, the points are stored exactly as built.
   */
  private boolean keepAllPoints;

  /**
   * Constant true, so line-segment optimization runs whenever keepAllPoints is false; it has no
   * effect when all points are kept.
   */
  public static final boolean OPTIMIZE_LINE_SEGMENTS = true;

  //
  // Constructors
  //

  /**
   * Converts the specified Ifc profile definition.
   * @param profileDef the Ifc profile definition
   * @param unitConverter the unit converter
   * @throws NotSupportedException 
   */
  public ProfileDef(IfcProfileDef profileDef, IfcUnitConverter unitConverter) throws NotSupportedException {
    // Delegates with keepAllPoints set to false, so contours built through this constructor always
    // go through the tolerance-based point list.
    this(profileDef, unitConverter, false);
  }

  /**
   * Converts the specified Ifc profile definition.
   * @param profileDef the Ifc profile definition
   * @param unitConverter the unit converter
   * @param keepAllPoints if set to false the point count is optimized
   * @throws NotSupportedException 
   */
  public ProfileDef(IfcProfileDef profileDef, IfcUnitConverter unitConverter, boolean keepAllPoints) throws NotSupportedException {
    // Both fields must be set before addProfile runs, because every conversion step reads the unit
    // converter and addContour/addHole read keepAllPoints.
    this.unitConverter = unitConverter;
    this.keepAllPoints = keepAllPoints;
    addProfile(profileDef);
  }

  /**
   * Switches the orientation (face flipping).
   */
  public void switchOrientation() {
    // contourOffset counts the strips consumed by earlier contours, so it is the index in
    // stripCounts of the current contour's outer strip; vertexOffset is the matching index in the
    // vertex list. For contour counts [2, 1], the first contour uses strips 0 and 1 and the second
    // uses strip 2.
    int contourOffset = 0;
    int vertexOffset = 0;
    // getVertices returns a new array, so the strips are reoriented in this copy and only written
    // back to the list at the end.
    Point3d[] newVertices = getVertices();
    for (int contourCount : contourCounts) {
      int stripOffset = contourOffset;
      // The first strip of each contour is its outer boundary; its points are copied out, passed
      // to Utility3D.flipFace and copied back into the same range of the array.
      int stripCount = stripCounts.get(stripOffset++);
      Point3d[] points = new Point3d[stripCount];
      System.arraycopy(newVertices, vertexOffset, points, 0, points.length);
      Utility3D.flipFace(points);
      System.arraycopy(points, 0, newVertices, vertexOffset, points.length);
      vertexOffset += stripCount;
      // Runs once for each hole strip of the contour: a contour count of 3 means one outer strip
      // followed by two holes, each handled the same way as the outer strip.
      for (int i = contourOffset + 1; i < contourOffset + contourCount; i++) {
        stripCount = stripCounts.get(stripOffset++);
        Point3d[] holePoints = new Point3d[stripCount];
        System.arraycopy(newVertices, vertexOffset, holePoints, 0, holePoints.length);
        Utility3D.flipFace(holePoints);
        System.arraycopy(holePoints, 0, newVertices, vertexOffset, holePoints.length);
        vertexOffset += stripCount;
      }
      // Advances past all strips of this contour so the next iteration starts at its outer strip.
      contourOffset += contourCount;
    }
    // Writes back with set, so the list keeps its size and callers holding the list from
    // getVerticesList see the new order.
    for (int i = 0; i < newVertices.length; i++)
      vertices.set(i, newVertices[i]);
  }
  
  /**
   * Getter.
   * @return the contour count array
   */
  public int[] getContourCounts() {
    // Returns a fresh int array built from the list, so later changes to the profile do not show
    // up in it.
    return Utility3D.toArray(contourCounts);
  }

  /**
   * Getter.
   * @return the contour count list
   */
  public List<Integer> getContourCountsList() {
    // Returns the internal list itself; changes made through it alter this profile's layout
    // directly.
    return contourCounts;
  }

  /**
   * Getter.
   * @return the strip count array
   */
  public int[] getStripCounts() {
    // Returns a fresh int array; the strip counts are listed contour by contour, outer strip
    // first.
    return Utility3D.toArray(stripCounts);
  }

  /**
   * Getter.
   * @return the strip count list
   */
  public List<Integer> getStripCountsList() {
    // Returns the internal list itself, so edits by the caller must keep it consistent with the
    // contour counts and the vertex list.
    return stripCounts;
  }
  
  /**
   * Getter.
   * @return the vertex array
   */
  public Point3d[] getVertices() {
    // The array is new, but its elements are the same Point3d objects held in the list, so
    // mutating one changes the profile.
    return vertices.toArray(new Point3d[0]);
  }
  
  /**
   * Getter.
   * @return the vertex list
   */
  public List<Point3d> getVerticesList() {
    // Returns the internal list; addDerivedProfile of an enclosing profile and switchOrientation
    // both rely on writing to these same objects.
    return vertices;
  }

  /**
   * Converts and adds the specified profile definition.
   * @param profileDef
   * @throws NotSupportedException 
   */
  private void addProfile(IfcProfileDef profileDef) throws NotSupportedException {
    // Checks types from most to least specific; a profile matching none of the branches adds
    // nothing and raises no exception.
    if (profileDef instanceof IfcArbitraryClosedProfileDef) {
      IfcArbitraryClosedProfileDef arbitraryClosedProfileDef = (IfcArbitraryClosedProfileDef) profileDef;
      // add the outer contour
      addContour(new Curve(arbitraryClosedProfileDef.getOuterCurve(), unitConverter, false).getPolygon());
      // The voids subtype is checked inside the closed branch, after the outer contour has been
      // added, so every addHole call finds that contour as the last one.
      if (arbitraryClosedProfileDef instanceof IfcArbitraryProfileDefWithVoids) {
        IfcArbitraryProfileDefWithVoids arbitraryProfileDefWithVoids = (IfcArbitraryProfileDefWithVoids) arbitraryClosedProfileDef;
        // add the holes (inner curves)
        for (IfcCurve innerCurve : arbitraryProfileDefWithVoids.getInnerCurves())
          addHole(new Curve(innerCurve, unitConverter, false).getPolygon());
      }
    }
    else if (profileDef instanceof IfcArbitraryOpenProfileDef) {
      IfcArbitraryOpenProfileDef arbitraryOpenProfileDef = (IfcArbitraryOpenProfileDef) profileDef;
      // A center line profile turns an open curve into a closed band of the given thickness; any
      // other open profile is added as the curve's points alone.
      if (arbitraryOpenProfileDef instanceof IfcCenterLineProfileDef) {
        IfcCenterLineProfileDef centerLineProfileDef = (IfcCenterLineProfileDef) arbitraryOpenProfileDef;
        // Half the thickness is offset to each side of the center line, so the total band width
        // equals the thickness.
        double halfThickness = unitConverter.getLengthInMeter(centerLineProfileDef.getThickness().getValue()) / 2d;
        Curve curve = new Curve(centerLineProfileDef.getCurve(), unitConverter, false);
        // The curve's points form the center line; at least two are needed, because the first
        // direction is taken from points[1] minus points[0].
        Point3d[] points = curve.getPolygon();

        // compute the overall boundary of the center line with thickness
        Point3d[] centerLinePolygon = new Point3d[points.length << 1];
        // The outline has two points per center point: the left-side points fill indices 0 to n-1
        // in forward order and the right-side points fill indices n to 2n-1 in backward order, so
        // the array walks along one side and back along the other. With three center points, the
        // left points land at 0, 1, 2 and the right points at 5, 4, 3.
        Vector3d ab = new Vector3d();
        ab.sub(points[1], points[0]);
        ab.normalize();
        // The start cap uses the direction of the first segment alone, so the band ends square to
        // that segment.
        Point3d[] endPoints = computeEndCaps(points, 0, ab, halfThickness);
        centerLinePolygon[0] = endPoints[0];
        centerLinePolygon[centerLinePolygon.length - 1] = endPoints[1];
        // Interior points use the normalized sum of the incoming and outgoing unit directions,
        // which is the bisector of the corner, and the two offsets lie at halfThickness
        // perpendicular to that bisector.
        for (int i = 1; i < points.length - 1; i++) {
          Vector3d ab0 = new Vector3d();
          ab0.sub(points[i], points[i - 1]);
          Vector3d ab1 = new Vector3d();
          ab1.sub(points[i + 1], points[i]);
          ab0.normalize();
          ab1.normalize();
          // ab is reused as the bisector here; it is reset by sub for the end cap after the loop,
          // so its value between iterations does not matter.
          ab.add(ab0, ab1);
          ab.normalize();

          endPoints = computeEndCaps(points, i, ab, halfThickness);
          centerLinePolygon[i] = endPoints[0];
          centerLinePolygon[centerLinePolygon.length - i - 1] = endPoints[1];
        }
        // The end cap uses the direction of the last segment, mirroring the start cap.
        ab.sub(points[points.length - 1], points[points.length - 2]);
        ab.normalize();
        endPoints = computeEndCaps(points, points.length - 1, ab, halfThickness);
        // These two indices meet in the middle of the array, points.length - 1 and points.length,
        // which closes the walk from the left side over to the right side.
        centerLinePolygon[points.length - 1] = endPoints[0];
        centerLinePolygon[points.length] = endPoints[1];
        addContour(centerLinePolygon);
      }
      else
        // another open profile definition is converted to a curve
        addContour(new Curve(arbitraryOpenProfileDef.getCurve(), unitConverter, false).getPolygon());
    }
    else if (profileDef instanceof IfcCompositeProfileDef) {
      addCompositeProfile((IfcCompositeProfileDef) profileDef);
    }
    else if (profileDef instanceof IfcDerivedProfileDef) {
      addDerivedProfile((IfcDerivedProfileDef) profileDef);
    }
    else if (profileDef instanceof IfcParameterizedProfileDef) {
      addParameterizedProfile((IfcParameterizedProfileDef) profileDef);
    }
  }

  /**
   * Computes a line segment with given width around a center point.
   * @param points all points of the center line
   * @param index index of the center point
   * @param ab direction of the line segment
   * @param width of the line segment
   * @return two points marking the left and right boundary of the computed line segment
   */
  private static Point3d[] computeEndCaps(Point3d[] points, int index, Vector3d ab, double width) {
    // Builds a frame whose columns are x = z × ab, z and ab, placed at the center point, so local
    // point (±width, 0, 0) maps to center ± width·x. For ab = (1,0,0), x becomes (0,1,0), so
    // center (2,0) with width 0.1 gives (2,-0.1) and (2,0.1).
    Transform3D transform = new Transform3D();
    Vector3d x = new Vector3d();
    Vector3d z = new Vector3d(0d, 0d, 1d);
    // Because ab lies in the z = 0 plane, the cross product with z is an in-plane vector
    // perpendicular to ab; if ab has zero length, normalizing yields NaN coordinates.
    x.cross(z, ab);
    x.normalize();
    // Matrix3d takes its values row by row, so listing x.x, z.x, ab.x first puts x, z and ab into
    // the columns of the rotation.
    transform.set(new Matrix3d(x.x, z.x, ab.x, x.y, z.y, ab.y, x.z, z.z, ab.z));
    transform.setTranslation(new Vector3d(points[index]));

    // Callers pass half the thickness as width, so the two points are a full thickness apart.
    Point3d endPoint0 = new Point3d(-width, 0d, 0d);
    Point3d endPoint1 = new Point3d(width, 0d, 0d);
    transform.transform(endPoint0);
    transform.transform(endPoint1);

    return new Point3d[] {
        endPoint0,
        endPoint1
    };
  }

  /**
   * Converts and adds the specified composite profile definition.
   * @param compositeProfileDefinition
   * @throws NotSupportedException 
   */
  private void addCompositeProfile(IfcCompositeProfileDef compositeProfileDefinition) throws NotSupportedException {
    // Each sub-profile is appended after the previous ones through addProfile, and its holes
    // attach to its own outer contour because addHole always extends the last contour added.
    for (IfcProfileDef profileDef : compositeProfileDefinition.getProfiles())
      addProfile(profileDef);
  }

  /**
   * Converts and adds the specified derived profile definition.
   * @param derivedProfileDefinition
   * @throws NotSupportedException 
   */
  private void addDerivedProfile(IfcDerivedProfileDef derivedProfileDefinition) throws NotSupportedException {
    // The parent is converted on its own through the two-argument constructor, so its points are
    // merged by tolerance whatever this profile's keepAllPoints is.
    ProfileDef parentProfile = new ProfileDef(derivedProfileDefinition.getParentProfile(), unitConverter);
    IfcCartesianTransformationOperator operator = derivedProfileDefinition.getOperator();
    Transform3D t3d = IfcUtilities.convertToTransform3D(operator, unitConverter);
    // Transforms the parent's Point3d objects in place before they are appended, so the same
    // objects end up in this profile's vertex list.
    for (Point3d vertex : parentProfile.vertices) {
      t3d.transform(vertex);
    }
    // Appending all three lists together keeps the parent's contour, strip and vertex layout
    // aligned after this profile's existing entries.
    contourCounts.addAll(parentProfile.contourCounts);
    stripCounts.addAll(parentProfile.stripCounts);
    vertices.addAll(parentProfile.vertices);
  }

  /**
   * Converts and adds the specified parameterized profile definition.
   * @param parameterizedProfileDefinition
   */
  private void addParameterizedProfile(IfcParameterizedProfileDef parameterizedProfileDefinition) {
    // Remembers where this profile's points start, so only they receive the position transform at
    // the end; vertices from earlier sub-profiles of a composite are left as they are.
    int offset = vertices.size();
    if (parameterizedProfileDefinition instanceof IfcCShapeProfileDef) {
      // Builds the lower half of a C section open to the right, from the outer bottom-left corner
      // around to the inner bottom-left corner, then mirrorY appends the upper half. With width
      // 0.1, depth 0.2, girth 0.03, wall 0.005 and no fillet, the half is (-0.05,-0.1),
      // (0.05,-0.1), (0.05,-0.07), (0.045,-0.07), (0.045,-0.095), (-0.045,-0.095), giving 12
      // points in all.
      IfcCShapeProfileDef c = (IfcCShapeProfileDef) parameterizedProfileDefinition;
      double depth = unitConverter.getLengthInMeter(c.getDepth().getValue());
      double width = unitConverter.getLengthInMeter(c.getWidth().getValue());
      double girth = unitConverter.getLengthInMeter(c.getGirth().getValue());
      double wallThickness = unitConverter.getLengthInMeter(c.getWallThickness().getValue());

      // The fillet radius is read only for the Ifc2x3 and Ifc4 inner types; any other type keeps 0
      // and gets sharp corners.
      double internalFilletRadius = 0d;
      if (c instanceof IfcCShapeProfileDef.Ifc2x3) {
        IfcCShapeProfileDef.Ifc2x3 _c = (IfcCShapeProfileDef.Ifc2x3) c;
        if (_c.getInternalFilletRadius() != null)
          internalFilletRadius = unitConverter.getLengthInMeter(_c.getInternalFilletRadius().getValue());
      }
      else
        if (c instanceof IfcCShapeProfileDef.Ifc4) {
          IfcCShapeProfileDef.Ifc4 _c = (IfcCShapeProfileDef.Ifc4) c;
          if (_c.getInternalFilletRadius() != null)
            internalFilletRadius = unitConverter.getLengthInMeter(_c.getInternalFilletRadius().getValue());
      }
      ArrayList<Point3d> contourList = new ArrayList<Point3d>();
      // The outer arc uses the inner radius plus the wall thickness around the same center as the
      // inner arc, so the wall keeps its thickness through the bend; running from π over a quarter
      // turn, it covers the bottom-left corner.
      if (internalFilletRadius != 0d)
        addArc(contourList, internalFilletRadius + wallThickness, Math.PI, 0.5d * Math.PI, -width / 2d + wallThickness + internalFilletRadius, -depth / 2d + wallThickness + internalFilletRadius);
      else
        contourList.add(new Point3d(-width / 2d, -depth / 2d, 0d));
      if (internalFilletRadius != 0d)
        addArc(contourList, internalFilletRadius + wallThickness, 1.5d * Math.PI, 0.5d * Math.PI, width / 2d - wallThickness - internalFilletRadius, -depth / 2d + wallThickness + internalFilletRadius);
      else
        contourList.add(new Point3d(width / 2d, -depth / 2d, 0d));
      // The lip runs up girth from the bottom edge at the open side and back inward by one wall
      // thickness.
      contourList.add(new Point3d(width / 2d, -depth / 2d + girth, 0d));
      contourList.add(new Point3d(width / 2d - wallThickness, -depth / 2d + girth, 0d));
      // The inner arcs use a negative delta, so they are traced clockwise, matching the inner edge
      // running back in the opposite direction to the outer edge.
      if (internalFilletRadius != 0d)
        addArc(contourList, internalFilletRadius, 0d, -0.5d * Math.PI, width / 2d - wallThickness - internalFilletRadius, -depth / 2d + wallThickness + internalFilletRadius);
      else
        contourList.add(new Point3d(width / 2d - wallThickness, -depth / 2d + wallThickness, 0d));
      if (internalFilletRadius != 0d)
        addArc(contourList, internalFilletRadius, 1.5d * Math.PI, -0.5d * Math.PI, -width / 2d + wallThickness + internalFilletRadius, -depth / 2d + wallThickness + internalFilletRadius);
      else
        contourList.add(new Point3d(-width / 2d + wallThickness, -depth / 2d + wallThickness, 0d));
      // mirrorY appends the reflected points in reverse order, so the outline continues from the
      // inner bottom-left corner into its reflection at the top and ends at the outer top-left
      // corner.
      mirrorY(contourList);
      addContour(contourList);
    }
    else
      if (parameterizedProfileDefinition instanceof IfcCircleProfileDef) {
        // A circle is an ellipse with equal semi-axes; the hollow subtype then adds a concentric
        // hole to the same contour.
        IfcCircleProfileDef circleProfileDef = (IfcCircleProfileDef) parameterizedProfileDefinition;
        double radius = unitConverter.getLengthInMeter(circleProfileDef.getRadius().getValue());
        ArrayList<Point3d> contourList = new ArrayList<Point3d>();
        addEllipse(contourList, radius, radius);
        addContour(contourList);
        if (circleProfileDef instanceof IfcCircleHollowProfileDef) {
          IfcCircleHollowProfileDef circleHollowProfileDef = (IfcCircleHollowProfileDef) circleProfileDef;
          // The hole radius is the outer radius minus the wall thickness: radius 0.05 with wall
          // 0.005 gives a hole of radius 0.045.
          radius = unitConverter.getLengthInMeter(circleHollowProfileDef.getRadius().getValue());
          double wallThickness = unitConverter.getLengthInMeter(circleHollowProfileDef.getWallThickness().getValue());
          radius -= wallThickness;
          ArrayList<Point3d> hole = new ArrayList<Point3d>();
          addEllipse(hole, radius, radius);
          addHole(hole);
        }
      }
      else
        if (parameterizedProfileDefinition instanceof IfcCraneRailAShapeProfileDef) {
          // Builds the right half of the rail from the bottom outer corner up to the head's top
          // corner, then mirrorX appends the left half to close the outline.
          IfcCraneRailAShapeProfileDef craneRailAShapeProfileDef = (IfcCraneRailAShapeProfileDef) parameterizedProfileDefinition;
          double overallHeight = unitConverter.getLengthInMeter(craneRailAShapeProfileDef.getOverallHeight().getValue());
          double baseWidth2 = unitConverter.getLengthInMeter(craneRailAShapeProfileDef.getBaseWidth2().getValue());
          double baseWidth4 = unitConverter.getLengthInMeter(craneRailAShapeProfileDef.getBaseWidth4().getValue());
          double headWidth = unitConverter.getLengthInMeter(craneRailAShapeProfileDef.getHeadWidth().getValue());
          double webThickness = unitConverter.getLengthInMeter(craneRailAShapeProfileDef.getWebThickness().getValue());
          double baseDepth1 = unitConverter.getLengthInMeter(craneRailAShapeProfileDef.getBaseDepth1().getValue());
          double baseDepth2 = unitConverter.getLengthInMeter(craneRailAShapeProfileDef.getBaseDepth2().getValue());
          double baseDepth3 = unitConverter.getLengthInMeter(craneRailAShapeProfileDef.getBaseDepth3().getValue());
          double headDepth2 = unitConverter.getLengthInMeter(craneRailAShapeProfileDef.getHeadDepth2().getValue());
          double headDepth3 = unitConverter.getLengthInMeter(craneRailAShapeProfileDef.getHeadDepth3().getValue());
          double radius = 0d;
          if (craneRailAShapeProfileDef.getRadius() != null)
            radius = unitConverter.getLengthInMeter(craneRailAShapeProfileDef.getRadius().getValue());
          ArrayList<Point3d> contourList = new ArrayList<Point3d>();
          contourList.add(new Point3d(baseWidth2 / 2d, -overallHeight / 2d, 0d));
          // angle1 is the slope of the base flank, rise over half the width difference: baseDepth1
          // 0.02, baseDepth3 0.03, baseWidth2 0.2 and baseWidth4 0.1 give atan(0.01/0.05), about
          // 0.197 radians.
          double angle1 = Math.atan((baseDepth3 - baseDepth1) / ((baseWidth2 - baseWidth4) / 2d));
          // angle2 is the slope of the transition from the base into the web, with both rise and
          // run shortened by the radius.
          double angle2 = Math.atan(((baseDepth2 - baseDepth3) - radius) / (((baseWidth4 - webThickness) / 2d) - radius));
          if (radius != 0d)
            addArc(contourList, radius, 0d, 0.5d * Math.PI - angle1, baseWidth2 / 2d - radius, -overallHeight / 2d + baseDepth1 - radius);
          else
            contourList.add(new Point3d(baseWidth2 / 2d, -overallHeight / 2d + baseDepth1, 0d));
          contourList.add(new Point3d(baseWidth4 / 2d, -overallHeight / 2d + baseDepth3, 0d));
          if (radius != 0d)
            addArc(contourList, radius, 1.5d * Math.PI - angle2, -0.5d * Math.PI + angle2, webThickness / 2d + radius, -overallHeight / 2d + baseDepth2);
          else
            contourList.add(new Point3d(webThickness / 2d, -overallHeight / 2d + baseDepth2, 0d));
          // angle3 is the slope of the head underside from the web face out to the head edge.
          double angle3 = Math.atan((headDepth2 - headDepth3) / ((headWidth - webThickness) / 2d));
          if (radius != 0d)
            addArc(contourList, radius, Math.PI, -0.5d * Math.PI + angle3, webThickness / 2d + radius, overallHeight / 2d - headDepth2 - radius / 2d);
          else
            contourList.add(new Point3d(webThickness / 2d, overallHeight / 2d - headDepth2, 0d));
          if (radius != 0d)
            addArc(contourList, radius, 1.5d * Math.PI + angle3, 0.5d * Math.PI - angle3, headWidth / 2d - radius, overallHeight / 2d - headDepth3 + radius / 2d);
          else
            contourList.add(new Point3d(headWidth / 2d, overallHeight / 2d - headDepth3, 0d));
          if (radius != 0d)
            addArc(contourList, radius, 0d, 0.5d * Math.PI, headWidth / 2d - radius, overallHeight / 2d - radius);
          else
            contourList.add(new Point3d(headWidth / 2d, overallHeight / 2d, 0d));
          mirrorX(contourList);
          addContour(contourList);
        }
        else
          if (parameterizedProfileDefinition instanceof IfcCraneRailFShapeProfileDef) {
            // Same half-and-mirror scheme as the A-shape rail, but with straight edges throughout
            // and only the top outer head corner rounded.
            IfcCraneRailFShapeProfileDef craneRailFShapeProfileDef = (IfcCraneRailFShapeProfileDef) parameterizedProfileDefinition;
            double overallHeight = unitConverter.getLengthInMeter(craneRailFShapeProfileDef.getOverallHeight().getValue());
            double headWidth = unitConverter.getLengthInMeter(craneRailFShapeProfileDef.getHeadWidth().getValue());
            double webThickness = unitConverter.getLengthInMeter(craneRailFShapeProfileDef.getWebThickness().getValue());
            double baseDepth1 = unitConverter.getLengthInMeter(craneRailFShapeProfileDef.getBaseDepth1().getValue());
            double baseDepth2 = unitConverter.getLengthInMeter(craneRailFShapeProfileDef.getBaseDepth2().getValue());
            double headDepth2 = unitConverter.getLengthInMeter(craneRailFShapeProfileDef.getHeadDepth2().getValue());
            double headDepth3 = unitConverter.getLengthInMeter(craneRailFShapeProfileDef.getHeadDepth3().getValue());
            double radius = 0d;
            if (craneRailFShapeProfileDef.getRadius() != null)
              radius = unitConverter.getLengthInMeter(craneRailFShapeProfileDef.getRadius().getValue());
            ArrayList<Point3d> contourList = new ArrayList<Point3d>();
            contourList.add(new Point3d(headWidth / 2d, -overallHeight / 2d, 0d));
            contourList.add(new Point3d(headWidth / 2d, -overallHeight / 2d + baseDepth1, 0d));
            contourList.add(new Point3d(webThickness / 2d, -overallHeight / 2d + baseDepth2, 0d));
            contourList.add(new Point3d(webThickness / 2d, overallHeight / 2d - headDepth2, 0d));
            contourList.add(new Point3d(headWidth / 2d, overallHeight / 2d - headDepth3, 0d));
            if (radius != 0d)
              addArc(contourList, radius, 0d, 0.5d * Math.PI, headWidth / 2d - radius, overallHeight / 2d - radius);
            else
              contourList.add(new Point3d(headWidth / 2d, overallHeight / 2d, 0d));
            mirrorX(contourList);
            addContour(contourList);
          }
          else
            if (parameterizedProfileDefinition instanceof IfcEllipseProfileDef) {
              // semiAxis1 lies along the local x-axis and semiAxis2 along the local y-axis, as
              // addEllipse uses them.
              IfcEllipseProfileDef ellipseProfileDefinition = (IfcEllipseProfileDef) parameterizedProfileDefinition;
              double semiAxis1 = unitConverter.getLengthInMeter(ellipseProfileDefinition.getSemiAxis1().getValue());
              double semiAxis2 = unitConverter.getLengthInMeter(ellipseProfileDefinition.getSemiAxis2().getValue());
              ArrayList<Point3d> contourList = new ArrayList<Point3d>();
              addEllipse(contourList, semiAxis1, semiAxis2);
              addContour(contourList);
            }
            else
              if (parameterizedProfileDefinition instanceof IfcIShapeProfileDef) {
                IfcIShapeProfileDef i = (IfcIShapeProfileDef) parameterizedProfileDefinition;
                // The asymmetric subtype is handed to its own builder, since its top and bottom
                // flanges can differ.
                if (i instanceof IfcAsymmetricIShapeProfileDef)
                  addAsymmetricIShapeProfile((IfcAsymmetricIShapeProfileDef) i);
                else {
                  double overallDepth = unitConverter.getLengthInMeter(i.getOverallDepth().getValue());
                  double overallWidth = unitConverter.getLengthInMeter(i.getOverallWidth().getValue());
                  double webThickness = unitConverter.getLengthInMeter(i.getWebThickness().getValue());
                  double flangeThickness = unitConverter.getLengthInMeter(i.getFlangeThickness().getValue());

                  // The fillet radius is read only for the Ifc2x3 and Ifc4 inner types; otherwise
                  // it stays 0 and the web meets the flanges at a sharp corner.
                  double filletRadius = 0d;
                  if (i instanceof IfcIShapeProfileDef.Ifc2x3) {
                    IfcIShapeProfileDef.Ifc2x3 _i = (IfcIShapeProfileDef.Ifc2x3) i;
                    if (_i.getFilletRadius() != null)
                      filletRadius = unitConverter.getLengthInMeter(_i.getFilletRadius().getValue());
                    }
                  else
                    if (i instanceof IfcIShapeProfileDef.Ifc4) {
                      IfcIShapeProfileDef.Ifc4 _i = (IfcIShapeProfileDef.Ifc4) i;
                      if (_i.getFilletRadius() != null)
                        filletRadius = unitConverter.getLengthInMeter(_i.getFilletRadius().getValue());
                    }
                  ArrayList<Point3d> contourList = new ArrayList<Point3d>();
                  // The quarter runs from the bottom right flange tip up to the flange top and in
                  // to the web. With width 0.2, depth 0.3, web 0.01 and flange 0.015, it is
                  // (0.1,-0.15), (0.1,-0.135), (0.005,-0.135); mirrorY adds three points and
                  // mirrorX six more, 12 in total.
                  contourList.add(new Point3d(overallWidth / 2d, -overallDepth / 2d, 0d));
                  contourList.add(new Point3d(overallWidth / 2d, -overallDepth / 2d + flangeThickness, 0d));
                  // The fillet center sits one radius off both the web face and the flange top;
                  // going from 1.5π by -π/2, it starts on the flange and ends on the web.
                  if (filletRadius != 0d)
                    addArc(contourList, filletRadius, 1.5d * Math.PI, -0.5d * Math.PI, webThickness / 2d + filletRadius, -overallDepth / 2d + flangeThickness + filletRadius);
                  else
                    contourList.add(new Point3d(webThickness / 2d, -overallDepth / 2d + flangeThickness, 0d));
                  mirrorY(contourList);
                  mirrorX(contourList);
                  addContour(contourList);
                }
              }
              else
                if (parameterizedProfileDefinition instanceof IfcAsymmetricIShapeProfileDef) {
                  // This branch handles the asymmetric type only when it is not caught by the
                  // IfcIShapeProfileDef check above.
                  addAsymmetricIShapeProfile((IfcAsymmetricIShapeProfileDef) parameterizedProfileDefinition);
                }
                else
                  if (parameterizedProfileDefinition instanceof IfcLShapeProfileDef) {
                    IfcLShapeProfileDef l = (IfcLShapeProfileDef) parameterizedProfileDefinition;
                    double depth = unitConverter.getLengthInMeter(l.getDepth().getValue());
                    // When no width is given, both legs take the depth, which yields an equal-leg
                    // angle.
                    double width = depth;
                    if (l.getWidth() != null)
                      width = unitConverter.getLengthInMeter(l.getWidth().getValue());
                    double thickness = unitConverter.getLengthInMeter(l.getThickness().getValue());
                    double filletRadius = 0d;
                    double edgeRadius = 0d;
                    double legSlope = 0d;
                    if (l.getLegSlope() != null)
                      legSlope = unitConverter.getAngleInRadian(l.getLegSlope().getValue());
                    if (l instanceof IfcLShapeProfileDef.Ifc2x3) {
                      IfcLShapeProfileDef.Ifc2x3 _l = (IfcLShapeProfileDef.Ifc2x3) l;
                      if (_l.getFilletRadius() != null)
                        filletRadius = unitConverter.getLengthInMeter(_l.getFilletRadius().getValue());
                      if (_l.getEdgeRadius() != null)
                        edgeRadius = unitConverter.getLengthInMeter(_l.getEdgeRadius().getValue());
                    }
                    else
                      if (l instanceof IfcLShapeProfileDef.Ifc4) {
                        IfcLShapeProfileDef.Ifc4 _l = (IfcLShapeProfileDef.Ifc4) l;
                        if (_l.getFilletRadius() != null)
                          filletRadius = unitConverter.getLengthInMeter(_l.getFilletRadius().getValue());
                        if (_l.getEdgeRadius() != null)
                          edgeRadius = unitConverter.getLengthInMeter(_l.getEdgeRadius().getValue());
                      }
                    ArrayList<Point3d> contourList = new ArrayList<Point3d>();
                    // The outline runs from the outer corner at the bottom left along the bottom,
                    // up the horizontal leg's end, into the inner corner and up the vertical leg;
                    // it is not mirrored.
                    contourList.add(new Point3d(-width / 2d, -depth / 2d, 0d));
                    contourList.add(new Point3d(width / 2d, -depth / 2d, 0d));
                    if (edgeRadius != 0d)
                      addArc(contourList, edgeRadius, 0d, 0.5d * Math.PI - legSlope, width / 2d - edgeRadius, -depth / 2d + thickness - edgeRadius);
                    else
                      contourList.add(new Point3d(width / 2d, -depth / 2d + thickness, 0d));
                    double s = Math.sin(legSlope);
                    double c = Math.cos(legSlope);
                    // x and y shift the inner corner to account for the sloped leg faces; with
                    // legSlope 0, s is 0 and both are 0, so the corner lands at (-width/2 +
                    // thickness, -depth/2 + thickness). The divisor 2c² - 1 equals
                    // cos(2·legSlope), which is 0 at a slope of π/4.
                    double y = -s * ((c - s) * (filletRadius + edgeRadius + thickness) - c * width + s * depth) / (2d * c * c - 1d);
                    double x = -s * ((c - s) * (filletRadius + edgeRadius + thickness) - c * depth + s * width) / (2d * c * c - 1d);
                    // The fillet arc turns clockwise through a quarter turn widened by twice the
                    // slope, so it meets both sloped leg faces.
                    if (filletRadius != 0d)
                      addArc(contourList, filletRadius, 1.5d * Math.PI - legSlope, -0.5d * Math.PI + 2d * legSlope, -width / 2d + thickness + x + filletRadius, -depth / 2d + thickness + y + filletRadius);
                    else
                      contourList.add(new Point3d(-width / 2d + thickness + x, -depth / 2d + thickness + y, 0d));
                    if (edgeRadius != 0d)
                      addArc(contourList, edgeRadius, legSlope, 0.5d * Math.PI - legSlope, -width / 2d + thickness - edgeRadius, depth / 2d - edgeRadius);
                    else
                      contourList.add(new Point3d(-width / 2d + thickness, depth / 2d, 0d));
                    contourList.add(new Point3d(-width / 2d, depth / 2d, 0d));
                    addContour(contourList);
                  }
                  else
                    if (parameterizedProfileDefinition instanceof IfcRectangleProfileDef) {
                      IfcRectangleProfileDef rectangleProfileDef = (IfcRectangleProfileDef) parameterizedProfileDefinition;
                      if (rectangleProfileDef instanceof IfcRectangleHollowProfileDef) {
                        // Builds the outer boundary and the inner hole separately; the hole is
                        // added after the contour so it becomes a second strip of the same
                        // contour.
                        IfcRectangleHollowProfileDef rectangleHollowProfileDef = (IfcRectangleHollowProfileDef) rectangleProfileDef;
                        double xDim = unitConverter.getLengthInMeter(rectangleHollowProfileDef.getXDim().getValue());
                        double yDim = unitConverter.getLengthInMeter(rectangleHollowProfileDef.getYDim().getValue());
                        double wallThickness = unitConverter.getLengthInMeter(rectangleHollowProfileDef.getWallThickness().getValue());
                        double outerFilletRadius = 0d;
                        double innerFilletRadius = 0d;
                        if (rectangleHollowProfileDef instanceof IfcRectangleHollowProfileDef.Ifc2x3) {
                          IfcRectangleHollowProfileDef.Ifc2x3 _r = (IfcRectangleHollowProfileDef.Ifc2x3) rectangleHollowProfileDef;
                          if (_r.getOuterFilletRadius() != null)
                            outerFilletRadius = unitConverter.getLengthInMeter(_r.getOuterFilletRadius().getValue());
                          if (_r.getInnerFilletRadius() != null)
                            innerFilletRadius = unitConverter.getLengthInMeter(_r.getInnerFilletRadius().getValue());
                        }
                        else
                          if (rectangleHollowProfileDef instanceof IfcRectangleHollowProfileDef.Ifc4) {
                            IfcRectangleHollowProfileDef.Ifc4 _r = (IfcRectangleHollowProfileDef.Ifc4) rectangleHollowProfileDef;
                            if (_r.getOuterFilletRadius() != null)
                              outerFilletRadius = unitConverter.getLengthInMeter(_r.getOuterFilletRadius().getValue());
                            if (_r.getInnerFilletRadius() != null)
                              innerFilletRadius = unitConverter.getLengthInMeter(_r.getInnerFilletRadius().getValue());
                          }
                        ArrayList<Point3d> contourList = new ArrayList<Point3d>();
                        ArrayList<Point3d> holeList = new ArrayList<Point3d>();
                        // Four quarter arcs are placed counterclockwise, starting at the top right
                        // corner (angles 0, π/2, π, 3π/2), with each center inset by the radius
                        // from both sides.
                        if (outerFilletRadius != 0d) {
                          addArc(contourList, outerFilletRadius, 0d, 0.5 * Math.PI, xDim / 2d - outerFilletRadius, yDim / 2d - outerFilletRadius);
                          addArc(contourList, outerFilletRadius, 0.5 * Math.PI, 0.5 * Math.PI, -xDim / 2d + outerFilletRadius, yDim / 2d - outerFilletRadius);
                          addArc(contourList, outerFilletRadius, Math.PI, 0.5 * Math.PI, -xDim / 2d + outerFilletRadius, -yDim / 2d + outerFilletRadius);
                          addArc(contourList, outerFilletRadius, 1.5d * Math.PI, 0.5 * Math.PI, xDim / 2d - outerFilletRadius, -yDim / 2d + outerFilletRadius);
                        }
                        else {
                          contourList.add(new Point3d(-xDim / 2d, -yDim / 2d, 0d));
                          contourList.add(new Point3d(xDim / 2d, -yDim / 2d, 0d));
                          contourList.add(new Point3d(xDim / 2d, yDim / 2d, 0d));
                          contourList.add(new Point3d(-xDim / 2d, yDim / 2d, 0d));
                        }

                        // The hole is the outer rectangle shrunk by one wall on each side: xDim
                        // 0.2 with wall 0.01 becomes 0.18.
                        xDim -= 2d * wallThickness;
                        yDim -= 2d * wallThickness;
                        if (innerFilletRadius != 0d) {
                          addArc(holeList, innerFilletRadius, 0d, 0.5d * Math.PI, xDim / 2d - innerFilletRadius, yDim / 2d - innerFilletRadius);
                          addArc(holeList, innerFilletRadius, 0.5d * Math.PI, 0.5d * Math.PI, -xDim / 2d + innerFilletRadius, yDim / 2d - innerFilletRadius);
                          addArc(holeList, innerFilletRadius, Math.PI, 0.5d * Math.PI, -xDim / 2d + innerFilletRadius, -yDim / 2d + innerFilletRadius);
                          addArc(holeList, innerFilletRadius, 1.5d * Math.PI, 0.5d * Math.PI, xDim / 2d - innerFilletRadius, -yDim / 2d + innerFilletRadius);
                        }
                        else {
                          holeList.add(new Point3d(-xDim / 2d, -yDim / 2d, 0d));
                          holeList.add(new Point3d(xDim / 2d, -yDim / 2d, 0d));
                          holeList.add(new Point3d(xDim / 2d, yDim / 2d, 0d));
                          holeList.add(new Point3d(-xDim / 2d, yDim / 2d, 0d));
                        }
                        addContour(contourList);
                        // addHole stores the hole's points in reverse order when points are
                        // merged, so the counterclockwise hole built here is kept in the opposite
                        // direction.
                        addHole(holeList);
                      }
                      else
                        if (rectangleProfileDef instanceof IfcRoundedRectangleProfileDef) {
                          // The corners are always built from arcs, so all four corners use the
                          // rounding radius.
                          IfcRoundedRectangleProfileDef roundedRectangleProfileDef = (IfcRoundedRectangleProfileDef) rectangleProfileDef;
                          double xDim = unitConverter.getLengthInMeter(roundedRectangleProfileDef.getXDim().getValue());
                          double yDim = unitConverter.getLengthInMeter(roundedRectangleProfileDef.getYDim().getValue());
                          double roundingRadius = unitConverter.getLengthInMeter(roundedRectangleProfileDef.getRoundingRadius().getValue());
                          ArrayList<Point3d> contourList = new ArrayList<Point3d>();
                          addArc(contourList, roundingRadius, 0d, 0.5d * Math.PI, xDim / 2d - roundingRadius, yDim / 2d - roundingRadius);
                          addArc(contourList, roundingRadius, 0.5d * Math.PI, 0.5d * Math.PI, -xDim / 2d + roundingRadius, yDim / 2d - roundingRadius);
                          addArc(contourList, roundingRadius, Math.PI, 0.5d * Math.PI, -xDim / 2d + roundingRadius, -yDim / 2d + roundingRadius);
                          addArc(contourList, roundingRadius, 1.5d * Math.PI, 0.5d * Math.PI, xDim / 2d - roundingRadius, -yDim / 2d + roundingRadius);
                          addContour(contourList);
                        }
                        else {
                          // Four corners counterclockwise from the bottom left: xDim 2 and yDim 1
                          // give (-1,-0.5), (1,-0.5), (1,0.5), (-1,0.5).
                          double xDim = unitConverter.getLengthInMeter(rectangleProfileDef.getXDim().getValue());
                          double yDim = unitConverter.getLengthInMeter(rectangleProfileDef.getYDim().getValue());
                          addContour(new Point3d[] {
                              new Point3d(-xDim / 2d, -yDim / 2d, 0d),
                              new Point3d(xDim / 2d, -yDim / 2d, 0d),
                              new Point3d(xDim / 2d, yDim / 2d, 0d),
                              new Point3d(-xDim / 2d, yDim / 2d, 0d)
                          });
                        }
                    }
                    else
                      if (parameterizedProfileDefinition instanceof IfcTShapeProfileDef) {
                        IfcTShapeProfileDef t = (IfcTShapeProfileDef) parameterizedProfileDefinition;
                        double depth = unitConverter.getLengthInMeter(t.getDepth().getValue());
                        double flangeWidth = unitConverter.getLengthInMeter(t.getFlangeWidth().getValue());
                        // webThickness is halved when read, so it holds the distance from the
                        // center line to a web face.
                        double webThickness = unitConverter.getLengthInMeter(t.getWebThickness().getValue()) / 2d;
                        double flangeThickness = unitConverter.getLengthInMeter(t.getFlangeThickness().getValue());
                        double filletRadius = 0d;
                        double flangeEdgeRadius = 0d;
                        double webEdgeRadius = 0d;
                        double flangeSlope = 0d;
                        if (t.getFlangeSlope() != null)
                          flangeSlope = unitConverter.getAngleInRadian(t.getFlangeSlope().getValue());
                        double webSlope = 0d;
                        if (t.getWebSlope() != null)
                          webSlope = unitConverter.getAngleInRadian(t.getWebSlope().getValue());
                        if (t instanceof IfcTShapeProfileDef.Ifc2x3) {
                          IfcTShapeProfileDef.Ifc2x3 _t = (IfcTShapeProfileDef.Ifc2x3) t;
                          if (_t.getFilletRadius() != null)
                            filletRadius = unitConverter.getLengthInMeter(_t.getFilletRadius().getValue());
                          if (_t.getFlangeEdgeRadius() != null)
                            flangeEdgeRadius = unitConverter.getLengthInMeter(_t.getFlangeEdgeRadius().getValue());
                          if (_t.getWebEdgeRadius() != null)
                            webEdgeRadius = unitConverter.getLengthInMeter(_t.getWebEdgeRadius().getValue());
                        }
                        else
                          if (t instanceof IfcTShapeProfileDef.Ifc4) {
                            IfcTShapeProfileDef.Ifc4 _t = (IfcTShapeProfileDef.Ifc4) t;
                            if (_t.getFilletRadius() != null)
                              filletRadius = unitConverter.getLengthInMeter(_t.getFilletRadius().getValue());
                            if (_t.getFlangeEdgeRadius() != null)
                              flangeEdgeRadius = unitConverter.getLengthInMeter(_t.getFlangeEdgeRadius().getValue());
                            if (_t.getWebEdgeRadius() != null)
                              webEdgeRadius = unitConverter.getLengthInMeter(_t.getWebEdgeRadius().getValue());
                          }
                        ArrayList<Point3d> contourList = new ArrayList<Point3d>();
                        // Builds the left half from the top left flange corner down the flange
                        // edge, in to the web and down to the web bottom, then mirrorX completes
                        // the right side.
                        contourList.add(new Point3d(-flangeWidth / 2d, depth / 2d, 0d));
                        // dx is the drop of the sloped flange underside over its run, and dy is
                        // the horizontal shift of the sloped web face; both are 0 when there is no
                        // slope.
                        double dx = Math.tan(flangeSlope) * (flangeWidth / 4d - flangeEdgeRadius);
                        double dy = Math.tan(webSlope) * (depth / 2d - webEdgeRadius);
                        if (flangeEdgeRadius != 0d)
                          addArc(contourList, flangeEdgeRadius, Math.PI, 0.5d * Math.PI - flangeSlope, -flangeWidth / 2d + flangeEdgeRadius, depth / 2d - flangeThickness + dx + flangeEdgeRadius);
                        else
                          contourList.add(new Point3d(-flangeWidth / 2d, depth / 2d - flangeThickness + dx, 0d));
                        double cosFlangeSlope = Math.cos(flangeSlope);
                        double sinFlangeSlope = Math.sin(flangeSlope);
                        double cosWebSlope = Math.cos(webSlope);
                        double sinWebSlope = Math.sin(webSlope);
                        double enumerator = (flangeWidth - 2d * (filletRadius + flangeEdgeRadius + webThickness - dy)) * cosWebSlope - 2d * (depth - webEdgeRadius - filletRadius - flangeThickness + dx) * sinWebSlope;
                        // y and x shift the fillet corner where the sloped flange underside meets
                        // the sloped web face; with flangeSlope 0 both sin terms vanish, so y is
                        // 0, and with webSlope 0 the tangent makes x 0.
                        double y = sinFlangeSlope * enumerator / (2d * (cosFlangeSlope * cosWebSlope - sinFlangeSlope * sinWebSlope));
                        double x = (depth - webEdgeRadius - filletRadius - y - flangeThickness + dx) * Math.tan(webSlope);
                        // With depth 0.2, flange width 0.1, web 0.01, flange 0.01 and no slopes or
                        // radii, the half is (-0.05,0.1), (-0.05,0.09), (-0.005,0.09),
                        // (-0.005,-0.1); mirrorX adds the four right-side points.
                        if (filletRadius != 0d)
                          addArc(contourList, filletRadius, 0.5d * Math.PI - flangeSlope, -0.5d * Math.PI + flangeSlope + webSlope, -webThickness + dy - x - filletRadius, depth / 2d - flangeThickness + dx - y - filletRadius);
                        else
                          contourList.add(new Point3d(-webThickness + dy - x, depth / 2d - flangeThickness + dx - y, 0d));
                        if (webEdgeRadius != 0d)
                          addArc(contourList, webEdgeRadius, Math.PI + webSlope, 0.5d * Math.PI - webSlope, -webThickness + dy + webEdgeRadius, -depth / 2d + webEdgeRadius);
                        else
                          contourList.add(new Point3d(-webThickness + dy, -depth / 2d, 0d));
                        mirrorX(contourList);
                        addContour(contourList);
                      }
                      else
                        if (parameterizedProfileDefinition instanceof IfcTrapeziumProfileDef) {
                          IfcTrapeziumProfileDef trapeziumProfileDef = (IfcTrapeziumProfileDef) parameterizedProfileDefinition;
                          double bottomXDim = unitConverter.getLengthInMeter(trapeziumProfileDef.getBottomXDim().getValue());
                          double topXDim = unitConverter.getLengthInMeter(trapeziumProfileDef.getTopXDim().getValue());
                          double topXOffset = unitConverter.getLengthInMeter(trapeziumProfileDef.getTopXOffset().getValue());
                          double yDim = unitConverter.getLengthInMeter(trapeziumProfileDef.getYDim().getValue());
                          // The bottom edge is centered on the origin, and the top edge starts
                          // topXOffset to the right of the bottom left corner: bottomXDim 4,
                          // topXDim 2, offset 1 and yDim 2 give (-2,-1), (2,-1), (1,1), (-1,1).
                          addContour(new Point3d[] {
                              new Point3d(-bottomXDim / 2d, -yDim / 2d, 0d),
                              new Point3d(bottomXDim / 2d, -yDim / 2d, 0d),
                              new Point3d(-bottomXDim / 2d + topXOffset + topXDim, yDim / 2d, 0d),
                              new Point3d(-bottomXDim / 2d + topXOffset, yDim / 2d, 0d)});
                        }
                        else
                          if (parameterizedProfileDefinition instanceof IfcUShapeProfileDef) {
                            // Builds the lower half of a U with the web on the left, from the
                            // bottom left corner to the inner corner at the web, then mirrorY
                            // appends the upper half.
                            IfcUShapeProfileDef u = (IfcUShapeProfileDef) parameterizedProfileDefinition;
                            double depth = unitConverter.getLengthInMeter(u.getDepth().getValue());
                            double flangeWidth = unitConverter.getLengthInMeter(u.getFlangeWidth().getValue());
                            double webThickness = unitConverter.getLengthInMeter(u.getWebThickness().getValue());
                            double flangeThickness = unitConverter.getLengthInMeter(u.getFlangeThickness().getValue());
                            double filletRadius = 0d;
                            double edgeRadius = 0d;
                            double flangeSlope = 0d;
                            if (u.getFlangeSlope() != null)
                              flangeSlope = unitConverter.getAngleInRadian(u.getFlangeSlope().getValue());
                            if (u instanceof IfcUShapeProfileDef.Ifc2x3) {
                              IfcUShapeProfileDef.Ifc2x3 _u = (IfcUShapeProfileDef.Ifc2x3) u;
                              if (_u.getFilletRadius() != null)
                                filletRadius = unitConverter.getLengthInMeter(_u.getFilletRadius().getValue());
                              if (_u.getEdgeRadius() != null)
                                edgeRadius = unitConverter.getLengthInMeter(_u.getEdgeRadius().getValue());
                            }
                            else
                              if (u instanceof IfcUShapeProfileDef.Ifc4) {
                                IfcUShapeProfileDef.Ifc4 _u = (IfcUShapeProfileDef.Ifc4) u;
                                if (_u.getFilletRadius() != null)
                                  filletRadius = unitConverter.getLengthInMeter(_u.getFilletRadius().getValue());
                                if (_u.getEdgeRadius() != null)
                                  edgeRadius = unitConverter.getLengthInMeter(_u.getEdgeRadius().getValue());
                            }
                            ArrayList<Point3d> contourList = new ArrayList<Point3d>();
                            contourList.add(new Point3d(-flangeWidth / 2d, -depth / 2d, 0d));
                            contourList.add(new Point3d(flangeWidth / 2d, -depth / 2d, 0d));
                            // dx is how far the sloped flange top drops at the flange tip; it is
                            // recomputed below for the inner corner at the web, and both are 0
                            // without a slope.
                            double dx = Math.tan(flangeSlope) * (flangeWidth / 2d - edgeRadius);
                            if (edgeRadius != 0d)
                              addArc(contourList, edgeRadius, 0d, 0.5d * Math.PI - flangeSlope, flangeWidth / 2d - edgeRadius, -depth / 2d + flangeThickness - dx - edgeRadius);
                            else
                              contourList.add(new Point3d(flangeWidth / 2d, -depth / 2d + flangeThickness - dx, 0d));
                            dx = Math.tan(flangeSlope) * (flangeWidth / 2d - webThickness - filletRadius);
                            if (filletRadius != 0d)
                              addArc(contourList, filletRadius, 1.5d * Math.PI - flangeSlope, -0.5d * Math.PI + flangeSlope, -flangeWidth / 2d + webThickness + filletRadius, -depth / 2d + flangeThickness + dx + filletRadius);
                            else
                              contourList.add(new Point3d(-flangeWidth / 2d + webThickness, -depth / 2d + flangeThickness + dx, 0d));
                            // With depth 0.2, flange width 0.08, web 0.006, flange 0.01 and no
                            // slope or radii, the half is (-0.04,-0.1), (0.04,-0.1), (0.04,-0.09),
                            // (-0.034,-0.09); the mirror adds four more points.
                            mirrorY(contourList);
                            addContour(contourList);
                          }
                          else
                            if (parameterizedProfileDefinition instanceof IfcZShapeProfileDef) {
                              // The Z shape still gets the position transform below, because
                              // offset was taken before this call.
                              addZShapeProfile((IfcZShapeProfileDef) parameterizedProfileDefinition);
                            }

    // move the newly added points to the position of the profile
    IfcAxis2Placement position = parameterizedProfileDefinition.getPosition();
    // Without a position, the profile stays centered on its local origin; otherwise each point
    // added since offset is moved by the converted placement.
    if (position != null) {
      Transform3D t3d = IfcUtilities.convertToTransform3D(position, unitConverter);
      for (int i = offset; i < vertices.size(); i++)
        t3d.transform(vertices.get(i));
    }
  }

  /**
   * Adds the described profile.
   * @param asymmetricIShapeProfileDefinition
   */
  private void addAsymmetricIShapeProfile(IfcAsymmetricIShapeProfileDef asymmetricIShapeProfileDefinition) {
    // Reads the overall depth, web and top flange width from the common type; the bottom flange
    // and fillet values come from version-specific getters below, and stay 0 if neither version
    // matches.
    double depth = unitConverter.getLengthInMeter(asymmetricIShapeProfileDefinition.getOverallDepth().getValue());
    double bottomFlangeWidth = 0d;
    double webThickness = unitConverter.getLengthInMeter(asymmetricIShapeProfileDefinition.getWebThickness().getValue());
    double bottomFlangeThickness = 0d;
    double bottomFilletRadius = 0d;
    double topFilletRadius = 0d;
    double topFlangeWidth = unitConverter.getLengthInMeter(asymmetricIShapeProfileDefinition.getTopFlangeWidth().getValue());
    if (asymmetricIShapeProfileDefinition instanceof IfcIShapeProfileDef.Ifc2x3) {
      IfcAsymmetricIShapeProfileDef.Ifc2x3 _i = (IfcAsymmetricIShapeProfileDef.Ifc2x3) asymmetricIShapeProfileDefinition;
      bottomFlangeWidth = unitConverter.getLengthInMeter(_i.getOverallWidth().getValue());
      bottomFlangeThickness = unitConverter.getLengthInMeter(_i.getFlangeThickness().getValue());
      if (_i.getFilletRadius() != null)
        bottomFilletRadius = unitConverter.getLengthInMeter(_i.getFilletRadius().getValue());
      // The top fillet defaults to the bottom fillet and is overridden only when a top flange
      // fillet radius is given.
      topFilletRadius = bottomFilletRadius;
      if (_i.getTopFlangeFilletRadius() != null)
        topFilletRadius = unitConverter.getLengthInMeter(_i.getTopFlangeFilletRadius().getValue());
    }
    else
      if (asymmetricIShapeProfileDefinition instanceof IfcIShapeProfileDef.Ifc4) {
      IfcAsymmetricIShapeProfileDef.Ifc4 _i = (IfcAsymmetricIShapeProfileDef.Ifc4) asymmetricIShapeProfileDefinition;
      bottomFlangeWidth = unitConverter.getLengthInMeter(_i.getBottomFlangeWidth().getValue());
      bottomFlangeThickness = unitConverter.getLengthInMeter(_i.getBottomFlangeThickness().getValue());
      if (_i.getBottomFlangeFilletRadius() != null)
        bottomFilletRadius = unitConverter.getLengthInMeter(_i.getBottomFlangeFilletRadius().getValue());
      topFilletRadius = bottomFilletRadius;
      if (_i.getTopFlangeFilletRadius() != null)
        topFilletRadius = unitConverter.getLengthInMeter(_i.getTopFlangeFilletRadius().getValue());
    }
    // The top flange thickness likewise defaults to the bottom flange thickness when none is
    // given.
    double topFlangeThickness = bottomFlangeThickness;
    if (asymmetricIShapeProfileDefinition.getTopFlangeThickness() != null)
      topFlangeThickness = unitConverter.getLengthInMeter(asymmetricIShapeProfileDefinition.getTopFlangeThickness().getValue());
    ArrayList<Point3d> contourList = new ArrayList<Point3d>();
    // The right half runs from the bottom flange tip up through the bottom fillet, up the web,
    // through the top fillet and out to the top flange tip; mirrorX then appends the left half.
    // Without fillets this is 6 points, 12 after mirroring.
    contourList.add(new Point3d(bottomFlangeWidth / 2d, -depth / 2d, 0d));
    contourList.add(new Point3d(bottomFlangeWidth / 2d, -depth / 2d + bottomFlangeThickness, 0d));
    if (bottomFilletRadius != 0d)
      addArc(contourList, bottomFilletRadius, 1.5d * Math.PI, -0.5d * Math.PI, webThickness / 2d + bottomFilletRadius, -depth / 2d + bottomFlangeThickness + bottomFilletRadius);
    else
      contourList.add(new Point3d(webThickness / 2d, -depth / 2d + bottomFlangeThickness, 0d));
    // The top fillet starts at π on the web face and turns clockwise a quarter turn onto the top
    // flange underside.
    if (topFilletRadius != 0d)
      addArc(contourList, topFilletRadius, Math.PI, -0.5d * Math.PI, webThickness / 2d + topFilletRadius, depth / 2d - topFlangeThickness - topFilletRadius);
    else
      contourList.add(new Point3d(webThickness / 2d, depth / 2d - topFlangeThickness, 0d));
    contourList.add(new Point3d(topFlangeWidth / 2d, depth / 2d - topFlangeThickness, 0d));
    contourList.add(new Point3d(topFlangeWidth / 2d, depth / 2d, 0d));
    mirrorX(contourList);
    addContour(contourList);
  }

  /**
   * Adds the described profile.
   * @param zShapeProfileDefinition
   */
  private void addZShapeProfile(IfcZShapeProfileDef zShapeProfileDefinition) {
    // Builds the bottom flange extending right from the web plus the start of the web, then adds
    // those points rotated 180° about the origin, which yields the top flange extending left.
    double depth = unitConverter.getLengthInMeter(zShapeProfileDefinition.getDepth().getValue());
    double flangeWidth = unitConverter.getLengthInMeter(zShapeProfileDefinition.getFlangeWidth().getValue());
    double webThickness = unitConverter.getLengthInMeter(zShapeProfileDefinition.getWebThickness().getValue());
    double flangeThickness = unitConverter.getLengthInMeter(zShapeProfileDefinition.getFlangeThickness().getValue());
    double filletRadius = 0d;
    double edgeRadius = 0d;
    if (zShapeProfileDefinition instanceof IfcZShapeProfileDef.Ifc2x3) {
      IfcZShapeProfileDef.Ifc2x3 _z = (IfcZShapeProfileDef.Ifc2x3) zShapeProfileDefinition;
      if (_z.getFilletRadius() != null)
        filletRadius = unitConverter.getLengthInMeter(_z.getFilletRadius().getValue());
      if (_z.getEdgeRadius() != null)
        edgeRadius = unitConverter.getLengthInMeter(_z.getEdgeRadius().getValue());
    }
    else
      if (zShapeProfileDefinition instanceof IfcZShapeProfileDef.Ifc4) {
      IfcZShapeProfileDef.Ifc4 _z = (IfcZShapeProfileDef.Ifc4) zShapeProfileDefinition;
      if (_z.getFilletRadius() != null)
        filletRadius = unitConverter.getLengthInMeter(_z.getFilletRadius().getValue());
      if (_z.getEdgeRadius() != null)
        edgeRadius = unitConverter.getLengthInMeter(_z.getEdgeRadius().getValue());
    }
    ArrayList<Point3d> contourList = new ArrayList<Point3d>();
    // With depth 0.2, flange width 0.06, web 0.006 and flange 0.01, the first half is
    // (-0.003,-0.1), (0.057,-0.1), (0.057,-0.09), (0.003,-0.09).
    contourList.add(new Point3d(-webThickness / 2d, -depth / 2d, 0d));
    contourList.add(new Point3d(flangeWidth - webThickness / 2d, -depth / 2d, 0d));
    if (edgeRadius != 0d)
      addArc(contourList, edgeRadius, 0d, 0.5d * Math.PI, flangeWidth - webThickness / 2d - edgeRadius, -depth / 2d + flangeThickness - edgeRadius);
    else
      contourList.add(new Point3d(flangeWidth - webThickness / 2d, -depth / 2d + flangeThickness, 0d));
    if (filletRadius != 0d)
      addArc(contourList, filletRadius, 1.5d * Math.PI, -0.5d * Math.PI, webThickness / 2d + filletRadius, -depth / 2d + flangeThickness + filletRadius);
    else
      contourList.add(new Point3d(webThickness / 2d, -depth / 2d + flangeThickness, 0d));
    // size is captured first so the loop only rotates the original points; the rotated copies are
    // appended in the same order, so (0.003,-0.09) is followed by (-0.003,0.1)'s rotation partner
    // (0.003,0.1) and the outline closes.
    int size = contourList.size();
    for (int i = 0; i < size; i++) {
      Point3d p = contourList.get(i);
      contourList.add(new Point3d(-p.x, -p.y, 0d));
    }
    addContour(contourList);
  }

  /**
   * Adds a contour.
   * @param contour a list of points
   */
  private void addContour(List<Point3d> contour) {
    // Converts the list and uses the array overload, so both paths share the same closing-point
    // and merging logic.
    addContour(contour.toArray(new Point3d[0]));
  }

  /**
   * Adds a contour.
   * @param contour an array of points
   */
  private void addContour(Point3d[] contour) {
    // Drops a final point that repeats the first within tolerance, so the strip is stored open.
    contour = removeClosingPoint(contour);
    if (!keepAllPoints) {
      // The strip count is taken from the list's size after merging and optimization, so it
      // matches exactly the points appended to the vertex list.
      UniqueCoordinateList uniqueCoordinateList = new UniqueCoordinateList(BooleanModeller6.TOLERANCE);
      uniqueCoordinateList.addAll(contour);
      if (OPTIMIZE_LINE_SEGMENTS)
        uniqueCoordinateList.optimizeLineSegments();
      // A new contour starts with one strip, its outer boundary; each later addHole raises this
      // count by one.
      contourCounts.add(1);
      stripCounts.add(uniqueCoordinateList.size());
      vertices.addAll(uniqueCoordinateList);
    }
    else {
      contourCounts.add(1);
      stripCounts.add(contour.length);
      for (Point3d point : contour)
        vertices.add(point);
    }
  }
  
  /**
   * Adds a hole.
   * @param hole a list of points
   */
  private void addHole(List<Point3d> hole) {
    // Converts the list and uses the array overload.
    addHole(hole.toArray(new Point3d[0]));
  }

  /**
   * Adds a hole.
   * @param hole an array of points
   */
  private void addHole(Point3d[] hole) {
    // Drops a repeated closing point, as for contours.
    hole = removeClosingPoint(hole);
    if (!keepAllPoints) {
      UniqueCoordinateList uniqueCoordinateList = new UniqueCoordinateList(BooleanModeller6.TOLERANCE);
      // When merging, the hole is stored in the reverse of the order in which it was built.
      uniqueCoordinateList.addAllInReverseOrder(hole); // order is reversed
      if (OPTIMIZE_LINE_SEGMENTS)
        uniqueCoordinateList.optimizeLineSegments();
      // The hole joins the most recently added contour, for example raising its count from 1 to 2;
      // with no contour yet, get(-1) throws IndexOutOfBoundsException.
      int i = contourCounts.size() - 1;
      int contourCount = contourCounts.get(i).intValue() + 1;
      contourCounts.set(i, contourCount);
      stripCounts.add(uniqueCoordinateList.size());
      vertices.addAll(uniqueCoordinateList);
    }
    else {
      // When all points are kept, the hole is stored in the order given, without reversal.
      int i = contourCounts.size() - 1;
      int contourCount = contourCounts.get(i).intValue() + 1;
      contourCounts.set(i, contourCount);
      stripCounts.add(hole.length);
      for (Point3d point : hole)
        vertices.add(point);
    }
  }

  /**
   * Adds a circle segment.
   * @param contourList list to which the new points are added
   * @param radius of the circle
   * @param angle1 start angle
   * @param angle2 angle delta
   * @param cx x-coordinate of the center point
   * @param cy y-coordinate of the center point
   */
  private static void addArc(ArrayList<Point3d> contourList, double radius, double angle1, double angle2, double cx, double cy) {
    // Uses one more point than there are segments. For example, if the count is 4, five points
    // start at angle1 and step angle2/4, so the arc's end point is emitted too.
    int lineCount = IfcLoader.getSegmentCount(radius, angle2) + 1;
    // The first point lies exactly at angle1, so arcs meet the straight corner points placed
    // before them.
    double angle = angle1;
    for (int i = 0; i < lineCount; i++) {
      // Points lie on a circle around (cx, cy). If the segment count is 2, radius 1, angle1 0,
      // angle2 π/2 and center (0,0) give (1,0), (0.707,0.707), (0,1).
      contourList.add(new Point3d(radius * Math.cos(angle) + cx, radius * Math.sin(angle) + cy, 0d));
      // Steps by angle2 divided by the segment count. A negative angle2 runs the arc clockwise,
      // which is how the inner fillets are traced.
      angle += angle2 / (lineCount - 1);
    }
  }

  /**
   * Adds an ellipse.
   * @param contourList list to which the new points are added
   * @param radius1 x-radius
   * @param radius2 y-radius
   */
  private static void addEllipse(ArrayList<Point3d> contourList, double radius1, double radius2) {
    // The segment count is taken from the larger semi-axis, so the longer axis sets the point
    // density.
    double radius = Math.max(radius1, radius2);
    int lineCount = IfcLoader.getSegmentCount(radius, 2d * Math.PI) + 1;
    double angle = 0d;
    // The step divides the full turn by the number of points rather than segments, so the last
    // point stops one step short of 2π and never repeats the first. Four points for radii 2 and 1
    // give (2,0), (0,1), (-2,0), (0,-1).
    double dAngle = 2d * Math.PI / lineCount;
    for (int i = 0; i < lineCount; i++) {
      contourList.add(new Point3d(radius1 * Math.cos(angle), radius2 * Math.sin(angle), 0d));
      angle += dAngle;
    }
  }

  /**
   * Mirrors points around the y-axis.
   * @param contourList points
   */
  private static void mirrorY(ArrayList<Point3d> contourList) {
    // Starts at the last original index and walks down, so only the original points are mirrored
    // while the list grows, and the reflection continues from where the outline left off. [(1,-1),
    // (2,-3)] gains (2,3) and then (1,1).
    for (int i = contourList.size() - 1; i >= 0; --i) {
      Point3d p = contourList.get(i);
      contourList.add(new Point3d(p.x, -p.y, 0d));
    }
  }

  /**
   * Mirrors points around the x-axis.
   * @param contourList points
   */
  private static void mirrorX(ArrayList<Point3d> contourList) {
    // Negates x on each original point, appending from the last to the first. [(1,-1), (2,3)]
    // gains (-2,3) and then (-1,-1).
    for (int i = contourList.size() - 1; i >= 0; --i) {
      Point3d p = contourList.get(i);
      contourList.add(new Point3d(-p.x, p.y, 0d));
    }
  }

  /**
   * Removes the last point from the point array if it closes the polygon.
   * @param points
   * @return the new polygon
   */
  private static Point3d[] removeClosingPoint(Point3d[] points) {
    // Compares the first and last point; an empty array throws ArrayIndexOutOfBoundsException
    // here.
    Vector3d v = new Vector3d();
    v.sub(points[0], points[points.length - 1]);
    // A gap below the tolerance counts as closed: [(0,0), (1,0), (1,1), (0,0)] becomes a new array
    // with three points, while an open polygon is returned as the same array.
    if (v.length() < BooleanModeller6.TOLERANCE) {
      Point3d[] openPoints = new Point3d[points.length - 1];
      System.arraycopy(points, 0, openPoints, 0, points.length - 1);
      return openPoints;
    }
    return points;
  }
}
