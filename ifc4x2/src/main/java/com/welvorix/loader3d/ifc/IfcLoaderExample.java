package com.welvorix.loader3d.ifc;

import com.welvorix.gm3d.core.Appearance;
import com.welvorix.gm3d.core.Solid;
import com.welvorix.gm3d.core.TriFace;
import com.welvorix.gm3d.core.TriSolid;
import com.welvorix.ifctoolbox.ifc.IfcRoot;
import com.welvorix.ifctoolbox.ifcmodel.IfcModel;
import com.welvorix.loader3d.core.CadTreeNode;
import com.welvorix.loader3d.core.Loader;
import com.welvorix.loader3d.core.LoaderListener;
import com.welvorix.step.core.StepEntity;
import com.welvorix.step.parser.util.ProgressEvent;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.vecmath.Point3d;

/**
 * The start: it stands in for the 3D viewer (which is not part of this project) and does only the
 * viewer's part. It reads the IFC file named on the command line, lets {@link IfcLoader} build the
 * CAD tree, and prints the tree instead of drawing it: per node the IFC class, Name and GlobalId,
 * per solid the number of triangles, the bounding box and volume in metres, colour and alpha; then
 * every error reported.
 * <p>
 * Usage: {@code IfcLoaderExample file.ifc}
 */
public class IfcLoaderExample implements LoaderListener {

    /**
     * Both listener methods are synchronized on this instance, which guards this list and
     * lastProgress.
     */
    private final List<String> errors = new ArrayList<String>();
    /**
     * -1 differs from every percentage, so the first event with a message is always printed, even
     * at 0.
     */
    private int lastProgress = -1;

    public static void main(String[] args) {
        // fail exits the JVM with status 1, so nothing after a failed check runs.
        if (args.length != 1) fail("usage: IfcLoaderExample <file.ifc>");
        File file = new File(args[0]);
        if (!file.isFile()) fail("no such file: " + file);

        IfcModel model = new IfcModel();
        try {
            model.readStepFile(file);
        }
        catch (Exception e) {
            // Some exceptions carry no message, so the exception's own text is printed instead.
            fail("cannot read " + file + " as IFC: " + (e.getMessage() != null ? e.getMessage() : e.toString()));
        }

        IfcLoaderExample example = new IfcLoaderExample();
        IfcLoader loader = new IfcLoader();
        loader.addProgressListener(example);
        // The error listener is registered statically for every loader, so it is removed again
        // once this interpretation is done.
        Loader.addErrorListener(example);
        loader.interpretModel(model);
        Loader.removeErrorListener(example);

        if (loader.getRootCadTreeNode() == null) {
            System.out.println("The model has no IfcProject: no tree.");
        }
        else {
            example.print(loader.getRootCadTreeNode(), 0);
        }
        System.out.println(example.errors.size() + " error(s)");
        for (String error : example.errors) {
            System.out.println("  " + error);
        }
    }

    private static void fail(String message) {
        System.err.println(message);
        System.exit(1);
    }

    @Override
    public synchronized void progressChanged(ProgressEvent event) {
        // Repeated events at the same percentage are dropped, as are events with a blank message.
        if (event.getProgress() != lastProgress && event.getMessage().trim().length() > 0) {
            lastProgress = event.getProgress();
            System.out.println("progress " + event.getProgress() + "%: " + event.getMessage());
        }
    }

    @Override
    public synchronized void errorOccurred(Object product, Throwable error) {
        String message = error.getMessage() != null ? error.getMessage() : "";
        errors.add(describe(product) + ": " + error.getClass().getSimpleName() + " " + message);
    }

    /** IFC class, Name and GlobalId of a product. */
    private static String describe(Object product) {
        if (product == null) return "(no product)";
        // For STEP entities the IFC class name is printed rather than the Java class name.
        String text = product instanceof StepEntity ? ((StepEntity) product).getClassName() : product.getClass().getSimpleName();
        if (product instanceof IfcRoot) {
            IfcRoot root = (IfcRoot) product;
            if (root.getName() != null) text += " '" + root.getName().getDecodedValue() + "'";
            if (root.getGlobalId() != null) text += " " + root.getGlobalId().getDecodedValue();
        }
        return text;
    }

    private void print(CadTreeNode node, int depth) {
        String indent = "  ".repeat(depth);
        System.out.println(indent + describe(node.getProduct()));
        if (node instanceof IfcCadObject) {
            int i = 1;
            for (Solid solid : ((IfcCadObject) node).getShapes()) {
                System.out.println(indent + "    solid " + i++ + ": " + describeSolid(solid));
            }
        }
        for (CadTreeNode child : node.getChildren()) {
            print(child, depth + 1);
        }
    }

    /** Triangles, bounding box, enclosed volume, colour and alpha of a solid. */
    private static String describeSolid(Solid solid) {
        if (!(solid instanceof TriSolid)) return solid.getClass().getSimpleName();
        TriSolid triSolid = (TriSolid) solid;
        int triangles = 0;
        double volume = 0;
        // The max starts at -MAX_VALUE, not MIN_VALUE, because MIN_VALUE is the smallest positive
        // double.
        double[] min = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE};
        double[] max = {-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        for (TriFace face : triSolid.getFaces()) {
            Point3d[] v = face.getVertices();
            int[] indices = face.getIndices();
            // Indices are read in threes. A trailing incomplete group is skipped by the k + 2
            // bound.
            for (int k = 0; k + 2 < indices.length; k += 3) {
                Point3d a = v[indices[k]], b = v[indices[k + 1]], c = v[indices[k + 2]];
                triangles++;
                // signed volume of the tetrahedron (origin, a, b, c); the sum is the enclosed volume
                volume += (a.x * (b.y * c.z - b.z * c.y) - a.y * (b.x * c.z - b.z * c.x) + a.z * (b.x * c.y - b.y * c.x)) / 6.0;
            }
            // The box covers every vertex in the array, including vertices that no index uses.
            for (Point3d p : v) {
                double[] xyz = {p.x, p.y, p.z};
                for (int j = 0; j < 3; j++) {
                    min[j] = Math.min(min[j], xyz[j]);
                    max[j] = Math.max(max[j], xyz[j]);
                }
            }
        }
        String text = triangles + " triangles";
        // With no triangles, min and max may still hold their start values, so no box or volume is
        // printed.
        if (triangles > 0) {
            text += ", " + num(max[0] - min[0]) + " x " + num(max[1] - min[1]) + " x " + num(max[2] - min[2])
                    + " m from (" + num(min[0]) + ", " + num(min[1]) + ", " + num(min[2]) + ")"
                    + ", volume " + num(volume) + " m3";
        }
        Appearance appearance = triSolid.getAppearance();
        if (appearance == null) return text + ", no appearance";
        Color color = appearance.getColor();
        if (color == null) return text + ", no colour, alpha " + num(appearance.getAlpha());
        return text + ", colour (" + color.getRed() + ", " + color.getGreen() + ", " + color.getBlue() + ")"
                + ", alpha " + num(appearance.getAlpha());
    }

    /** The number with three decimals at most, trailing zeros dropped. */
    private static String num(double value) {
        // Locale.ROOT keeps '.' as the decimal mark. For example, 1.500 gives "1.5", 2.000 gives
        // "2", and -0.0004 gives "-0.000", then "-0", then "0".
        String s = String.format(Locale.ROOT, "%.3f", value);
        s = s.replaceAll("0+$", "").replaceAll("\\.$", "");
        return s.equals("-0") ? "0" : s;
    }
}
