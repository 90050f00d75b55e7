/*
 * Builds one proxy per swept solid from short IFC texts and compares the volume and bounds that
 * IfcTestSupport reports with worked values. Each product takes a block of ten entity numbers from
 * its id: item writes the solid at id + 3, and ext adds the profile at id + 4 with a 1 m
 * extrusion. As a result, profile areas read directly as volumes and z spans 0..1. Curved profiles
 * are checked against polygon areas, with looser tolerances.
 */
package com.welvorix.loader3d.ifc;

import static com.welvorix.loader3d.ifc.IfcTestSupport.ngon;
import static org.junit.Assert.assertEquals;

import com.welvorix.ifctoolbox.ifcmodel.IfcModel;

import org.junit.Test;

/** Swept solids: every profile kind and curve kind, extruded, revolved and swept along curves. */
public class SweptSolidTest {

    /**
     * The expected half-disc area 4S is that of 8 chords of pi/8 each, whose triangle fan has area
     * 8 x 1/2 x sin(pi/8) for radius 1. The half ellipse with semi-axes 1 and 0.5 has half of
     * that, 2S.
     */
    private static final double S = Math.sin(Math.PI / 8);

    /** A 2D placement at the origin (#100, #101). */
    private static final String ORIGIN = "#100=IFCAXIS2PLACEMENT2D(#101,$);\n#101=IFCCARTESIANPOINT((0.,0.));\n";

    /** The area of the polygon x0, y0, x1, y1, ... */
    private static double shoelace(double... xy) {
        // Each term is the cross product of a vertex with the next one, and the modulo pairs the
        // last vertex with the first. The absolute value makes the winding irrelevant, and the
        // array must hold an even count. For (0,0), (1,0), (0,1) the terms are 0, 1 and 0, giving
        // 0.5.
        double a = 0;
        for (int i = 0; i < xy.length; i += 2) {
            int j = (i + 2) % xy.length;
            a += xy[i] * xy[j + 1] - xy[j] * xy[i + 1];
        }
        return Math.abs(a) / 2;
    }

    /** Proxy #id holding the item #id+3, written as given. */
    private static String item(int id, String item) {
        // The proxy's body refers to #id+3, which is written here, so no other entity may use that
        // number.
        return IfcTestSupport.proxy(id, 10, "#" + (id + 3)) + "#" + (id + 3) + "=" + item + ";\n";
    }

    /** Proxy #id holding the profile (#id+4) extruded 1 m along +z. */
    private static String ext(int id, String profile) {
        // Each ext uses #6 as the position and #8 as the direction; the depth 1 makes the volume
        // equal to the profile area.
        return item(id, "IFCEXTRUDEDAREASOLID(#" + (id + 4) + ",#6,#8,1.)") + "#" + (id + 4) + "=" + profile + ";\n";
    }

    /** Asserts the volume (within tol) and the bounds (min x, y, z, max x, y, z; within bt) of product #id. */
    private static void check(IfcModel model, int id, double volume, double tol, double bt, double... box) {
        IfcCadObject cadObject = IfcTestSupport.build(model, IfcTestSupport.guid(id));
        assertEquals("volume of #" + id, volume, IfcTestSupport.volume(cadObject), tol);
        double[] b = IfcTestSupport.bounds(cadObject);
        // The box must hold six values; they are compared one by one so that a failure names the
        // index.
        for (int i = 0; i < 6; i++) {
            assertEquals("bounds[" + i + "] of #" + id, box[i], b[i], bt);
        }
    }

    /** Checks an extruded profile: its area and its 2D bounds. */
    private static void profile(IfcModel model, int id, double area, double tol, double bt, double x0, double y0, double x1, double y1) {
        check(model, id, area, tol, bt, x0, y0, 0, x1, y1, 1);
    }

