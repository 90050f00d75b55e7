/*
 * Builds small IFC models from STEP text with the helpers below and IfcTestSupport, has the loader
 * build one product, and checks the Appearance of that product's solids. Entity numbers follow a
 * block layout: the shared profile #20–#22 from common(), style blocks at #30, #40 and upward, and
 * products at #100 + 10·i with their items a few numbers higher. The tests cover which colour
 * source wins, the diffuse colour, class looks with transparency, per-class standard colours, and
 * the fusing of solids that share one look.
 */
package com.welvorix.loader3d.ifc;

import static org.junit.Assert.assertEquals;

import com.welvorix.gm3d.core.Appearance;
import com.welvorix.gm3d.core.Solid;
import com.welvorix.gm3d.core.TriSolid;
import com.welvorix.ifctoolbox.ifc.IfcBuildingElementPart;
import com.welvorix.ifctoolbox.ifc.IfcElement;
import com.welvorix.ifctoolbox.ifc.IfcProduct;
import com.welvorix.ifctoolbox.ifcmodel.IfcModel;

import java.awt.Color;

import org.junit.Test;

/** Tests the colours and alphas the loader gives to solids, and the fusing of solids of one look. */
public class AppearanceTest {

    /**
     * Expected class colour of a proxy that no style reaches, and the colour of the unstyled cubes
     * in the fusing test.
     */
    private static final Color GREY = new Color(.6f, .6f, .6f);

    /** A unit cube #id extruded from the shared profile #20. */
    private static String cube(int id) {
        // With the 1 x 1 rectangle #20 and depth 1, each cube encloses a volume of 1, which the
        // fusing test relies on.
        return "#" + id + "=IFCEXTRUDEDAREASOLID(#20,#6,#8,1.);\n";
    }

    /** Colour #id, rendering #id+1 with the given transparency, surface style #id+2, assignment #id+3. */
    private static String style(int id, String rgb, String transparency) {
        // Styled items point at #id+3 (the assignment) for IFC2X3 and at #id+2 (the surface style
        // itself) for IFC4; the priority test picks between them with schema[2].
        return "#" + id + "=IFCCOLOURRGB($," + rgb + ");\n#" + (id + 1) + "=IFCSURFACESTYLERENDERING(#" + id + "," + transparency
                + ",$,$,$,$,$,$,.NOTDEFINED.);\n#" + (id + 2) + "=IFCSURFACESTYLE($,.BOTH.,(#" + (id + 1) + "));\n#" + (id + 3)
                + "=IFCPRESENTATIONSTYLEASSIGNMENT((#" + (id + 2) + "));\n";
    }

    /** An element #id of the given class and attribute tail holding the cube #id+3. */
    private static String element(String type, int id, String tail) {
        // The tail fills the class-specific attributes after Representation, so each IFC class
        // needs its own tail to be parsed.
        return "#" + id + "=" + type + "('" + IfcTestSupport.guid(id) + "',$,$,$,$,#10,#" + (id + 1) + "," + tail + ");\n#" + (id + 1)
                + "=IFCPRODUCTDEFINITIONSHAPE($,$,(#" + (id + 2) + "));\n#" + (id + 2) + "=IFCSHAPEREPRESENTATION(#2,'Body','Test',(#"
                + (id + 3) + "));\n" + cube(id + 3);
    }

    private static String common() {
        return "#20=IFCRECTANGLEPROFILEDEF(.AREA.,$,#21,1.,1.);\n#21=IFCAXIS2PLACEMENT2D(#22,$);\n#22=IFCCARTESIANPOINT((0.,0.));\n";
    }

    /**
     * Fails unless the product with guid(id) yields exactly one solid, so a fused or split result
     * can't hide the appearance being checked.
     */
    private static Appearance appearance(IfcModel model, int id) {
        IfcCadObject cadObject = IfcTestSupport.build(model, IfcTestSupport.guid(id));
        assertEquals(1, cadObject.getShapes().size());
        return ((TriSolid) cadObject.getShapes().iterator().next()).getAppearance();
    }

    /**
     * Alpha is a float, so it is compared with a tolerance; the colour must match exactly.
     */
    private static void assertLook(String message, Color color, float alpha, Appearance appearance) {
        assertEquals(message, color, appearance.getColor());
        assertEquals(message, alpha, appearance.getAlpha(), 1e-6);
    }

