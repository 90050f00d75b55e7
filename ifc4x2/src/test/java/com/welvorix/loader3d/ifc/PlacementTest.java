/*
 * Checks that products built from short IFC texts land where their placements put them. Each test
 * compares the bounds (min x, y, z, max x, y, z) and volume that IfcTestSupport reports against
 * values worked out by hand. The helpers box and element write fixed runs of entity numbers from a
 * given id, so callers must keep those numbers free. The cases cover chained local placements, 2D
 * and 3D axis placements, grid placements in two schemas and in millimetres, and an opening that
 * cuts both its host and a part aggregated into the host.
 */
package com.welvorix.loader3d.ifc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.welvorix.ifctoolbox.ifcmodel.IfcModel;

import org.junit.Test;

/** Tests placements: local placement chains, axis placements, grid placements and openings. */
public class PlacementTest {

    /** An extruded rectangle #id (#id+1..#id+3) of x by y, its profile centred at (px,py), extruded by d along z. */
    private static String box(int id, double s, double x, double y, double px, double py, double d) {
        // Every length, including the profile centre and the depth, is multiplied by s, so s =
        // 1000 writes the same box in millimetres; box(103, 1, 1, 2, 0.5, 1, 3) spans x 0..1, y
        // 0..2, z 0..3 in its own frame.
        return "#" + id + "=IFCEXTRUDEDAREASOLID(#" + (id + 1) + ",#6,#8," + s * d + ");\n#" + (id + 1) + "=IFCRECTANGLEPROFILEDEF(.AREA.,$,#"
                + (id + 2) + "," + s * x + "," + s * y + ");\n#" + (id + 2) + "=IFCAXIS2PLACEMENT2D(#" + (id + 3) + ",$);\n#" + (id + 3)
                + "=IFCCARTESIANPOINT((" + s * px + "," + s * py + "));\n";
    }

    /** Element #id of the given class and attribute tail, with a body representation (#id+1, #id+2) of the item #id+3. */
    private static String element(String type, int id, int placement, String tail) {
        // The shape representation #id+2 lists #id+3 as its only item, so the element's box must
        // be written at id + 3. The tail follows the last written attribute, which lets IFC4
        // callers add ",$".
        return "#" + id + "=" + type + "('" + IfcTestSupport.guid(id) + "',$,$,$,$,#" + placement + ",#" + (id + 1) + ",$" + tail + ");\n#" + (id + 1)
                + "=IFCPRODUCTDEFINITIONSHAPE($,$,(#" + (id + 2) + "));\n#" + (id + 2) + "=IFCSHAPEREPRESENTATION(#2,'Body','SweptSolid',(#" + (id + 3) + "));\n";
    }

    private static void assertBounds(String message, double[] expected, IfcCadObject cadObject) {
        assertArrayEquals(message, expected, IfcTestSupport.bounds(cadObject), 1e-6);
    }

    @Test
    public void localPlacementChainAppliesParentAfterChild() throws Exception {
        // The child's shift (0, 5, 0) comes first, giving x 0..1, y 5..7. The parent's
        // RefDirection +y then maps (x, y) to (-y, x), giving x -7..-5, y 0..1. Its location adds
        // 10 to x, giving the expected 3..5.
        String data = IfcTestSupport.proxy(100, 112, "#103") + box(103, 1, 1, 2, 0.5, 1, 3)
                + "#110=IFCLOCALPLACEMENT(#10,#111);\n#111=IFCAXIS2PLACEMENT3D(#115,#8,#116);\n"
                + "#112=IFCLOCALPLACEMENT(#110,#113);\n#113=IFCAXIS2PLACEMENT3D(#114,$,$);\n"
                + "#114=IFCCARTESIANPOINT((0.,5.,0.));\n#115=IFCCARTESIANPOINT((10.,0.,0.));\n#116=IFCDIRECTION((0.,1.,0.));";
        IfcCadObject cadObject = IfcTestSupport.build(data, 100);
        assertBounds("turned +90 about z by the parent, then moved", new double[] { 3, 0, 0, 5, 1, 3 }, cadObject);
        assertEquals(6, IfcTestSupport.volume(cadObject), 1e-6);
    }