    @Test
    public void parameterizedProfilesExtrudedByOneMetre() throws Exception {
        // Worked rows: the C shape is a web .4 x .02, two flanges (.2 - .02) x .02 and two lips
        // (.05 - .02) x .02. The hollow rectangle loses its inner (.4 - 2 x .02) x (.2 - 2 x .02).
        // The trapezium's bottom .4 and top .2 over a depth .2 give .06; its top starts .3 from
        // the bottom's left end, so x reaches -.2 + .3 + .2 = .3.
        String[] profiles = {
            "IFCCSHAPEPROFILEDEF(.AREA.,$,#100,0.4,0.2,0.02,0.05,$,$)",
            "IFCCIRCLEPROFILEDEF(.AREA.,$,#100,0.5)",
            "IFCCIRCLEHOLLOWPROFILEDEF(.AREA.,$,#100,0.5,0.1)",
            "IFCCRANERAILASHAPEPROFILEDEF(.AREA.,$,#100,1.,0.6,$,0.4,0.3,0.2,0.2,0.4,0.1,0.3,0.2,$)",
            "IFCCRANERAILFSHAPEPROFILEDEF(.AREA.,$,#100,1.,0.4,$,0.3,0.2,0.2,0.2,0.3,$)",
            "IFCELLIPSEPROFILEDEF(.AREA.,$,#100,0.5,0.25)",
            "IFCISHAPEPROFILEDEF(.AREA.,$,#100,0.3,0.5,0.02,0.04,$)",
            "IFCISHAPEPROFILEDEF(.AREA.,$,#100,0.3,0.5,0.02,0.04,0.02)",
            "IFCASYMMETRICISHAPEPROFILEDEF(.AREA.,$,#100,0.4,0.5,0.02,0.04,$,0.2,0.03,$,$)",
            "IFCLSHAPEPROFILEDEF(.AREA.,$,#100,0.3,0.2,0.02,$,$,$,$,$)",
            "IFCRECTANGLEPROFILEDEF(.AREA.,$,#100,0.4,0.2)",
            "IFCRECTANGLEHOLLOWPROFILEDEF(.AREA.,$,#100,0.4,0.2,0.02,$,$)",
            "IFCROUNDEDRECTANGLEPROFILEDEF(.AREA.,$,#100,0.4,0.2,0.05)",
            "IFCTSHAPEPROFILEDEF(.AREA.,$,#100,0.3,0.2,0.02,0.04,$,$,$,$,$,$)",
            "IFCTRAPEZIUMPROFILEDEF(.AREA.,$,#100,0.4,0.2,0.2,0.3)",
            "IFCUSHAPEPROFILEDEF(.AREA.,$,#100,0.3,0.1,0.02,0.03,$,$,$,$)",
            "IFCZSHAPEPROFILEDEF(.AREA.,$,#100,0.3,0.1,0.02,0.03,$,$)"};
        // area, its tolerance, bounds tolerance, min x, min y, max x, max y
        double[][] expected = {
            {.4 * .02 + 2 * .18 * .02 + 2 * .03 * .02, 1e-9, 1e-9, -.1, -.2, .1, .2},
            {ngon(.5, .5), 1e-9, .01, -.5, -.5, .5, .5},
            {ngon(.5, .5) - ngon(.4, .4), 1e-9, .01, -.5, -.5, .5, .5},
            {.33, 1e-9, 1e-9, -.3, -.5, .3, .5},
            {.3, 1e-9, 1e-9, -.2, -.5, .2, .5},
            {ngon(.5, .25), 1e-9, .01, -.5, -.25, .5, .25},
            {2 * .3 * .04 + .42 * .02, 1e-9, 1e-9, -.15, -.25, .15, .25},
            {2 * .3 * .04 + .42 * .02 + 4 * (1 - Math.PI / 4) * .02 * .02, 1e-4, 1e-9, -.15, -.25, .15, .25},
            {.4 * .04 + .2 * .03 + .43 * .02, 1e-9, 1e-9, -.2, -.25, .2, .25},
            {.2 * .02 + .28 * .02, 1e-9, 1e-9, -.1, -.15, .1, .15},
            {.08, 1e-9, 1e-9, -.2, -.1, .2, .1},
            {.08 - .36 * .16, 1e-9, 1e-9, -.2, -.1, .2, .1},
            {.08 - (4 - Math.PI) * .05 * .05, 3e-4, 1e-9, -.2, -.1, .2, .1},
            {.2 * .04 + .26 * .02, 1e-9, 1e-9, -.1, -.15, .1, .15},
            {.06, 1e-9, 1e-9, -.2, -.1, .3, .1},
            {.3 * .02 + 2 * .08 * .03, 1e-9, 1e-9, -.05, -.15, .05, .15},
            {2 * .1 * .03 + .24 * .02, 1e-9, 1e-9, -.09, -.15, .09, .15}};
        StringBuilder data = new StringBuilder(ORIGIN);
        for (int i = 0; i < profiles.length; i++) {
            // The products sit at 200, 210, up to 360, ten numbers apart, and all share the
            // placement #100 from ORIGIN.
            data.append(ext(200 + 10 * i, profiles[i]));
        }
        IfcModel model = IfcTestSupport.model("IFC2X3", data.toString());
        for (int i = 0; i < profiles.length; i++) {
            double[] e = expected[i];
            profile(model, 200 + 10 * i, e[0], e[1], e[2], e[3], e[4], e[5], e[6]);
        }
        // IFC4's asymmetric I names its bottom flange apart; it must keep it
        model = IfcTestSupport.model("IFC4", ORIGIN + ext(200, "IFCASYMMETRICISHAPEPROFILEDEF(.AREA.,$,#100,0.4,0.5,0.02,0.04,$,0.2,0.03,$,$,$,$,$)"));
        // The area and bounds are the same as in the IFC2X3 row, because the three added trailing
        // attributes are unset.
        profile(model, 200, .4 * .04 + .2 * .03 + .43 * .02, 1e-9, 1e-9, -.2, -.25, .2, .25);
    }

