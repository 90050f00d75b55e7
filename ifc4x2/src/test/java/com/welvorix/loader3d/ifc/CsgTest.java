package com.welvorix.loader3d.ifc;

import static com.welvorix.loader3d.ifc.IfcTestSupport.bounds;
import static com.welvorix.loader3d.ifc.IfcTestSupport.build;
import static com.welvorix.loader3d.ifc.IfcTestSupport.proxy;
import static com.welvorix.loader3d.ifc.IfcTestSupport.volume;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welvorix.loader3d.core.NotSupportedException;

import org.junit.Test;

/** Tests CSG: primitives, CSG solids, boolean results and clipping by half-spaces. */
public class CsgTest {

    /** Builds a proxy holding item #200 with the given entities and checks its volume and bounds. */
    private static void check(String data, double volume, double tolerance, double... bounds) throws Exception {
        IfcCadObject o = build(proxy(100, 10, "#200") + data, 100);
        assertNull(o.getErrors());
        // Volume tolerance is relative, tolerance times the expected volume; the bounds tolerance
        // is absolute.
        assertEquals(volume, volume(o), volume * tolerance);
        assertArrayEquals(bounds, bounds(o), tolerance);
    }

    private static String point(int id, double x, double y, double z) {
        return "#" + id + "=IFCCARTESIANPOINT((" + x + "," + y + "," + z + "));\n";
    }

    @Test
    public void primitives() throws Exception {
        // placed at (1, 2, 3); the cone's axis along +x; the odd ones inside an IfcCsgSolid; round ones are polygons
        String[] items = { "IFCBLOCK(#201,1.,2.,3.)", "IFCRECTANGULARPYRAMID(#201,2.,3.,1.5)", "IFCRIGHTCIRCULARCONE(#203,3.,1.)",
            "IFCRIGHTCIRCULARCYLINDER(#201,2.,1.)", "IFCSPHERE(#201,1.)" };
        // Each row is the volume, then min x, y, z and max x, y, z. The pyramid's base is 2 x 3
        // and its height 1.5, so 2 * 3 * 1.5 / 3 = 3. The cylinder is centred in x and y on (1, 2,
        // 3), and the sphere is centred on it.
        double[][] expected = { { 6, 1, 2, 3, 2, 4, 6 }, { 3, 1, 2, 3, 3, 5, 4.5 }, { Math.PI, 1, 1, 2, 4, 3, 4 },
            { 2 * Math.PI, 0, 1, 3, 2, 3, 5 }, { 4 * Math.PI / 3, 0, 1, 2, 2, 3, 4 } };
        for (int i = 0; i < items.length; i++) {
            // #203 takes +x (#9) as its axis and +z (#8) as its reference direction, which turns
            // the cone.
            String data = (i % 2 == 0 ? "#200=" : "#200=IFCCSGSOLID(#204);\n#204=") + items[i] + ";\n#201=IFCAXIS2PLACEMENT3D(#202,$,$);\n"
                    + point(202, 1, 2, 3) + "#203=IFCAXIS2PLACEMENT3D(#202,#9,#8);\n";
            double[] e = expected[i];
            // The flat-faced block and pyramid are exact. The cone and cylinder get 0.05 and the
            // sphere 0.1, because their faceted shapes differ from the exact formulas.
            check(data, e[0], i < 2 ? 1e-9 : i < 4 ? 0.05 : 0.1, e[1], e[2], e[3], e[4], e[5], e[6]);
        }
    }

    @Test
    public void booleanResults() throws Exception {
        // unit cubes at x = 0 and x = 0.5; the union inside an IfcCsgSolid; last, the union less its upper half
        String blocks = "#201=IFCBLOCK(#6,1.,1.,1.);\n#202=IFCBLOCK(#203,1.,1.,1.);\n#203=IFCAXIS2PLACEMENT3D(#204,$,$);\n" + point(204, 0.5, 0, 0)
                + "#205=IFCBLOCK(#206,2.,2.,1.);\n#206=IFCAXIS2PLACEMENT3D(#207,$,$);\n" + point(207, 0, 0, 0.5);
        // The cubes overlap on 0.5 <= x <= 1, so the union is 1 + 1 - 0.5 = 1.5 and spans x from 0
        // to 1.5.
        check("#200=IFCCSGSOLID(#208);\n#208=IFCBOOLEANRESULT(.UNION.,#201,#202);\n" + blocks, 1.5, 1e-9, 0, 0, 0, 1.5, 1, 1);
        check("#200=IFCBOOLEANRESULT(.INTERSECTION.,#201,#202);\n" + blocks, 0.5, 1e-9, 0.5, 0, 0, 1, 1, 1);
        check("#200=IFCBOOLEANRESULT(.DIFFERENCE.,#201,#202);\n" + blocks, 0.5, 1e-9, 0, 0, 0, 0.5, 1, 1);
        // #205 covers x and y from 0 to 2 and z from 0.5 to 1.5, so the union keeps only z below
        // 0.5: 1.5 * 1 * 0.5 = 0.75.
        check("#200=IFCBOOLEANRESULT(.DIFFERENCE.,#208,#205);\n#208=IFCBOOLEANRESULT(.UNION.,#201,#202);\n" + blocks, 0.75, 1e-9, 0, 0, 0, 1.5, 1, 0.5);
    }