    @Test
    public void axisPlacementsTurnProfileAndSolid() throws Exception {
        String points = "#107=IFCCARTESIANPOINT((1.,0.));\n#108=IFCDIRECTION((0.,-1.));\n#109=IFCCARTESIANPOINT((1.,2.,3.));\n"
                + "#110=IFCDIRECTION((1.,0.,0.));\n#111=IFCDIRECTION((0.,3.,0.));\n#112=IFCDIRECTION((0.,0.,-1.));\n#113=IFCCARTESIANPOINT((0.,0.));\n";
        String[][] cases = {
            { "2D with RefDirection -y", "IFCAXIS2PLACEMENT2D(#107,#108)", "IFCAXIS2PLACEMENT3D(#7,$,$)" },
            { "3D with Axis +x, RefDirection 3 * +y", "IFCAXIS2PLACEMENT2D(#113,$)", "IFCAXIS2PLACEMENT3D(#109,#110,#111)" },
            { "3D with Axis -z only", "IFCAXIS2PLACEMENT2D(#113,$)", "IFCAXIS2PLACEMENT3D(#7,#112,$)" } };
        // Case 1: the profile x -1..1, y -0.5..0.5 is turned so that x runs along -y, then moved
        // by (1, 0), giving x 0.5..1.5, y -1..1. Case 2: local z runs along +x and local x along
        // +y, so local y is +z; the RefDirection's length 3 does not scale anything, as the volume
        // 6 shows, and (1, 2, 3) is added. Case 3: x stays +x, so only the depth flips, to z
        // -3..0.
        double[][] expected = { { 0.5, -1, 0, 1.5, 1, 3 }, { 1, 1, 2.5, 4, 3, 3.5 }, { -1, -0.5, -3, 1, 0.5, 0 } };
        for (int i = 0; i < cases.length; i++) {
            String data = IfcTestSupport.proxy(100, 10, "#103") + points + "#103=IFCEXTRUDEDAREASOLID(#104,#106,#8,3.);\n"
                    + "#104=IFCRECTANGLEPROFILEDEF(.AREA.,$,#105,2.,1.);\n#105=" + cases[i][1] + ";\n#106=" + cases[i][2] + ";";
            IfcCadObject cadObject = IfcTestSupport.build(data, 100);
            assertBounds(cases[i][0], expected[i], cadObject);
            assertEquals(cases[i][0], 6, IfcTestSupport.volume(cadObject), 1e-6);
        }
    }

    /** A grid of axes U1 (y=0), U2 (y=3), V1 (x=2); the proxy stands on U1/V1 offset by (1, 0.5, 0.25) and looks at U2/V1. */
    private static String gridData(double s, String gridTail, String refDirection) {
        // The intersection #111 of U1 and V1 is (2, 0). The expected bounds put the location at
        // (1.5, 1, 0.25): 1 to the left of U1, 0.5 to the left of V1, and 0.25 as the height. #112
        // is found the same way and lands at (1.5, 4), so the x axis points along +y.
        String data = IfcTestSupport.proxy(100, 110, "#103") + box(103, s, 2, 1, 1, 0.5, 1)
                + "#110=IFCGRIDPLACEMENT(#111," + refDirection + ");\n#111=IFCVIRTUALGRIDINTERSECTION((#121,#123),(" + s + "," + s * 0.5 + "," + s * 0.25 + "));\n"
                + "#112=IFCVIRTUALGRIDINTERSECTION((#122,#123),(" + s + "," + s * 0.5 + "));\n"
                + "#120=IFCGRID('" + IfcTestSupport.guid(120) + "',$,'Grid',$,$,#10,$,(#121,#122),(#123),$" + gridTail + ");\n"
                + "#121=IFCGRIDAXIS('U1',#124,.T.);\n#122=IFCGRIDAXIS('U2',#125,.T.);\n#123=IFCGRIDAXIS('V1',#126,.T.);\n";
        double[][] axes = { { -1, 0, 10, 0 }, { -1, 3, 10, 3 }, { 2, -1, 2, 10 } };
        for (int i = 0; i < 3; i++) {
            data += "#" + (124 + i) + "=IFCPOLYLINE((#" + (127 + 2 * i) + ",#" + (128 + 2 * i) + "));\n#" + (127 + 2 * i) + "=IFCCARTESIANPOINT((" + s * axes[i][0]
                    + "," + s * axes[i][1] + "));\n#" + (128 + 2 * i) + "=IFCCARTESIANPOINT((" + s * axes[i][2] + "," + s * axes[i][3] + "));\n";
        }
        return data;
    }

    @Test
    public void gridPlacementStandsOnOffsetIntersectionAndTurnsToReference() throws Exception {
        String milli = "IFCSIUNIT(*,.LENGTHUNIT.,.MILLI.,.METRE.)";
        String radian = "IFCSIUNIT(*,.PLANEANGLEUNIT.,$,.RADIAN.)";
        // The box x 0..2, y 0..1, with its x turned to +y and placed at (1.5, 1), spans x 0.5..1.5
        // and y 1..3.
        double[] turned = { 0.5, 1, 0.25, 1.5, 3, 1.25 };
        IfcCadObject[] cadObjects = {
            IfcTestSupport.build(IfcTestSupport.model("IFC2X3", gridData(1, "", "#112")), IfcTestSupport.guid(100)),
            IfcTestSupport.build(IfcTestSupport.model("IFC4", gridData(1, ",$", "#112")), IfcTestSupport.guid(100)),
            IfcTestSupport.build(IfcTestSupport.model("IFC2X3", milli, radian, gridData(1000, "", "#112")), IfcTestSupport.guid(100)),
            IfcTestSupport.build(IfcTestSupport.model("IFC2X3", gridData(1, "", "$")), IfcTestSupport.guid(100)),
            IfcTestSupport.build(IfcTestSupport.model("IFC4", gridData(1, ",$", "$")), IfcTestSupport.guid(100)) };
        String[] names = { "IFC2X3", "IFC4", "IFC2X3 in millimetres", "IFC2X3 without reference: along the first axis", "IFC4 without reference" };
        // Without a reference the x axis follows U1, which runs along +x, so the box is only
        // moved, not turned.
        double[] along = { 1.5, 1, 0.25, 3.5, 2, 1.25 };
        double[][] expected = { turned, turned, turned, along, along };
        for (int i = 0; i < cadObjects.length; i++) {
            assertBounds(names[i], expected[i], cadObjects[i]);
            assertEquals(names[i], 2, IfcTestSupport.volume(cadObjects[i]), 1e-6);
        }
    }

