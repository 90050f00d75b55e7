package com.welvorix.loader3d.ifc;

import static com.welvorix.loader3d.ifc.IfcTestSupport.bounds;
import static com.welvorix.loader3d.ifc.IfcTestSupport.build;
import static com.welvorix.loader3d.ifc.IfcTestSupport.guid;
import static com.welvorix.loader3d.ifc.IfcTestSupport.model;
import static com.welvorix.loader3d.ifc.IfcTestSupport.ngon;
import static com.welvorix.loader3d.ifc.IfcTestSupport.proxy;
import static com.welvorix.loader3d.ifc.IfcTestSupport.volume;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Tests boundary and surface models: faceted breps, surface models, triangulated face sets, sectioned spines, mapped items. */
public class BrepTest {

    /**
     * Corner i takes x from b when bit 0 is set, y when bit 1 is set and z when bit 2 is set. For
     * example, corner 5 is (b.x, a.y, b.z).
     */
    private static final int[][] QUADS = { { 0, 2, 3, 1 }, { 4, 5, 7, 6 }, { 0, 1, 5, 4 }, { 2, 6, 7, 3 }, { 0, 4, 6, 2 }, { 1, 3, 7, 5 } };

    /** A face set #id of the given type: the box from a to b (#id+1 to #id+26), faces facing out, or in when inward. */
    private static String box(int id, String type, double[] a, double[] b, boolean inward) {
        // Points are #id+1 to #id+8. Face f uses loop #id+9+3f, bound #id+10+3f and face
        // #id+11+3f. For example, box(300, ...) lists faces #311 to #326.
        StringBuilder s = new StringBuilder("#" + id + "=" + type + "((");
        for (int f = 0; f < 6; f++) {
            s.append(f > 0 ? ",#" : "#").append(id + 11 + 3 * f);
        }
        s.append("));\n");
        for (int i = 0; i < 8; i++) {
            s.append("#" + (id + 1 + i) + "=IFCCARTESIANPOINT((" + ((i & 1) > 0 ? b : a)[0] + "," + ((i & 2) > 0 ? b : a)[1] + "," + ((i & 4) > 0 ? b : a)[2] + "));\n");
        }
        for (int f = 0; f < 6; f++) {
            int[] q = QUADS[f];
            int l = id + 9 + 3 * f;
            s.append("#" + l + "=IFCPOLYLOOP((#" + (id + 1 + q[0]) + ",#" + (id + 1 + q[1]) + ",#" + (id + 1 + q[2]) + ",#" + (id + 1 + q[3]) + "));\n");
            s.append("#" + (l + 1) + "=IFCFACEOUTERBOUND(#" + l + "," + (inward ? ".F." : ".T.") + ");\n#" + (l + 2) + "=IFCFACE((#" + (l + 1) + "));\n");
        }
        return s.toString();
    }

    private static void check(IfcCadObject o, double volume, double[] bounds) {
        // Every case must load without recorded errors.
        assertNull(o.getErrors());
        assertEquals(volume, volume(o), 1e-6);
        assertArrayEquals(bounds, bounds(o), 1e-6);
    }

    private static final double[] A = { 1, 1, 1 };
    private static final double[] B = { 3, 3, 3 };
    /**
     * Bounds are min x, y, z, then max x, y, z. The 2 m box has volume 2³ = 8.
     */
    private static final double[] BOX = { 1, 1, 1, 3, 3, 3 };

    @Test
    public void facetedBreps() throws Exception {
        check(build(proxy(100, 10, "#200") + "#200=IFCFACETEDBREP(#300);\n" + box(300, "IFCCLOSEDSHELL", A, B, false), 100), 8, BOX);
        // the void's faces point into it, away from the material; in IFC4 the brep with voids is a subtype of the brep
        String voids = "#200=IFCFACETEDBREPWITHVOIDS(#300,(#400));\n" + box(300, "IFCCLOSEDSHELL", A, B, false)
                + box(400, "IFCCLOSEDSHELL", new double[] { 1.5, 1.5, 1.5 }, new double[] { 2.5, 2.5, 2.5 }, true);
        // The 1 m³ void leaves 8 - 1 = 7.
        check(build(proxy(100, 10, "#200") + voids, 100), 7, BOX);
        check(build(model("IFC4", proxy(100, 10, "#200") + voids), guid(100)), 7, BOX);
    }

