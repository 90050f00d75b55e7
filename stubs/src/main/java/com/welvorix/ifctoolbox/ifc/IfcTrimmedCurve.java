// Replacement of the maker's IFC object model (not available): holds only what the loader calls.
package com.welvorix.ifctoolbox.ifc;

import com.welvorix.step.core.BOOLEAN;
import com.welvorix.step.core.SET;

/** IFC entity IfcTrimmedCurve. */
public interface IfcTrimmedCurve extends IfcCurve {
    IfcCurve getBasisCurve();
    SET<IfcTrimmingSelect> getTrim1();
    SET<IfcTrimmingSelect> getTrim2();
    BOOLEAN getSenseAgreement();
}
