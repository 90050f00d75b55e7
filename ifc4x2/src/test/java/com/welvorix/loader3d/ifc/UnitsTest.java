/*
 * Writes the same two products in several length and angle units and checks that the bounds and
 * volume come out unchanged in metres and radians. Each unit is tested by whether it cancels the
 * scale u written into the data. The box checks lengths and a placement offset, and the revolved
 * solid checks that the angle becomes a quarter turn.
 */
package com.welvorix.loader3d.ifc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.welvorix.ifctoolbox.ifcmodel.IfcModel;

import org.junit.Test;

/** Tests that lengths and angles in other units than metre and radian come out in metres and radians. */
public class UnitsTest {

    private static final String METRE = "IFCSIUNIT(*,.LENGTHUNIT.,$,.METRE.)";
    private static final String RADIAN = "IFCSIUNIT(*,.PLANEANGLEUNIT.,$,.RADIAN.)";
    /**
     * The conversion factor #201 is given in the radian unit #202, and the zero exponents of #200
     * mark a plane angle.
     */
    private static final String DEGREE = "IFCCONVERSIONBASEDUNIT(#200,.PLANEANGLEUNIT.,'DEGREE',#201)";

    /**
     * A box 1 x 2 x 3 m placed at x = 5 m (proxy #100) and a rectangle x 1..2, y 0..1 m revolved by a
     * quarter turn about +y (proxy #120), written with u file units to the metre and the quarter turn
     * given as a file angle, plus the unit entities #200.. that #4 and #5 may use.
     */
    private static String data(double u, double quarter) {
        // u is the number of file units per metre: with u = 1000 the depth is written as 3000 and
        // must read back as 3 m. The foot goes through the millimetre measure 304.8, so its factor
        // needs two conversions.
        return IfcTestSupport.proxy(100, 110, "#103") + "#103=IFCEXTRUDEDAREASOLID(#104,#6,#8," + 3 * u + ");\n"
                + "#104=IFCRECTANGLEPROFILEDEF(.AREA.,$,#105," + u + "," + 2 * u + ");\n#105=IFCAXIS2PLACEMENT2D(#106,$);\n"
                + "#106=IFCCARTESIANPOINT((" + 0.5 * u + "," + u + "));\n#110=IFCLOCALPLACEMENT(#10,#111);\n"
                + "#111=IFCAXIS2PLACEMENT3D(#112,$,$);\n#112=IFCCARTESIANPOINT((" + 5 * u + ",0.,0.));\n"
                + IfcTestSupport.proxy(120, 10, "#123") + "#123=IFCREVOLVEDAREASOLID(#124,#6,#127," + quarter + ");\n"
                + "#124=IFCRECTANGLEPROFILEDEF(.AREA.,$,#125," + u + "," + u + ");\n#125=IFCAXIS2PLACEMENT2D(#126,$);\n"
                + "#126=IFCCARTESIANPOINT((" + 1.5 * u + "," + 0.5 * u + "));\n#127=IFCAXIS1PLACEMENT(#7,#128);\n#128=IFCDIRECTION((0.,1.,0.));\n"
                + "#200=IFCDIMENSIONALEXPONENTS(0,0,0,0,0,0,0);\n#201=IFCMEASUREWITHUNIT(IFCPLANEANGLEMEASURE(0.0174532925199433),#202);\n"
                + "#202=" + RADIAN + ";\n#203=IFCDIMENSIONALEXPONENTS(1,0,0,0,0,0,0);\n#204=IFCMEASUREWITHUNIT(IFCLENGTHMEASURE(0.0254),#205);\n"
                + "#205=" + METRE + ";\n#206=IFCMEASUREWITHUNIT(IFCLENGTHMEASURE(304.8),#207);\n#207=IFCSIUNIT(*,.LENGTHUNIT.,.MILLI.,.METRE.);";
    }

    private static void assertLoaded(String message, IfcModel model) {
        IfcCadObject box = IfcTestSupport.build(model, IfcTestSupport.guid(100));
        assertArrayEquals(message, new double[] { 5, 0, 0, 6, 2, 3 }, IfcTestSupport.bounds(box), 1e-6);
        assertEquals(message, 6, IfcTestSupport.volume(box), 1e-6);
        IfcCadObject revolved = IfcTestSupport.build(model, IfcTestSupport.guid(120));
        // A quarter turn about +y carries the profile's x 1..2 to z -1..-2, so the solid spans x
        // 0..2 and z -2..0.
        assertArrayEquals(message, new double[] { 0, 0, -2, 2, 1, 0 }, IfcTestSupport.bounds(revolved), 1e-6);
    }

    @Test
    public void millimetreLengthsComeOutInMetres() throws Exception {
        assertLoaded("millimetre", IfcTestSupport.model("IFC2X3", "IFCSIUNIT(*,.LENGTHUNIT.,.MILLI.,.METRE.)", RADIAN, data(1000, Math.PI / 2)));
    }

    @Test
    public void prefixesConversionUnitsAndDegreesAreApplied() throws Exception {
        // The third column is u: 100 for centimetres, 0.001 for kilometres, 1/0.0254 for inches
        // and 1/0.3048 for feet.
        String[][] units = {
            { "centimetre", "IFCSIUNIT(*,.LENGTHUNIT.,.CENTI.,.METRE.)", "100" },
            { "kilometre", "IFCSIUNIT(*,.LENGTHUNIT.,.KILO.,.METRE.)", "0.001" },
            { "inch", "IFCCONVERSIONBASEDUNIT(#203,.LENGTHUNIT.,'INCH',#204)", String.valueOf(1 / 0.0254) },
            { "foot given in millimetres", "IFCCONVERSIONBASEDUNIT(#203,.LENGTHUNIT.,'FOOT',#206)", String.valueOf(1 / 0.3048) } };
        for (String[] unit : units) {
            // The angle is written as 90, which DEGREE must turn into a quarter turn.
            assertLoaded(unit[0] + ", degree", IfcTestSupport.model("IFC2X3", unit[1], DEGREE, data(Double.parseDouble(unit[2]), 90)));
        }
    }
}