    @Test
    public void gridPlacementOnCircleFirstOffsetsByEachAxisOwnSense() throws Exception {
        // C runs counterclockwise, so where it meets R at (2, 0) its tangent is +y and its left
        // side faces the centre. The offset 0.5 therefore puts the location at (1.5, 0), and the
        // turned box spans x 0.5..1.5, y 0..2. R's offset is 0, so its .F. sense moves nothing.
        String data = IfcTestSupport.proxy(100, 110, "#103") + box(103, 1, 2, 1, 1, 0.5, 1)
                + "#110=IFCGRIDPLACEMENT(#111,$);\n#111=IFCVIRTUALGRIDINTERSECTION((#121,#122),(0.5,0.));\n"
                + "#121=IFCGRIDAXIS('C',#123,.T.);\n#122=IFCGRIDAXIS('R',#124,.F.);\n#123=IFCCIRCLE(#125,2.);\n"
                + "#124=IFCPOLYLINE((#126,#127));\n#125=IFCAXIS2PLACEMENT2D(#126,$);\n#126=IFCCARTESIANPOINT((0.,0.));\n"
                + "#127=IFCCARTESIANPOINT((5.,0.));";
        assertBounds("0.5 inside the circle, turned along its tangent", new double[] { 0.5, 0, 0, 1.5, 2, 1 }, IfcTestSupport.build(data, 100));
    }

    /** A wall 5 x 0.2 x 3 at (1,0,0) with an opening 1 x 2 placed relative to it, and a part of half its thickness decomposing it. */
    private static String wallData(String tail) {
        // The opening spans x 1.5..2.5, y -0.4..0.6, z 0..2 in its own frame, which sits 0.5 above
        // the wall's frame. It removes 1 x 0.2 x 2 = 0.4 from the wall's 3 and 1 x 0.1 x 2 = 0.2
        // from the part's 1.5, leaving 2.6 and 1.3. Only #150 ties the opening to the wall; the
        // part is linked to the wall through #151.
        return element("IFCWALLSTANDARDCASE", 100, 110, tail) + box(103, 1, 5, 0.2, 2.5, 0.1, 3)
                + element("IFCOPENINGELEMENT", 120, 112, tail) + box(123, 1, 1, 1, 2, 0.1, 2)
                + element("IFCBUILDINGELEMENTPART", 140, 110, tail) + box(143, 1, 5, 0.1, 2.5, 0.05, 3)
                + "#110=IFCLOCALPLACEMENT(#10,#111);\n#111=IFCAXIS2PLACEMENT3D(#114,$,$);\n#112=IFCLOCALPLACEMENT(#110,#113);\n"
                + "#113=IFCAXIS2PLACEMENT3D(#115,$,$);\n#114=IFCCARTESIANPOINT((1.,0.,0.));\n#115=IFCCARTESIANPOINT((0.,0.,0.5));\n"
                + "#150=IFCRELVOIDSELEMENT('" + IfcTestSupport.guid(150) + "',$,$,$,#100,#120);\n"
                + "#151=IFCRELAGGREGATES('" + IfcTestSupport.guid(151) + "',$,$,$,#100,(#140));";
    }

    @Test
    public void openingsCutHostAndPartsOfHost() throws Exception {
        String[][] files = { { "IFC2X3", "" }, { "IFC4", ",$" } };
        for (String[] file : files) {
            IfcModel model = IfcTestSupport.model(file[0], wallData(file[1]));
            IfcCadObject wall = IfcTestSupport.build(model, IfcTestSupport.guid(100));
            assertEquals(file[0] + " wall", 2.6, IfcTestSupport.volume(wall), 1e-6);
            // The opening stays inside the wall's outline, so the bounds are those of the uncut
            // wall.
            assertBounds(file[0] + " wall", new double[] { 1, 0, 0, 6, 0.2, 3 }, wall);
            assertEquals(file[0] + " part", 1.3, IfcTestSupport.volume(IfcTestSupport.build(model, IfcTestSupport.guid(140))), 1e-6);
        }
    }
}
