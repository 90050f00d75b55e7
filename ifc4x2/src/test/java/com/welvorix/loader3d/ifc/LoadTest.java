/*
 * Checks that IfcLoader loads a small model into a CAD tree that follows the spatial structure, in
 * IFC2X3 and IFC4, reporting an unsupported boolean against its product and sending progress
 * events. Listener records events and errors, tree renders the built tree as nested names, and the
 * test compares both with exact strings. A second test runs IfcLoaderExample on the sample file
 * with standard output captured and checks what it prints about the wall.
 */
package com.welvorix.loader3d.ifc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welvorix.ifctoolbox.ifc.IfcRoot;
import com.welvorix.loader3d.core.CadTreeNode;
import com.welvorix.loader3d.core.Loader;
import com.welvorix.loader3d.core.LoaderListener;
import com.welvorix.loader3d.core.NotSupportedException;
import com.welvorix.step.parser.util.ProgressEvent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** Job 1 (a model loaded into the CAD tree) and the example start. */
public class LoadTest {

    /** A box 1 x 1 x 1 at the origin as item #id. */
    static String box(int id) {
        // Placed by #6 at the origin of the preamble.
        return "#" + id + "=IFCBLOCK(#6,1.,1.,1.);\n";
    }

    /** Collects progress events and errors; the errors as "Name:ExceptionClass". */
    static class Listener implements LoaderListener {
        /**
         * Synchronized lists, so that adds from more than one thread do not interleave inside the
         * list.
         */
        final List<ProgressEvent> events = Collections.synchronizedList(new ArrayList<ProgressEvent>());
        final List<String> errors = Collections.synchronizedList(new ArrayList<String>());

        public void progressChanged(ProgressEvent event) {
            events.add(event);
        }

        public void errorOccurred(Object product, Throwable error) {
            // For example "Failing:NotSupportedException".
            errors.add(((IfcRoot) product).getName().getDecodedValue() + ":" + error.getClass().getSimpleName());
        }
    }

    /** The tree as Name(children,...). */
    static String tree(CadTreeNode node) {
        // A node with children B and leaf C gives "A(B,C)"; a leaf gets no parentheses.
        String s = ((IfcRoot) node.getProduct()).getName().getDecodedValue();
        for (int i = 0; i < node.getChildren().size(); i++) {
            s += (i == 0 ? "(" : ",") + tree(node.getChildren().get(i));
        }
        return node.getChildren().isEmpty() ? s : s + ")";
    }

    /**
     * The two given arguments fill the fifth and sixth attributes in the order passed.
     */
    static String rel(int id, String type, String from, String to) {
        return "#" + id + "=IFC" + type + "('" + IfcTestSupport.guid(id) + "',$,$,$," + from + "," + to + ");\n";
    }

