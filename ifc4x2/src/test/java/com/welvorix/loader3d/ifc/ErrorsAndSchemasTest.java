/*
 * Checks that IfcLoader reports unsupported solids and failing booleans against the product that
 * owns them, and that one model reads alike in every accepted schema. Loaded runs a whole load
 * with itself registered as the global error listener, then walks the finished CAD tree and files
 * each node by the number decoded from its product's GlobalId; errors are filed under the same
 * numbers. IfcTestSupport.guid makes entity #n's GlobalId the zero-padded n, so these keys equal
 * entity numbers. The boolean test changes the static Loader.CATCH_CSG_ERRORS and sets it back to
 * false in a finally block.
 */
package com.welvorix.loader3d.ifc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welvorix.gm3d.core.TriSolid;
import com.welvorix.ifctoolbox.ifc.IfcRoot;
import com.welvorix.loader3d.core.CadTreeNode;
import com.welvorix.loader3d.core.Loader;
import com.welvorix.loader3d.core.LoaderListener;
import com.welvorix.loader3d.core.NotSupportedException;
import com.welvorix.step.parser.util.ProgressEvent;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** Job 8: solids not supported, failing booleans, and one file read in each schema. */
public class ErrorsAndSchemasTest {

    /** A unit square profile #900 and a unit box #910 at the origin. */
    static final String SHAPES = "#900=IFCRECTANGLEPROFILEDEF(.AREA.,$,#901,1.,1.);\n#901=IFCAXIS2PLACEMENT2D(#902,$);\n"
            + "#902=IFCCARTESIANPOINT((0.5,0.5));\n#910=IFCBLOCK(#6,1.,1.,1.);\n";

    /** A model loaded by IfcLoader: the node of each product and the errors reported for it, by entity id. */
    static class Loaded implements LoaderListener {
        /**
         * One node per product number, including the project root: its GlobalId
         * '0000000000000000000001' gives key 1.
         */
        final Map<Integer, CadTreeNode> nodes = new HashMap<Integer, CadTreeNode>();
        /**
         * A product that reported nothing has no key here, not an empty list.
         */
        final Map<Integer, List<Throwable>> errors = new HashMap<Integer, List<Throwable>>();

        /**
         * The listener is added before interpretModel and removed in a finally block, so a failing
         * load does not leave it on Loader's static listener list for later tests.
         */
        Loaded(String schema, String data) throws Exception {
            IfcLoader loader = new IfcLoader();
            Loader.addErrorListener(this);
            try {
                loader.interpretModel(IfcTestSupport.model(schema, data));
            } finally {
                Loader.removeErrorListener(this);
            }
            // The tree is indexed only after interpretModel returns, starting from the root.
            add(loader.getRootCadTreeNode());
        }

        /**
         * Depth first; a later node with the same number replaces an earlier one.
         */
        private void add(CadTreeNode node) {
            nodes.put(id(node.getProduct()), node);
            for (CadTreeNode child : node.getChildren()) add(child);
        }

        /**
         * Parses the decoded GlobalId as a decimal integer, e.g. guid(100)
         * "0000000000000000000100" gives 100; a non-numeric GlobalId throws NumberFormatException.
         */
        static Integer id(Object product) {
            return Integer.valueOf(((IfcRoot) product).getGlobalId().getDecodedValue());
        }

        /**
         * Progress is not needed here.
         */
        public void progressChanged(ProgressEvent event) {
        }

        /**
         * Synchronized so the check-then-put and the add stay together if reports come from more
         * than one thread.
         */
        public synchronized void errorOccurred(Object product, Throwable error) {
            // The list for a product is created on its first error.
            if (!errors.containsKey(id(product))) errors.put(id(product), new ArrayList<Throwable>());
            errors.get(id(product)).add(error);
        }

        /**
         * Null when no node has that number; a ClassCastException when the node is not an
         * IfcCadObject.
         */
        IfcCadObject cad(int id) {
            return (IfcCadObject) nodes.get(id);
        }

        /** The one error reported for product #id. */
        Throwable error(int id) {
            // Exactly one error must have been filed for the product; the assertion message names
            // it.
            assertEquals("errors of #" + id, 1, errors.get(id).size());
            return errors.get(id).get(0);
        }
    }

    /**
     * Writes a relationship with GlobalId, three unset attributes, then from and to as the fifth
     * and sixth attributes, in the order given.
     */
    static String rel(int id, String type, String from, String to) {
        return "#" + id + "=IFC" + type + "('" + IfcTestSupport.guid(id) + "',$,$,$," + from + "," + to + ");\n";
    }