    /** A 2 x 2 x 3 box (#201) centred on the z axis, its base at z = 0, and the plane #205 at height z with normal +z. */
    private static String clipped(double z, String halfSpace) {
        return "#200=IFCBOOLEANCLIPPINGRESULT(.DIFFERENCE.,#201,#204);\n#201=IFCEXTRUDEDAREASOLID(#202,#6,#8,3.);\n"
                + "#202=IFCRECTANGLEPROFILEDEF(.AREA.,$,#203,2.,2.);\n#203=IFCAXIS2PLACEMENT2D(#7,$);\n#204=" + halfSpace + ";\n"
                + "#205=IFCPLANE(#206);\n#206=IFCAXIS2PLACEMENT3D(#207,#8,#9);\n" + point(207, 0, 0, z);
    }

    @Test
    public void halfSpaces() throws Exception {
        // AgreementFlag true: the normal points away from the material, so the part above the plane stays
        check(clipped(1.5, "IFCHALFSPACESOLID(#205,.T.)"), 6, 1e-9, -1, -1, 1.5, 1, 1, 3);
        // With the flag false the other side stays: the part below the plane, again 2 * 2 * 1.5 =
        // 6.
        check(clipped(1.5, "IFCHALFSPACESOLID(#205,.F.)"), 6, 1e-9, -1, -1, 0, 1, 1, 1.5);
        // bounded to x > 0.5 by a polygon placed at x = 0.5: removes 0.5 x 2 x 2 above z = 1, or 0.5 x 2 x 1 below
        String bounded = "#208=IFCAXIS2PLACEMENT3D(#209,#8,#9);\n" + point(209, 0.5, 0, 0)
                + "#210=IFCPOLYLINE((#211,#212,#213,#214,#211));\n#211=IFCCARTESIANPOINT((0.,-5.));\n"
                + "#212=IFCCARTESIANPOINT((5.,-5.));\n#213=IFCCARTESIANPOINT((5.,5.));\n#214=IFCCARTESIANPOINT((0.,5.));\n";
        // The box is 2 * 2 * 3 = 12, less 0.5 x 2 x 2 above the plane, giving 10. The bounds are
        // unchanged because the rest still reaches every face of the box.
        check(clipped(1, "IFCPOLYGONALBOUNDEDHALFSPACE(#205,.F.,#208,#210)") + bounded, 10, 1e-9, -1, -1, 0, 1, 1, 3);
        // With the flag true the cut is 0.5 x 2 x 1 below the plane instead: 12 - 1 = 11.
        check(clipped(1, "IFCPOLYGONALBOUNDEDHALFSPACE(#205,.T.,#208,#210)") + bounded, 11, 1e-9, -1, -1, 0, 1, 1, 3);
    }

    @Test
    public void halfSpaceOperandsRejected() throws Exception {
        // only a difference takes a half-space, and only as its second operand
        String[] results = { "IFCBOOLEANRESULT(.UNION.,#201,#204)", "IFCBOOLEANRESULT(.INTERSECTION.,#201,#204)", "IFCBOOLEANRESULT(.DIFFERENCE.,#204,#201)" };
        // A union, or a half-space as the first operand, is refused as illegal; an intersection is
        // not supported.
        Class<?>[] errors = { IllegalArgumentException.class, NotSupportedException.class, IllegalArgumentException.class };
        for (int i = 0; i < results.length; i++) {
            // Swaps the clipping result for a plain boolean result over the same box #201 and
            // half-space #204.
            IfcCadObject o = build(proxy(100, 10, "#200") + clipped(1, "IFCHALFSPACESOLID(#205,.T.)").replace("IFCBOOLEANCLIPPINGRESULT(.DIFFERENCE.,#201,#204)", results[i]), 100);
            // No shape is left over from either operand, and exactly one error is reported.
            assertTrue(o.getShapes().isEmpty());
            assertEquals(1, o.getErrors().size());
            assertTrue(errors[i].isInstance(o.getErrors().iterator().next()));
        }
    }
}
