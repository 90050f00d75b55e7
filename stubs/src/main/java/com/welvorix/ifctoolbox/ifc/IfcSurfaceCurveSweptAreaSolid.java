// Replacement of the maker's IFC object model (not available): holds only what the loader calls.
package com.welvorix.ifctoolbox.ifc;

/** IFC entity IfcSurfaceCurveSweptAreaSolid. */
public interface IfcSurfaceCurveSweptAreaSolid extends IfcSweptAreaSolid {
    IfcCurve getDirectrix();
    IfcParameterValue getStartParam();
    IfcParameterValue getEndParam();
    IfcGeometricRepresentationItem getReferenceSurface();
}