    @Test
    public void surfaceModels() throws Exception {
        String[] items = { "#200=IFCFACEBASEDSURFACEMODEL((#300));\n" + box(300, "IFCCONNECTEDFACESET", A, B, false),
            "#200=IFCSHELLBASEDSURFACEMODEL((#300));\n" + box(300, "IFCCLOSEDSHELL", A, B, false),
            "#200=IFCSHELLBASEDSURFACEMODEL((#300));\n" + box(300, "IFCOPENSHELL", A, B, false) };
        // An open shell whose faces still close the box gives the same volume 8.
        for (String item : items) {
            check(build(proxy(100, 10, "#200") + item, 100), 8, BOX);
        }
        // a 2 x 2 face at z = 3 less a 1 x 1 hole, its outline listed clockwise, reversed by its flag and listed after the hole
        String face = "#200=IFCFACEBASEDSURFACEMODEL((#201));\n#201=IFCCONNECTEDFACESET((#202));\n"
                + "#202=IFCFACE((#204,#203));\n#203=IFCFACEOUTERBOUND(#205,.F.);\n#204=IFCFACEBOUND(#206,.T.);\n"
                + "#205=IFCPOLYLOOP((#211,#214,#213,#212));\n#206=IFCPOLYLOOP((#215,#218,#217,#216));\n"
                + "#211=IFCCARTESIANPOINT((0.,0.,3.));\n#212=IFCCARTESIANPOINT((2.,0.,3.));\n#213=IFCCARTESIANPOINT((2.,2.,3.));\n#214=IFCCARTESIANPOINT((0.,2.,3.));\n"
                + "#215=IFCCARTESIANPOINT((0.5,0.5,3.));\n#216=IFCCARTESIANPOINT((1.5,0.5,3.));\n#217=IFCCARTESIANPOINT((1.5,1.5,3.));\n#218=IFCCARTESIANPOINT((0.5,1.5,3.));\n";
        // The expected 3 is the 2 x 2 face less its 1 x 1 hole.
        check(build(proxy(100, 10, "#200") + face, 100), 3, new double[] { 0, 0, 3, 2, 2, 3 });
    }

    @Test
    public void triangulatedFaceSet() throws Exception {
        // Indices are 1-based. The tetrahedron has legs 2, 3 and 1 from (1,1,1), so its volume is
        // 2 × 3 × 1 / 6 = 1.
        String set = "#200=IFCTRIANGULATEDFACESET(#201,$,.T.,((1,3,2),(1,2,4),(1,4,3),(2,3,4)),$);\n"
                + "#201=IFCCARTESIANPOINTLIST3D(((1.,1.,1.),(3.,1.,1.),(1.,4.,1.),(1.,1.,2.)));\n";
        check(build(model("IFC4", proxy(100, 10, "#200") + set), guid(100)), 1, new double[] { 1, 1, 1, 3, 4, 2 });
    }

    @Test
    public void sectionedSpines() throws Exception {
        // a 1 x 1 and a 2 x 2 section 2 m apart, a frustum of 14/3 m3, along +z and -z; then a 2 x 2 section less a 1 x 1 hole
        // wound like its outline; last less a circle of radius 0.5 (a 17-gon), counterclockwise like its outline
        String[] sections = { "#204=IFCRECTANGLEPROFILEDEF(.AREA.,$,#209,1.,1.);\n#205=IFCRECTANGLEPROFILEDEF(.AREA.,$,#209,2.,2.);\n",
            "#204=IFCARBITRARYPROFILEDEFWITHVOIDS(.AREA.,$,#211,(#212));\n#205=IFCARBITRARYPROFILEDEFWITHVOIDS(.AREA.,$,#211,(#212));\n",
            "#204=IFCARBITRARYPROFILEDEFWITHVOIDS(.AREA.,$,#211,(#220));\n#205=IFCARBITRARYPROFILEDEFWITHVOIDS(.AREA.,$,#211,(#220));\n"
                + "#220=IFCCIRCLE(#221,0.5);\n#221=IFCAXIS2PLACEMENT2D(#222,$);\n#222=IFCCARTESIANPOINT((1.,1.));\n" };
        // The frustum volume is h/3 · (A1 + A2 + √(A1·A2)) = 2/3 · (1 + 4 + 2) = 14/3. The centred
        // rectangles give x and y from -1 to 1. The hole case gives 2 · (4 - 1) = 6.
        double[][] expected = { { 14d / 3, -1, -1, 0, 1, 1, 2 }, { 14d / 3, -1, -1, -2, 1, 1, 0 }, { 6, 0, 0, 0, 2, 2, 2 },
            { 2 * (4 - ngon(.5, .5)), 0, 0, 0, 2, 2, 2 } };
        for (int i = 0; i < 4; i++) {
            String spine = "#200=IFCSECTIONEDSPINE(#201,(#204,#205),(#206,#207));\n#201=IFCCOMPOSITECURVE((#202),.F.);\n"
                    + "#202=IFCCOMPOSITECURVESEGMENT(.CONTINUOUS.,.T.,#203);\n#203=IFCPOLYLINE((#7,#208));\n" + sections[i < 2 ? 0 : i - 1]
                    + "#206=IFCAXIS2PLACEMENT3D(#7,$,$);\n#207=IFCAXIS2PLACEMENT3D(#208,$,$);\n#208=IFCCARTESIANPOINT((0.,0.," + (i == 1 ? -2 : 2) + ".));\n"
                    + "#209=IFCAXIS2PLACEMENT2D(#210,$);\n#210=IFCCARTESIANPOINT((0.,0.));\n#211=IFCPOLYLINE((#210,#213,#214,#215,#210));\n"
                    + "#212=IFCPOLYLINE((#216,#217,#218,#219,#216));\n#213=IFCCARTESIANPOINT((2.,0.));\n#214=IFCCARTESIANPOINT((2.,2.));\n"
                    + "#215=IFCCARTESIANPOINT((0.,2.));\n#216=IFCCARTESIANPOINT((0.5,0.5));\n#217=IFCCARTESIANPOINT((1.5,0.5));\n"
                    + "#218=IFCCARTESIANPOINT((1.5,1.5));\n#219=IFCCARTESIANPOINT((0.5,1.5));\n";
            double[] e = expected[i];
            check(build(proxy(100, 10, "#200") + spine, 100), e[0], new double[] { e[1], e[2], e[3], e[4], e[5], e[6] });
        }
    }