    @Test
    public void sourcesAreTakenInPriorityOrder() throws Exception {
        String[] names = { "styled item", "material", "type's material", "item layer", "representation layer", "class colour" };
        Color[] colors = { Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.MAGENTA, GREY };
        // Each row holds the schema name, the extra IFCMATERIAL attributes that schema needs, and
        // the offset of the style entity that a styled item references.
        String[][] schemas = { { "IFC2X3", "", "3" }, { "IFC4", ",$,$", "2" } };
        for (String[] schema : schemas) {
            String data = common() + style(30, "1.,0.,0.", "$") + style(40, "0.,1.,0.", "$") + style(50, "0.,0.,1.", "$")
                    + style(60, "1.,1.,0.", "$") + style(70, "1.,0.,1.", "$");
            for (int i = 0; i < 6; i++) {
                // Proxy i owns item 103 + 10·i, so proxy 100 is reached by every source, proxy 110
                // by all but the styled item, and proxy 150 by none. Each proxy should therefore
                // show the colour of the strongest source that reaches it.
                data += IfcTestSupport.proxy(100 + 10 * i, 10, "#" + (103 + 10 * i)) + cube(103 + 10 * i);
            }
            int style = Integer.parseInt(schema[2]);
            // The items layer uses the yellow surface style #62 and the representation layer uses
            // the magenta #72, both listed directly instead of through an assignment.
            data += "#80=IFCSTYLEDITEM(#103,(#" + (30 + style) + "),$);\n"
                    + "#81=IFCMATERIAL('green'" + schema[1] + ");\n#82=IFCMATERIALDEFINITIONREPRESENTATION($,$,(#83),#81);\n"
                    + "#83=IFCSTYLEDREPRESENTATION(#2,$,$,(#84));\n#84=IFCSTYLEDITEM($,(#" + (40 + style) + "),$);\n"
                    + "#85=IFCRELASSOCIATESMATERIAL('" + IfcTestSupport.guid(85) + "',$,$,$,(#100,#110),#81);\n"
                    + "#86=IFCBUILDINGELEMENTPROXYTYPE('" + IfcTestSupport.guid(86) + "',$,'T',$,$,$,$,$,$,.NOTDEFINED.);\n"
                    + "#87=IFCRELDEFINESBYTYPE('" + IfcTestSupport.guid(87) + "',$,$,$,(#100,#110,#120),#86);\n"
                    + "#88=IFCMATERIAL('blue'" + schema[1] + ");\n#89=IFCMATERIALDEFINITIONREPRESENTATION($,$,(#90),#88);\n"
                    + "#90=IFCSTYLEDREPRESENTATION(#2,$,$,(#91));\n#91=IFCSTYLEDITEM($,(#" + (50 + style) + "),$);\n"
                    + "#92=IFCRELASSOCIATESMATERIAL('" + IfcTestSupport.guid(92) + "',$,$,$,(#86),#88);\n"
                    + "#93=IFCPRESENTATIONLAYERWITHSTYLE('items',$,(#103,#113,#123,#133),$,.T.,.F.,.F.,(#62));\n"
                    + "#94=IFCPRESENTATIONLAYERWITHSTYLE('reps',$,(#102,#112,#122,#132,#142),$,.T.,.F.,.F.,(#72));";
            IfcModel model = IfcTestSupport.model(schema[0], data);
            for (int i = 0; i < 6; i++) {
                assertLook(schema[0] + " " + names[i], colors[i], 1f, appearance(model, 100 + 10 * i));
            }
            // without an item, the representation's layer still applies
            IfcProduct product = IfcTestSupport.product(model, IfcTestSupport.guid(140));
            assertLook(schema[0] + " no item", Color.MAGENTA, 1f,
                    AppearanceLoader.getAppearance(product, product.getRepresentation().getRepresentations().get(0), null));
        }
    }

    @Test
    public void renderingDiffuseColourIsScaledFromRatios() throws Exception {
        // The surface colour #30 is red and the diffuse colour #32 is given separately, so the
        // test checks that the two stay apart.
        String data = common() + IfcTestSupport.proxy(100, 10, "#103") + cube(103) + "#30=IFCCOLOURRGB($,1.,0.,0.);\n"
                + "#31=IFCSURFACESTYLERENDERING(#30,$,#32,$,$,$,$,$,.NOTDEFINED.);\n#32=IFCCOLOURRGB($,0.8,0.4,0.2);\n"
                + "#33=IFCSURFACESTYLE($,.BOTH.,(#31));\n#34=IFCPRESENTATIONSTYLEASSIGNMENT((#33));\n#80=IFCSTYLEDITEM(#103,(#34),$);";
        Appearance expected = new Appearance(Color.RED);
        // 0.8, 0.4 and 0.2 times 255 give 204, 102 and 51.
        expected.setDiffuseColor(new Color(204, 102, 51));
        assertEquals(expected, appearance(IfcTestSupport.model("IFC2X3", data), 100));
    }

