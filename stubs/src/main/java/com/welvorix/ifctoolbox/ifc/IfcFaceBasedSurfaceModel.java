// Replacement of the maker's IFC object model (not available): holds only what the loader calls.
package com.welvorix.ifctoolbox.ifc;

import com.welvorix.step.core.SET;

/** IFC entity IfcFaceBasedSurfaceModel. */
public interface IfcFaceBasedSurfaceModel extends IfcGeometricRepresentationItem {
    SET<IfcConnectedFaceSet> getFbsmFaces();
}