    @Test
    public void loadsEveryProductAlongTheSpatialStructure() throws Exception {
        for (String schema : new String[] { "IFC2X3", "IFC4" }) {
            // IfcOpeningElement takes one more attribute in IFC4.
            String pd = schema.equals("IFC4") ? ",$" : "";
            // The site, building, storey and space are aggregated down from project #1, the wall
            // and Failing are contained in the storey, the opening voids the wall, and Outside and
            // the annotation Note are related to nothing.
            String data = "#100=IFCSITE('" + IfcTestSupport.guid(100) + "',$,'Site',$,$,#10,$,$,.ELEMENT.,$,$,$,$,$);\n"
                    + "#101=IFCBUILDING('" + IfcTestSupport.guid(101) + "',$,'Building',$,$,#10,$,$,.ELEMENT.,$,$,$);\n"
                    + "#102=IFCBUILDINGSTOREY('" + IfcTestSupport.guid(102) + "',$,'Storey',$,$,#10,$,$,.ELEMENT.,0.);\n"
                    + rel(103, "RELAGGREGATES", "#1", "(#100)") + rel(104, "RELAGGREGATES", "#100", "(#101)")
                    + rel(105, "RELAGGREGATES", "#101", "(#102)") + rel(106, "RELAGGREGATES", "#102", "(#110)")
                    + rel(107, "RELCONTAINEDINSPATIALSTRUCTURE", "(#120,#130)", "#102")
                    + rel(108, "RELVOIDSELEMENT", "#120", "#140")
                    + "#110=IFCSPACE('" + IfcTestSupport.guid(110) + "',$,'Space',$,$,#10,#111,$,.ELEMENT.,.INTERNAL.,$);\n"
                    + "#111=IFCPRODUCTDEFINITIONSHAPE($,$,(#112));\n#112=IFCSHAPEREPRESENTATION(#2,'Body','CSG',(#113));\n" + box(113)
                    + IfcTestSupport.proxy(120, 10, "#123").replace("Proxy 120", "Wall") + box(123)
                    + IfcTestSupport.proxy(130, 10, "#133").replace("Proxy 130", "Failing")
                    + "#133=IFCBOOLEANRESULT(.INTERSECTION.,#134,#123);\n#134=IFCHALFSPACESOLID(#135,.F.);\n#135=IFCPLANE(#6);\n"
                    + "#140=IFCOPENINGELEMENT('" + IfcTestSupport.guid(140) + "',$,'Opening',$,$,#10,#141,$" + pd + ");\n"
                    + "#141=IFCPRODUCTDEFINITIONSHAPE($,$,(#142));\n#142=IFCSHAPEREPRESENTATION(#2,'Body','CSG',(#143));\n"
                    + "#143=IFCBLOCK(#6,0.5,0.5,2.);\n"
                    + IfcTestSupport.proxy(150, 10, "#123").replace("Proxy 150", "Outside")
                    + "#160=IFCANNOTATION('" + IfcTestSupport.guid(160) + "',$,'Note',$,$,$,$);\n";
            Listener listener = new Listener();
            IfcLoader loader = new IfcLoader();
            // Progress listeners belong to this loader; the error listener list is static and is
            // cleared in the finally block.
            loader.addProgressListener(listener);
            Loader.addErrorListener(listener);
            try {
                loader.interpretModel(IfcTestSupport.model(schema, data));
            } finally {
                Loader.removeErrorListener(listener);
            }
            // Contained elements follow the aggregated space under the storey, Outside hangs
            // directly under the project, and neither the opening nor the annotation appears.
            assertEquals(schema, "Project(Site(Building(Storey(Space,Wall,Failing))),Outside)", tree(loader.getRootCadTreeNode()));
            // Only Failing reports an error: its intersection of a half-space with a box is not
            // supported, yet its node stays in the tree.
            assertEquals(schema, "[Failing:" + NotSupportedException.class.getSimpleName() + "]", listener.errors.toString());
            List<ProgressEvent> events = listener.events;
            // More than two events, the second with progress above zero.
            assertTrue(schema, events.size() > 2 && events.get(1).getProgress() > 0);
            assertEquals(schema, "creating geometry...", events.get(0).getMessage());
            // The final event resets progress to 0 with a single-space message.
            ProgressEvent last = events.get(events.size() - 1);
            assertEquals(schema, 0, last.getProgress());
            assertEquals(schema, " ", last.getMessage());
        }
    }

    @Test
    public void examplePrintsTheSampleWall() throws Exception {
        // The path depends on the working directory, so both the parent and the current directory
        // are tried.
        File file = new File("../examples/sample.ifc");
        if (!file.isFile()) file = new File("examples/sample.ifc");
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Output is redirected with autoflush in UTF-8 and restored in the finally block.
        System.setOut(new PrintStream(buffer, true, "UTF-8"));
        try {
            IfcLoaderExample.main(new String[] { file.getPath() });
        } finally {
            System.setOut(out);
        }
        String text = buffer.toString("UTF-8");
        int wall = text.indexOf("IfcWallStandardCase 'Wall with window opening'");
        assertTrue(text, wall >= 0);
        // The line right after the wall's heading describes its solid.
        String solid = text.substring(wall).split("\n")[1];
        assertTrue(solid, solid.contains(" 5 x 0.2 x 3 m ") && solid.contains("volume 2.6 m3"));
        // The error summary must start its own line.
        assertTrue(text, text.contains("\n0 error(s)"));
    }
}