    @Test
    public void spacesCurtainWallsAndWindowsKeepTheirClassLook() throws Exception {
        // All four styled items use the red assignment #33 with transparency 0.25. The wall has no
        // style.
        String data = common() + style(30, "1.,0.,0.", "0.25") + element("IFCSPACE", 100, "$,.ELEMENT.,.INTERNAL.,$")
                + element("IFCCURTAINWALL", 110, "$") + element("IFCWINDOW", 120, "$,$,$") + IfcTestSupport.proxy(130, 10, "#133")
                + cube(133) + element("IFCWALLSTANDARDCASE", 140, "$")
                + "#80=IFCSTYLEDITEM(#103,(#33),$);\n#81=IFCSTYLEDITEM(#113,(#33),$);\n#82=IFCSTYLEDITEM(#123,(#33),$);\n#83=IFCSTYLEDITEM(#133,(#33),$);";
        IfcModel model = IfcTestSupport.model("IFC2X3", data);
        // Red with transparency 0.25 gives alpha 0.75 on the proxy. The space, the curtain wall
        // and the window expect alpha 0.6 instead, and the curtain wall expects its own colour
        // instead of red.
        assertLook("space", new Color(.8f, 0f, 0f), .6f, appearance(model, 100));
        assertLook("curtain wall", new Color(.7f, .76f, .87f), .6f, appearance(model, 110));
        assertLook("window", Color.RED, .6f, appearance(model, 120));
        assertLook("styled proxy with transparency 0.25", Color.RED, .75f, appearance(model, 130));
        assertLook("wall", new Color(.8f, .8f, .8f), 1f, appearance(model, 140));
    }

    @Test
    public void standardColourReachesSubclassesWithoutOwnColour() throws Exception {
        Color color = new Color(10, 20, 30);
        // The standard colour is static state, so the finally block removes it again to keep it
        // out of the other tests.
        AppearanceLoader.setStandardColor(IfcElement.class, color);
        try {
            IfcModel model = IfcTestSupport.model("IFC2X3", common() + IfcTestSupport.proxy(100, 10, "#103") + cube(103)
                    + element("IFCWINDOW", 110, "$,$,$") + element("IFCBUILDINGELEMENTPART", 120, "$"));
            assertLook("proxy", color, 1f, appearance(model, 100));
            assertLook("part", color, 1f, appearance(model, 120));
            assertLook("window keeps its own", new Color(.25f, .8f, .9f), .6f, appearance(model, 110));
            // IfcBuildingElementPart has no colour of its own, so the lookup falls through to the
            // colour set on IfcElement.
            assertEquals(color, AppearanceLoader.getStandardColor(IfcBuildingElementPart.class));
        } finally {
            AppearanceLoader.getStandardColors().remove(IfcElement.class);
        }
    }

    @Test
    public void solidsOfOneLookAreFused() throws Exception {
        // The cubes sit at x = 0, 2 and 4 and do not overlap. Only #105 is styled red, so #103 and
        // #104 share the grey class look.
        String data = common() + style(30, "1.,0.,0.", "$") + IfcTestSupport.proxy(100, 10, "#103,#104,#105") + cube(103)
                + "#104=IFCEXTRUDEDAREASOLID(#20,#106,#8,1.);\n#105=IFCEXTRUDEDAREASOLID(#20,#107,#8,1.);\n"
                + "#106=IFCAXIS2PLACEMENT3D(#108,$,$);\n#107=IFCAXIS2PLACEMENT3D(#109,$,$);\n"
                + "#108=IFCCARTESIANPOINT((2.,0.,0.));\n#109=IFCCARTESIANPOINT((4.,0.,0.));\n#80=IFCSTYLEDITEM(#105,(#33),$);";
        IfcCadObject cadObject = IfcTestSupport.build(data, 100);
        assertEquals("two grey cubes fused, the red one apart", 2, cadObject.getShapes().size());
        int grey = 0;
        for (Solid solid : cadObject.getShapes()) {
            grey += ((TriSolid) solid).getAppearance().getColor().equals(GREY) ? 1 : 0;
        }
        assertEquals(1, grey);
        // Three unit cubes give volume 3, whether or not two of them have been fused.
        assertEquals(3, IfcTestSupport.volume(cadObject), 1e-6);
    }
}