    @Test
    public void mappedItems() throws Exception {
        // a 1 m cube mapped by a uniform scale 2; scaled 2, 3, 4 along axes turned 90 degrees about z; nested in a map placed at z = 1;
        // last a 1 x 2 x 1 block turned 90 degrees about z by its map's origin, then moved by the target
        String[] targets = { "IFCCARTESIANTRANSFORMATIONOPERATOR3D($,$,#202,2.,$)",
            "IFCCARTESIANTRANSFORMATIONOPERATOR3DNONUNIFORM(#203,#204,#202,2.,#8,3.,4.)", "IFCCARTESIANTRANSFORMATIONOPERATOR3D($,$,#202,2.,$)",
            "IFCCARTESIANTRANSFORMATIONOPERATOR3D($,$,#202,$,$)" };
        String[] origins = { "#6", "#6", "#6", "#214" };
        String[] items = { "#207=IFCBLOCK(#6,1.,1.,1.);\n", "#207=IFCBLOCK(#6,1.,1.,1.);\n",
            "#207=IFCMAPPEDITEM(#208,#209);\n#208=IFCREPRESENTATIONMAP(#210,#211);\n#209=IFCCARTESIANTRANSFORMATIONOPERATOR3D($,$,#7,$,$);\n"
                + "#210=IFCAXIS2PLACEMENT3D(#212,$,$);\n#211=IFCSHAPEREPRESENTATION(#2,'Body','CSG',(#213));\n"
                + "#212=IFCCARTESIANPOINT((0.,0.,1.));\n#213=IFCBLOCK(#6,1.,1.,1.);\n",
            "#207=IFCBLOCK(#6,1.,2.,1.);\n#214=IFCAXIS2PLACEMENT3D(#7,#8,#203);\n" };
        // Case 0 is a cube scaled 2 at x = 5, giving 8. Case 1 gives 2 × 3 × 4 = 24 and extends 3
        // along -x from x = 5. Case 2 is lifted by the inner map's z = 1 scaled 2. Case 3 is a
        // turned 1 x 2 block, spanning x 3 to 5.
        double[][] expected = { { 8, 5, 0, 0, 7, 2, 2 }, { 24, 2, 0, 0, 5, 2, 4 }, { 8, 5, 0, 2, 7, 2, 4 }, { 2, 3, 0, 0, 5, 1, 1 } };
        for (int i = 0; i < 4; i++) {
            String map = "#200=IFCMAPPEDITEM(#201,#205);\n#201=IFCREPRESENTATIONMAP(" + origins[i] + ",#206);\n#202=IFCCARTESIANPOINT((5.,0.,0.));\n"
                    + "#203=IFCDIRECTION((0.,1.,0.));\n#204=IFCDIRECTION((-1.,0.,0.));\n#205=" + targets[i] + ";\n"
                    + "#206=IFCSHAPEREPRESENTATION(#2,'Body','CSG',(#207));\n" + items[i];
            double[] e = expected[i];
            check(build(proxy(100, 10, "#200") + map, 100), e[0], new double[] { e[1], e[2], e[3], e[4], e[5], e[6] });
        }
    }
}
