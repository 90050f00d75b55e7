// Replacement of the maker's IFC object model (not available): holds only what the loader calls.
package com.welvorix.ifctoolbox.ifc;

/** IFC entity IfcExtrudedAreaSolidTapered. */
public interface IfcExtrudedAreaSolidTapered extends IfcExtrudedAreaSolid { }