    /**
     * A tapered extrusion, a tapered revolution and an advanced brep, each the only item of its
     * own proxy.
     */
    @Test
    public void reportsUnsupportedSolidsForTheirProduct() throws Exception {
        Loaded loaded = new Loaded("IFC4", SHAPES
                + IfcTestSupport.proxy(100, 10, "#103") + "#103=IFCEXTRUDEDAREASOLIDTAPERED(#900,#6,#8,1.,#900);\n"
                + IfcTestSupport.proxy(200, 10, "#203") + "#203=IFCREVOLVEDAREASOLIDTAPERED(#900,#6,#204,1.,#900);\n"
                + "#204=IFCAXIS1PLACEMENT(#7,#9);\n"
                + IfcTestSupport.proxy(300, 10, "#303") + "#303=IFCADVANCEDBREP(#304);\n#304=IFCCLOSEDSHELL((#305));\n"
                + "#305=IFCADVANCEDFACE((#306),#307,.T.);\n#306=IFCFACEOUTERBOUND(#308,.T.);\n#307=IFCPLANE(#6);\n"
                + "#308=IFCPOLYLOOP((#7,#309,#310));\n#309=IFCCARTESIANPOINT((1.,0.,0.));\n#310=IFCCARTESIANPOINT((0.,1.,0.));\n");
        // Each product gets exactly one NotSupportedException and keeps no shapes.
        for (int id : new int[] { 100, 200, 300 }) {
            assertTrue("#" + id, loaded.error(id) instanceof NotSupportedException);
            assertTrue("#" + id, loaded.cad(id).getShapes().isEmpty());
        }
    }

    /**
     * A half-space whose plane has no normal (#100), an opening (#200) and a subtracted operand
     * (#300) whose position has no axis, so its points are not numbers.
     */
    @Test
    public void failingBooleanKeepsTheUncutSolidOnlyWhenCaught() throws Exception {
        // Placement #920 has an all-zero axis direction; the half-space plane of #100, the opening
        // block #923 of #200's opening and the subtracted block of #300 all sit on it, while every
        // first operand is the unit box #910.
        String data = SHAPES + "#920=IFCAXIS2PLACEMENT3D(#921,#922,$);\n#921=IFCCARTESIANPOINT((0.,0.,0.5));\n"
                + "#922=IFCDIRECTION((0.,0.,0.));\n#923=IFCBLOCK(#920,0.5,0.5,2.);\n"
                + IfcTestSupport.proxy(100, 10, "#103") + "#103=IFCBOOLEANRESULT(.DIFFERENCE.,#910,#104);\n"
                + "#104=IFCHALFSPACESOLID(#105,.T.);\n#105=IFCPLANE(#920);\n"
                + IfcTestSupport.proxy(200, 10, "#910") + rel(204, "RELVOIDSELEMENT", "#200", "#210")
                + "#210=IFCOPENINGELEMENT('" + IfcTestSupport.guid(210) + "',$,$,$,$,#10,#211,$);\n"
                + "#211=IFCPRODUCTDEFINITIONSHAPE($,$,(#212));\n#212=IFCSHAPEREPRESENTATION(#2,'Body','CSG',(#923));\n"
                + IfcTestSupport.proxy(300, 10, "#303") + "#303=IFCBOOLEANRESULT(.DIFFERENCE.,#910,#923);\n";
        try {
            // With catching on, each product keeps the uncut unit box of volume 1, and its one
            // reported error is also among its own errors.
            Loader.CATCH_CSG_ERRORS = true;
            Loaded loaded = new Loaded("IFC2X3", data);
            for (int id = 100; id <= 300; id += 100) {
                assertEquals("#" + id, 1.0, IfcTestSupport.volume(loaded.cad(id)), 1e-9);
                assertTrue("#" + id, loaded.cad(id).getErrors().contains(loaded.error(id)));
            }
            // With catching off, each product still reports exactly one error; #200 keeps a node
            // that is not an IfcCadObject, the others keep an object with no shapes.
            Loader.CATCH_CSG_ERRORS = false;
            loaded = new Loaded("IFC2X3", data);
            for (int id = 100; id <= 300; id += 100) {
                loaded.error(id);
                CadTreeNode node = loaded.nodes.get(id);
                assertTrue("#" + id, id == 200 ? node != null && !(node instanceof IfcCadObject) : loaded.cad(id).getShapes().isEmpty());
            }
        } finally {
            // Set back even when an assertion fails.
            Loader.CATCH_CSG_ERRORS = false;
        }
    }

