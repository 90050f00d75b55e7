/*
 * Builds the U, V and optional W axes of an IfcGrid through Curve, in that order. Each axis
 * polyline is collected into one list as pairs of segment endpoints.
 */
package com.welvorix.loader3d.ifc;

import com.welvorix.ifctoolbox.ifc.IfcGrid;
import com.welvorix.ifctoolbox.ifc.IfcGridAxis;
import javax.vecmath.Point3d;
import com.welvorix.loader3d.core.NotSupportedException;
import com.welvorix.step.core.LIST;

import java.util.ArrayList;

/**
 * represents an Grid, abstraction of IfcGrid
 */
public class Grid
{
    public Grid(final IfcGrid grid, final IfcUnitConverter unitConverter) throws NotSupportedException
    {
        LIST<? extends IfcGridAxis> uAxes = grid.getUAxes();
        LIST<? extends IfcGridAxis> vAxes = grid.getVAxes();
        LIST<? extends IfcGridAxis> wAxes = null;
        // WAxes may be absent, in which case only the U and V axes are read.
        if( grid.getWAxes() != null) 
        {
            wAxes = grid.getWAxes();
        }

        ArrayList<Point3d> gridPointsList = new ArrayList<Point3d>();
        addAxisPoints(uAxes, gridPointsList, unitConverter);
        addAxisPoints(vAxes, gridPointsList, unitConverter);
        if(wAxes != null)
        {
            addAxisPoints(wAxes, gridPointsList, unitConverter);
        }
        // grids are not supported
        throw new RuntimeException("IfcGrid not supported yet.");
    }

    /**
     * Each axis curve is built with closed set to true. Each consecutive pair of its points is
     * added as a separate segment, so a three-point axis p0, p1, p2 adds p0, p1, p1, p2, and a
     * one-point axis adds nothing.
     */
    private static void addAxisPoints(final LIST<? extends IfcGridAxis> axes, final ArrayList<Point3d> gridPointsList, final IfcUnitConverter unitConverter) throws NotSupportedException
    {
        for(int i = 0; i < axes.size(); i++)
        {
            Curve curve = new Curve(axes.get(i).getAxisCurve(), unitConverter, true);
            Point3d points[] = curve.getPolygon();
            for(int j = 0; j < points.length - 1; j++)
            {
                gridPointsList.add(points[j]);
                gridPointsList.add(points[j + 1]);
            }

            axes.get(i).getAxisTag();
        }

    }
}