    @Test
    public void arbitraryCompositeAndDerivedProfilesOfEveryCurveKind() throws Exception {
        // #123 runs from (1, 0) over the upper half circle to (-1, 0), and #129 comes back along
        // the line. The line's vector has length 2, so parameter 1 reaches (1, 0); this is why
        // #210 spans y 0..1.
        String data = ORIGIN
            + "#110=IFCCARTESIANPOINT((0.,0.));\n#111=IFCCARTESIANPOINT((4.,0.));\n#112=IFCCARTESIANPOINT((4.,2.));\n"
            + "#113=IFCCARTESIANPOINT((0.,2.));\n#114=IFCPOLYLINE((#110,#111,#112,#113,#110));\n"
            + "#115=IFCCIRCLE(#116,0.5);\n#116=IFCAXIS2PLACEMENT2D(#117,$);\n#117=IFCCARTESIANPOINT((1.,1.));\n"
            + "#118=IFCELLIPSE(#119,0.6,0.4);\n#119=IFCAXIS2PLACEMENT2D(#120,#121);\n#120=IFCCARTESIANPOINT((3.,1.));\n"
            + "#121=IFCDIRECTION((0.,1.));\n#122=IFCCIRCLE(#100,1.);\n"
            + "#123=IFCTRIMMEDCURVE(#122,(IFCPARAMETERVALUE(0.)),(IFCPARAMETERVALUE(3.141592653589793)),.T.,.PARAMETER.);\n"
            + "#124=IFCCARTESIANPOINT((-1.,0.));\n#125=IFCCARTESIANPOINT((1.,0.));\n#126=IFCLINE(#124,#127);\n"
            + "#127=IFCVECTOR(#128,2.);\n#128=IFCDIRECTION((1.,0.));\n"
            + "#129=IFCTRIMMEDCURVE(#126,(IFCPARAMETERVALUE(0.)),(IFCPARAMETERVALUE(1.)),.T.,.PARAMETER.);\n"
            + "#130=IFCCOMPOSITECURVE((#131,#132),.F.);\n#131=IFCCOMPOSITECURVESEGMENT(.CONTINUOUS.,.T.,#123);\n"
            + "#132=IFCCOMPOSITECURVESEGMENT(.CONTINUOUS.,.T.,#129);\n"
            + "#133=IFCTRIMMEDCURVE(#122,(#124),(#125),.T.,.CARTESIAN.);\n#134=IFCPOLYLINE((#124,#125));\n"
            + "#135=IFCCOMPOSITECURVE((#136,#137),.F.);\n#136=IFCCOMPOSITECURVESEGMENT(.CONTINUOUS.,.T.,#133);\n"
            + "#137=IFCCOMPOSITECURVESEGMENT(.CONTINUOUS.,.F.,#134);\n"
            + "#138=IFCPOLYLINE((#110,#125,#139));\n#139=IFCCARTESIANPOINT((1.,1.));\n"
            + "#140=IFCPOLYLINE((#110,#141,#142));\n#141=IFCCARTESIANPOINT((2.,0.));\n#142=IFCCARTESIANPOINT((2.,1.));\n"
            + "#143=IFCAXIS2PLACEMENT2D(#125,#121);\n#144=IFCRECTANGLEPROFILEDEF(.AREA.,$,#100,0.4,0.2);\n"
            + "#145=IFCRECTANGLEPROFILEDEF(.AREA.,$,#143,0.4,0.2);\n#146=IFCDIRECTION((-1.,0.));\n"
            + "#147=IFCCARTESIANTRANSFORMATIONOPERATOR2D(#121,#146,#148,2.);\n#148=IFCCARTESIANPOINT((1.,1.));\n"
            + "#149=IFCELLIPSE(#100,1.,0.5);\n"
            + "#150=IFCTRIMMEDCURVE(#149,(IFCPARAMETERVALUE(0.)),(IFCPARAMETERVALUE(3.141592653589793)),.T.,.PARAMETER.);\n"
            + ext(200, "IFCARBITRARYPROFILEDEFWITHVOIDS(.AREA.,$,#114,(#115,#118))")
            + ext(210, "IFCARBITRARYCLOSEDPROFILEDEF(.AREA.,$,#130)")
            + ext(220, "IFCARBITRARYCLOSEDPROFILEDEF(.AREA.,$,#135)")
            + ext(230, "IFCARBITRARYOPENPROFILEDEF(.CURVE.,$,#138)")
            + ext(240, "IFCCENTERLINEPROFILEDEF(.AREA.,$,#140,0.2)")
            + ext(250, "IFCCOMPOSITEPROFILEDEF(.AREA.,$,(#144,#145),$)")
            + ext(260, "IFCDERIVEDPROFILEDEF(.AREA.,$,#144,#147,$)")
            + ext(270, "IFCARBITRARYOPENPROFILEDEF(.CURVE.,$,#150)");
        IfcModel model = IfcTestSupport.model("IFC2X3", data);
        // square with a circle and an ellipse (turned by its position) cut out
        profile(model, 200, 8 - ngon(.5, .5) - ngon(.6, .4), 1e-9, 1e-9, 0, 0, 4, 2);
        // half discs: an arc trimmed by parameter closed by a trimmed line; by points, closed by a reversed polyline
        profile(model, 210, 4 * S, .01, .02, -1, 0, 1, 1);
        // #133 is trimmed by points and runs counterclockwise from (-1, 0) to (1, 0), which passes
        // below the centre. The reversed polyline #134 closes it, so this half disc spans y -1..0.
        profile(model, 220, 4 * S, .01, .02, -1, -1, 1, 0);
        // an open profile is closed by its last edge
        profile(model, 230, .5, 1e-9, 1e-9, 0, 0, 1, 1);
        // half an ellipse, its arc reaching the end trim, closed by its chord
        profile(model, 270, 2 * S, .01, .02, -1, 0, 1, .5);
        double s = .1 / Math.sqrt(2);
        // Each corner point lies 0.1 from the vertex (2, 0) along the bisector of the two legs: (2
        // + s, -s) outside and (2 - s, s) inside. The outline therefore has six points, with a
        // minimum y of -0.1 and a maximum x of 2.1.
        profile(model, 240, shoelace(0, -.1, 2 + s, -s, 2.1, 1, 1.9, 1, 2 - s, s, 0, .1), 1e-9, 1e-9, 0, -.1, 2.1, 1);
        // the second rectangle is placed at (1, 0) and turned by 90 degrees
        profile(model, 250, .16, 1e-9, 1e-9, -.2, -.2, 1.1, .2);
        // turned by 90 degrees, scaled by 2, moved to (1, 1)
        profile(model, 260, .32, 1e-9, 1e-9, .8, .6, 1.2, 1.4);

        // The fifth point (9, 9) is never indexed, and the bounds 0..2, 0..1 show it is left out.
        // #113 has no segments, so its three points are taken in order and closed into a triangle
        // of area 0.5.
        model = IfcTestSupport.model("IFC4", "#110=IFCCARTESIANPOINTLIST2D(((0.,0.),(2.,0.),(2.,1.),(0.,1.),(9.,9.)));\n"
            + "#111=IFCINDEXEDPOLYCURVE(#110,(IFCLINEINDEX((1,2,3)),IFCLINEINDEX((3,4,1))),$);\n"
            + "#112=IFCCARTESIANPOINTLIST2D(((0.,0.),(1.,0.),(0.,1.)));\n#113=IFCINDEXEDPOLYCURVE(#112,$,$);\n"
            + ext(200, "IFCARBITRARYCLOSEDPROFILEDEF(.AREA.,$,#111)") + ext(210, "IFCARBITRARYCLOSEDPROFILEDEF(.AREA.,$,#113)"));
        profile(model, 200, 2, 1e-9, 1e-9, 0, 0, 2, 1);
        profile(model, 210, .5, 1e-9, 1e-9, 0, 0, 1, 1);
    }

