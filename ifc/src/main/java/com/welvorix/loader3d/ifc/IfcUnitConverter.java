/*
 * Converts IFC length and plane-angle values into meters and radians, using the units declared in
 * a model's project context. The model constructor scans the project's unit assignment once and
 * stores one scale factor for each kind of unit. The conversion methods then multiply raw values
 * by that factor. SI units contribute only their prefix factor, while conversion-based units
 * recurse into the unit their factor is expressed in. Without a project or unit assignment, both
 * scales stay 1.
 */
package com.welvorix.loader3d.ifc;

import com.welvorix.ifctoolbox.ifc.IfcConversionBasedUnit;
import com.welvorix.ifctoolbox.ifc.IfcConversionBasedUnitWithOffset;
import com.welvorix.ifctoolbox.ifc.IfcLengthMeasure;
import com.welvorix.ifctoolbox.ifc.IfcMeasureWithUnit;
import com.welvorix.ifctoolbox.ifc.IfcNamedUnit;
import com.welvorix.ifctoolbox.ifc.IfcNonNegativeLengthMeasure;
import com.welvorix.ifctoolbox.ifc.IfcPositiveLengthMeasure;
import com.welvorix.ifctoolbox.ifc.IfcSIPrefix;
import com.welvorix.ifctoolbox.ifc.IfcSIUnit;
import com.welvorix.ifctoolbox.ifc.IfcUnit;
import com.welvorix.ifctoolbox.ifc.IfcUnitEnum;
import com.welvorix.ifctoolbox.ifc.IfcValue;
import com.welvorix.ifctoolbox.ifcmodel.IfcModel;
import com.welvorix.step.core.DOUBLE;
import com.welvorix.step.core.INTEGER;

import java.util.HashMap;

public class IfcUnitConverter
{

    private final SiPrefixFactors prefixFactors = new SiPrefixFactors();
    /**
     * Multiplier applied by every getLengthInMeter overload; it stays 1 until readUnits finds a
     * LENGTHUNIT.
     */
    private double lengthScale = 1;
    private double angleScale = 1;

    public IfcUnitConverter()
    {
	
    }
    
    public IfcUnitConverter(IfcModel model)
    {
	readUnits(model);
    }

    private void readUnits(IfcModel model)
    {
	if (model.getIfcProject() == null || model.getIfcProject().getUnitsInContext() == null)
	    return;
	
	for (IfcUnit unit : model.getIfcProject().getUnitsInContext().getUnits())
	{
	    IfcUnitEnum unitType;
	    // Units that are not named, or have no unit type value, are skipped; if several LENGTHUNIT
	    // entries appear, the last one read wins.
	    if (unit instanceof IfcNamedUnit && (unitType = ((IfcNamedUnit) unit).getUnitType()).getValue() != null)
		if ("LENGTHUNIT".equals(unitType.getValue().name()))
		    lengthScale = unitScale(unit);
		else if ("PLANEANGLEUNIT".equals(unitType.getValue().name()))
		    angleScale = unitScale(unit);
	}

    }

    private double unitScale(IfcUnit unit)
    {
	double scale = 1;
	if (unit instanceof IfcSIUnit)
	    scale = prefixFactors.getPrefixFactor(((IfcSIUnit) unit).getPrefix());
	else if (unit instanceof IfcConversionBasedUnit)
	{
	    IfcMeasureWithUnit conversionFactor = ((IfcConversionBasedUnit) unit).getConversionFactor();
	    // The unit the factor is expressed in is scaled first, e.g. a value of 304.8 with a MILLI
	    // SI unit gives 1e-3 * 304.8 = 0.3048.
	    double factor = unitScale(conversionFactor.getUnitComponent());
	    IfcValue value = conversionFactor.getValueComponent();
	    double v;
	    if (value instanceof DOUBLE)
		v = ((DOUBLE) value).getValue();
	    else if (value instanceof INTEGER)
		v = (double) ((INTEGER) value).getValue();
	    else if (value != null)
		throw new RuntimeException("not supported IfcValue: " + value.getClass());
	    else
		v = 0;
	    scale = factor * v;
	    
	    // The offset is added to the multiplier itself, so later conversions still only multiply.
	    if (unit instanceof IfcConversionBasedUnitWithOffset)
		scale += ((IfcConversionBasedUnitWithOffset) unit).getConversionOffset().getValue();
	}
	return scale;
    }

    public double getLengthInMeter(double v)
    {
	return v * lengthScale;
    }

    public double getLengthInMeter(DOUBLE v)
    {
	return getLengthInMeter(v.getValue());
    }

    public double getLengthInMeter(IfcLengthMeasure v)
    {
	return getLengthInMeter(v.getValue());
    }

    public double getLengthInMeter(IfcPositiveLengthMeasure v)
    {
	return getLengthInMeter(v.getValue());
    }

    public double getLengthInMeter(IfcNonNegativeLengthMeasure v)
    {
	return getLengthInMeter(v.getValue());
    }
    
    public double getAngleInRadian(double v)
    {
	return v * angleScale;
    }
    

    /**
     * Maps the names of the IFC SI prefixes to their decimal factors.
     */
    static final class SiPrefixFactors extends HashMap<String, Double>
    {
	private static final long serialVersionUID = 1L;

	public SiPrefixFactors()
	{
	    this.put("EXA", 1e18);
	    this.put("PETA", 1e15);
	    this.put("TERA", 1e12);
	    this.put("GIGA", 1e09);
	    this.put("MEGA", 1e06);
	    this.put("KILO", 1e03);
	    this.put("HECTO", 1e02);
	    this.put("DECA", 1e01);
	    this.put("DECI", 1e-01);
	    this.put("CENTI", 1e-02);
	    this.put("MILLI", 1e-03);
	    this.put("MICRO", 1e-06);
	    this.put("NANO", 1e-09);
	    this.put("PICO", 1e-12);
	    this.put("FEMTO", 1e-15);
	    this.put("ATTO", 1e-18);
	}

	/**
	 * A null prefix means the plain base unit, factor 1.
	 */
	public final Double getPrefixFactor(IfcSIPrefix prefix)
	{
	    if (prefix == null)
		return 1.0;
	    // A prefix name absent from the map returns null, which unboxing into the double scale in
	    // unitScale turns into a NullPointerException.
	    return super.get(prefix.getValue().name());
	}

    }

}