    /**
     * The same file in each schema: a styled item's colour (#100), a colour from the material of
     * the product's type (#200), and a part (#400) of an element (#300) cut by the element's opening.
     */
    @Test
    public void readsEachSchemaAlikeAndRefusesOthers() throws Exception {
        for (String schema : new String[] { "IFC2X3", "IFC4", "IFC4X1", "IFC4X2" }) {
            // Appended after the last attribute of IfcOpeningElement and IfcBuildingElementPart,
            // and twice after IfcMaterial's name, for schemas other than IFC2X3.
            String pd = schema.equals("IFC2X3") ? "" : ",$";
            // The opening block runs from (0.5, 0.5, -0.5) by 0.5 x 0.5 x 2, through the full
            // height of the unit box, so it removes 0.25 and leaves 0.75 for #300 and its part
            // #400.
            Loaded loaded = new Loaded(schema, SHAPES
                    + IfcTestSupport.proxy(100, 10, "#103") + "#103=IFCBLOCK(#6,1.,1.,1.);\n#104=IFCSTYLEDITEM(#103,(#105),$);\n"
                    + "#105=IFCPRESENTATIONSTYLEASSIGNMENT((#106));\n#106=IFCSURFACESTYLE($,.BOTH.,(#107));\n"
                    + "#107=IFCSURFACESTYLERENDERING(#108,$,$,$,$,$,$,$,.NOTDEFINED.);\n#108=IFCCOLOURRGB($,1.,0.,0.);\n"
                    + IfcTestSupport.proxy(200, 10, "#910") + rel(203, "RELDEFINESBYTYPE", "(#200)", "#204")
                    + "#204=IFCBUILDINGELEMENTPROXYTYPE('" + IfcTestSupport.guid(204) + "',$,'T',$,$,$,$,$,$,.NOTDEFINED.);\n"
                    + rel(205, "RELASSOCIATESMATERIAL", "(#204)", "#206") + "#206=IFCMATERIAL('M'" + pd + pd + ");\n"
                    + "#207=IFCMATERIALDEFINITIONREPRESENTATION($,$,(#208),#206);\n#208=IFCSTYLEDREPRESENTATION(#2,$,$,(#209));\n"
                    + "#209=IFCSTYLEDITEM($,(#210),$);\n#210=IFCPRESENTATIONSTYLEASSIGNMENT((#211));\n"
                    + "#211=IFCSURFACESTYLE($,.BOTH.,(#212));\n#212=IFCSURFACESTYLERENDERING(#213,$,$,$,$,$,$,$,.NOTDEFINED.);\n#213=IFCCOLOURRGB($,0.,1.,0.);\n"
                    + IfcTestSupport.proxy(300, 10, "#910") + rel(303, "RELVOIDSELEMENT", "#300", "#310")
                    + "#310=IFCOPENINGELEMENT('" + IfcTestSupport.guid(310) + "',$,$,$,$,#10,#311,$" + pd + ");\n"
                    + "#311=IFCPRODUCTDEFINITIONSHAPE($,$,(#312));\n#312=IFCSHAPEREPRESENTATION(#2,'Body','CSG',(#313));\n"
                    + "#313=IFCBLOCK(#314,0.5,0.5,2.);\n#314=IFCAXIS2PLACEMENT3D(#315,$,$);\n#315=IFCCARTESIANPOINT((0.5,0.5,-0.5));\n"
                    + rel(304, "RELAGGREGATES", "#300", "(#400)")
                    + "#400=IFCBUILDINGELEMENTPART('" + IfcTestSupport.guid(400) + "',$,$,$,$,#10,#401,$" + pd + ");\n"
                    + "#401=IFCPRODUCTDEFINITIONSHAPE($,$,(#402));\n#402=IFCSHAPEREPRESENTATION(#2,'Body','CSG',(#910));\n");
            // The assertion message prints the whole error map.
            assertTrue(schema + " " + loaded.errors, loaded.errors.isEmpty());
            // Colour components 1, 0, 0 come back as 255, 0, 0.
            assertEquals(schema, "255,0,0", rgb(loaded.cad(100)));
            assertEquals(schema, "0,255,0", rgb(loaded.cad(200)));
            assertEquals(schema, 0.75, IfcTestSupport.volume(loaded.cad(300)), 1e-9);
            assertEquals(schema, 0.75, IfcTestSupport.volume(loaded.cad(400)), 1e-9);
        }
        // Reading a file that declares any other schema must throw an IOException whose message
        // names the schema; fail only runs if reading succeeds.
        for (String schema : new String[] { "IFC4X3", "IFC5", "IFC2X2_FINAL" }) {
            try {
                IfcTestSupport.model(schema, "");
                fail(schema);
            } catch (IOException e) {
                assertTrue(e.getMessage(), e.getMessage().contains(schema));
            }
        }
    }

    /**
     * Requires exactly one shape and reads its appearance colour as 0-255 components.
     */
    static String rgb(IfcCadObject cadObject) {
        assertEquals(1, cadObject.getShapes().size());
        Color c = ((TriSolid) cadObject.getShapes().iterator().next()).getAppearance().getColor();
        return c.getRed() + "," + c.getGreen() + "," + c.getBlue();
    }
}
