// Replacement of the maker's IFC object model (not available): holds only what the loader calls.
package com.welvorix.ifctoolbox.ifc;

import com.welvorix.step.core.STRING;

/** IFC defined type IfcGloballyUniqueId (STRING(22) FIXED). */
public class IfcGloballyUniqueId extends STRING { }
