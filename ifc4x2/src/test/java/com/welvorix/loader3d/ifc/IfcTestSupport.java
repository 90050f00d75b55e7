package com.welvorix.loader3d.ifc;

import com.welvorix.gm3d.core.Solid;
import com.welvorix.gm3d.core.TriFace;
import com.welvorix.gm3d.core.TriSolid;
import com.welvorix.ifctoolbox.ifc.IfcProduct;
import com.welvorix.ifctoolbox.ifc.IfcRoot;
import com.welvorix.ifctoolbox.ifcmodel.IfcModel;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.vecmath.Point3d;

/**
 * Writes small IFC files for the tests, reads them and measures what the loader builds.
 * Entities #1 to #10 are the preamble: project #1, context #2, units #3 (length #4, angle #5),
 * placement #6 at the origin (#7), directions +z #8 and +x #9, local placement #10.
 * Test entities start at #100.
 */
final class IfcTestSupport {

    private IfcTestSupport() {
    }

    /** Reads a file of the given schema in metres and radians. */
    static IfcModel model(String schema, String data) throws Exception {
        return model(schema, "IFCSIUNIT(*,.LENGTHUNIT.,$,.METRE.)", "IFCSIUNIT(*,.PLANEANGLEUNIT.,$,.RADIAN.)", data);
    }

    /** Reads a file of the given schema with the given length and angle unit entities (#4, #5). */
    static IfcModel model(String schema, String lengthUnit, String angleUnit, String data) throws Exception {
        // Test data follows the preamble #1 to #10, so it may refer to the context, placement,
        // point and directions there.
        String text = "ISO-10303-21;\nHEADER;\nFILE_DESCRIPTION(('test'),'2;1');\n"
                + "FILE_NAME('test.ifc','2026-01-01T00:00:00',(''),(''),'','','');\n"
                + "FILE_SCHEMA(('" + schema + "'));\nENDSEC;\nDATA;\n"
                + "#1=IFCPROJECT('0000000000000000000001',$,'Project',$,$,$,$,(#2),#3);\n"
                + "#2=IFCGEOMETRICREPRESENTATIONCONTEXT($,'Model',3,1.E-05,#6,$);\n"
                + "#3=IFCUNITASSIGNMENT((#4,#5));\n"
                + "#4=" + lengthUnit + ";\n#5=" + angleUnit + ";\n"
                + "#6=IFCAXIS2PLACEMENT3D(#7,$,$);\n#7=IFCCARTESIANPOINT((0.,0.,0.));\n"
                + "#8=IFCDIRECTION((0.,0.,1.));\n#9=IFCDIRECTION((1.,0.,0.));\n"
                + "#10=IFCLOCALPLACEMENT($,#6);\n"
                + data + "\nENDSEC;\nEND-ISO-10303-21;\n";
        // readStepFile is given a File, so the text goes through a temporary file that is deleted
        // at exit.
        File file = File.createTempFile("test", ".ifc");
        file.deleteOnExit();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        IfcModel model = new IfcModel();
        model.readStepFile(file);
        return model;
    }

    /**
     * A building element proxy #id placed by the local placement #placement, with one "Body"
     * representation (#id+1, #id+2) holding the given items.
     */
    static String proxy(int id, int placement, String items) {
        // Takes ids #id to #id+2, so the caller's own entities must avoid them; proxy(100, ...)
        // leaves #103 and up free.
        return "#" + id + "=IFCBUILDINGELEMENTPROXY('" + guid(id) + "',$,'Proxy " + id + "',$,$,#" + placement + ",#" + (id + 1) + ",$,$);\n"
                + "#" + (id + 1) + "=IFCPRODUCTDEFINITIONSHAPE($,$,(#" + (id + 2) + "));\n"
                + "#" + (id + 2) + "=IFCSHAPEREPRESENTATION(#2,'Body','Test',(" + items + "));\n";
    }

    /** The GlobalId the tests give to entity #id. */
    static String guid(int id) {
        // Zero-padded to 22 characters, the length of an IFC GlobalId: guid(100) is
        // "0000000000000000000100". The tests parse it back to the id.
        return String.format("%022d", id);
    }

    /** Builds the product of the given GlobalId as IfcLoader does. */
    static IfcCadObject build(IfcModel model, String globalId) {
        return (IfcCadObject) IfcLoader.interpretIfcProduct(product(model, globalId), new IfcUnitConverter(model));
    }

    /** The product of the given GlobalId. */
    static IfcProduct product(IfcModel model, String globalId) {
        // Linear search over all products; throws when none matches.
        for (IfcProduct product : model.getCollection(IfcProduct.class)) {
            if (((IfcRoot) product).getGlobalId().getDecodedValue().equals(globalId)) {
                return product;
            }
        }
        throw new IllegalArgumentException("no product " + globalId);
    }

    /** The area of the 17-gon the loader puts on a full ellipse (or circle) of semi-axes a and b. */
    static double ngon(double a, double b) {
        // A regular n-gon of circumradius r has area n/2 * r^2 * sin(2 pi / n), here scaled by a
        // and b for the ellipse. For a = b = 1 this is about 3.0706, against pi.
        return 8.5 * a * b * Math.sin(2 * Math.PI / 17);
    }

    /** Builds the proxy #id of an IFC2X3 file in metres holding the given data. */
    static IfcCadObject build(String data, int id) throws Exception {
        return build(model("IFC2X3", data), guid(id));
    }

    /** The enclosed volume of all solids of the object, from their triangles. */
    static double volume(IfcCadObject cadObject) {
        double volume = 0;
        for (Solid solid : cadObject.getShapes()) {
            for (TriFace face : ((TriSolid) solid).getFaces()) {
                Point3d[] v = face.getVertices();
                int[] t = face.getIndices();
                // Indices come in triples; a trailing incomplete triple is skipped.
                for (int i = 0; i + 2 < t.length; i += 3) {
                    Point3d a = v[t[i]];
                    Point3d b = v[t[i + 1]];
                    Point3d c = v[t[i + 2]];
                    // This is the signed volume of the tetrahedron from the origin, a . (b x c) /
                    // 6. The sum is the enclosed volume only for closed, outward-wound surfaces.
                    // For example, (1,0,0), (0,1,0) and (0,0,1) give 1/6.
                    volume += (a.x * (b.y * c.z - b.z * c.y) - a.y * (b.x * c.z - b.z * c.x) + a.z * (b.x * c.y - b.y * c.x)) / 6d;
                }
            }
        }
        return volume;
    }

    /** The bounding box of all solids of the object: min x, y, z, then max x, y, z. */
    static double[] bounds(IfcCadObject cadObject) {
        // Uses -Double.MAX_VALUE, not Double.MIN_VALUE, which is positive. With no shapes, these
        // extremes are returned unchanged.
        double[] b = { Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE };
        for (Solid solid : cadObject.getShapes()) {
            for (TriFace face : ((TriSolid) solid).getFaces()) {
                // Counts every vertex, whether or not a triangle uses it.
                for (Point3d p : face.getVertices()) {
                    double[] c = { p.x, p.y, p.z };
                    for (int i = 0; i < 3; i++) {
                        b[i] = Math.min(b[i], c[i]);
                        b[i + 3] = Math.max(b[i + 3], c[i]);
                    }
                }
            }
        }
        return b;
    }
}