    @Test
    public void revolvedSurfaceCurveSweptDiskAndObliqueSolids() throws Exception {
        String data = "#100=IFCRECTANGLEPROFILEDEF(.AREA.,$,#101,1.,1.);\n#101=IFCAXIS2PLACEMENT2D(#102,$);\n"
            + "#102=IFCCARTESIANPOINT((1.5,0.5));\n#103=IFCAXIS1PLACEMENT(#7,#104);\n#104=IFCDIRECTION((0.,1.,0.));\n"
            + "#105=IFCRECTANGLEPROFILEDEF(.AREA.,$,#106,0.2,0.1);\n#106=IFCAXIS2PLACEMENT2D(#107,$);\n"
            + "#107=IFCCARTESIANPOINT((0.,0.));\n#108=IFCPOLYLINE((#7,#109,#110));\n#109=IFCCARTESIANPOINT((2.,0.,0.));\n"
            + "#110=IFCCARTESIANPOINT((2.,1.,0.));\n#111=IFCPLANE(#6);\n#112=IFCLINE(#7,#113);\n#113=IFCVECTOR(#104,2.);\n"
            + "#114=IFCPLANE(#115);\n#115=IFCAXIS2PLACEMENT3D(#7,#9,$);\n#116=IFCCARTESIANPOINT((1.,0.,0.));\n"
            + "#117=IFCPOLYLINE((#7,#116));\n#118=IFCCIRCLE(#6,1.);\n#119=IFCDIRECTION((0.,1.,1.));\n"
            + item(200, "IFCREVOLVEDAREASOLID(#100,#6,#103,1.5707963267948966)")
            + item(210, "IFCSURFACECURVESWEPTAREASOLID(#105,#6,#108,0.,1.,#111)")
            + item(220, "IFCSURFACECURVESWEPTAREASOLID(#105,#6,#112,0.,1.,#114)")
            + item(230, "IFCSWEPTDISKSOLID(#117,0.1,$,0.,1.)")
            + item(240, "IFCSWEPTDISKSOLID(#117,0.1,0.05,0.,1.)")
            + item(250, "IFCSWEPTDISKSOLID(#118,0.1,0.05,0.,1.5707963267948966)")
            + item(260, "IFCEXTRUDEDAREASOLID(#105,#6,#119,1.)");
        // Each of the 4 steps of pi/8 sweeps the ring between radii 1 and 2 as triangle fans, with
        // area (2^2 - 1^2)/2 x sin(pi/8), over a height of 1 along y.
        IfcModel model = IfcTestSupport.model("IFC2X3", data);
        // x from 1 to 2, y from 0 to 1, a quarter turn about +y in 4 steps: towards -z
        check(model, 200, 4 * .5 * (4 - 1) * Math.sin(Math.PI / 8), 1e-9, 1e-9, 0, 0, -2, 2, 1, 0);
        // mitred along an L of 3 m; the profile's x axis follows the reference plane's normal (+z, then +x)
        check(model, 210, .02 * 3, 1e-9, 1e-9, 0, -.05, -.1, 2.05, 1, .1);
        // The line along +y has a vector of length 2, so parameters 0..1 reach y = 2. The
        // profile's .2 side follows the normal of plane #115, along x.
        check(model, 220, .02 * 2, 1e-9, 1e-9, -.1, 0, -.05, .1, 2, .05);
        // The disk has radius .1 and runs along 1 m. The inner radius .05 of #240 removes a core
        // while the bounds stay those of the outer disk.
        check(model, 230, ngon(.1, .1), 1e-9, .01, 0, -.1, -.1, 1, .1, .1);
        check(model, 240, ngon(.1, .1) - ngon(.05, .05), 1e-9, .01, 0, -.1, -.1, 1, .1, .1);
        // a quarter bend of radius 1 from (1, 0, 0) to (0, 1, 0), in 4 chords
        check(model, 250, (ngon(.1, .1) - ngon(.05, .05)) * 8 * Math.sin(Math.PI / 16), 1e-9, .01, -.02, -.02, -.1, 1.1, 1.1, .1);
        // a direction of length sqrt(2) still sweeps 1 m
        double h = Math.sqrt(.5);
        // An oblique prism keeps the volume of base area times height. The unit direction (0, h,
        // h) reaches z = h, giving .02 x h, and the tilt adds h to y.
        check(model, 260, .02 * h, 1e-9, 1e-9, -.1, -.05, 0, .1, .05 + h, h);
    }
}
