/*
 * Holds a composite root of FlowElement children plus a set of preset factories. Each Default
 * constant stores a function that builds a new FlowElement from a name looked up through
 * Intl.intl, a display color and a power-law model, then fills in the parameters that model uses.
 * Callers get an element by calling create.apply on a constant. None of the lambdas read their
 * argument, and each call returns a separate new object.
 */
package evdator.legacy.v0201.feature.flowpaths;

import java.awt.Color;
import java.util.function.Function;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.units.UnitDouble;

import evdator.Intl;
import evdator.data.Composite;
import evdator.feature.flowpaths.FlowElement;

/** A root element for the Flow Paths model.
 * Different default flow elements can be created from this model.
 */
public class FlowElementRoot extends Composite<FlowElement>
{
private static final long serialVersionUID = 1L;

/**
 * The name is passed straight to Composite; the root adds no state of its own.
 */
public FlowElementRoot(String name)
	{ super(name); }
	
public static enum Default
{
/**
 * WALL and DOOR both use the leakage-area model with coefficient 0.6, exponent 0.65 and a 10 Pa
 * reference difference. They differ only in leakage area type (AREA here, ITEM for DOOR) and in
 * the area value.
 */
WALL((type) -> {
	FlowElement r = new FlowElement(
		Intl.intl("WALL"),
		null,
		new Color(175,50,50),
		FlowElement.PowerlawModel.LEAKAGE_AREA);
	r.set(FlowElement.DISCHARGE_COEFFICIENT, 0.6);
	r.set(FlowElement.PRESSURE_EXPONENT, 0.65);
	r.set(FlowElement.PRESSURE_DIFFERENCE, new UnitDouble(10, SI.PASCAL));
	r.set(FlowElement.LEAKAGE_AREA_TYPE, FlowElement.LeakageAreaType.AREA);
	r.set(FlowElement.LEAKAGE_AREA_PER_ITEM, new UnitDouble(0.00035, SI.METER.pow(2)));
	return r;
}),
DOOR((type) -> {
	FlowElement r = new FlowElement(
		Intl.intl("DOOR"),
		null,
		new Color(50,175,50),
		FlowElement.PowerlawModel.LEAKAGE_AREA);
	r.set(FlowElement.DISCHARGE_COEFFICIENT, 0.6);
	r.set(FlowElement.PRESSURE_EXPONENT, 0.65);
	r.set(FlowElement.PRESSURE_DIFFERENCE, new UnitDouble(10, SI.PASCAL));
	r.set(FlowElement.LEAKAGE_AREA_TYPE, FlowElement.LeakageAreaType.ITEM);
	r.set(FlowElement.LEAKAGE_AREA_PER_ITEM, new UnitDouble(0.0158, SI.METER.pow(2)));
	return r;
}),
/**
 * Stairwell preset sets a 12.5 m² cross-section, zero people per m², closed treads and exponent
 * 0.5, with no discharge coefficient.
 */
STAIRWELL((type) -> {
	FlowElement r = new FlowElement(
		Intl.intl("STAIRWELL"),
		null,
		new Color(50,50,175),
		FlowElement.PowerlawModel.STAIRWELL);
	r.set(FlowElement.CROSS_SECTIONAL_AREA, new UnitDouble(12.5, SI.METER.pow(2)));
	r.set(FlowElement.PEOPLE_DENSITY, new UnitDouble(0, Unit.ONE.divide(SI.METER.pow(2))));
	r.set(FlowElement.STAIR_TREADS_OPEN, false);
	r.set(FlowElement.PRESSURE_EXPONENT, 0.5);
	return r;
}),
/**
 * The shaft model is configured by geometry (area, perimeter, roughness) and a Reynolds number
 * rather than by coefficient and exponent.
 */
ELEVATOR((type) -> {
	FlowElement r = new FlowElement(
		Intl.intl("ELEVATOR"),
		null,
		new Color(142,50,175),
		FlowElement.PowerlawModel.SHAFT);
	r.set(FlowElement.CROSS_SECTIONAL_AREA, new UnitDouble(6, SI.METER.pow(2)));
	r.set(FlowElement.PERIMETER, new UnitDouble(10, SI.METER));
	r.set(FlowElement.ROUGHNESS, new UnitDouble(0.1, SI.METER));
	r.set(FlowElement.REYNOLDS_NUMBER, 1000.0);
	return r;
}),
/**
 * Orifice-area model: the 0.1 m² cross-sectional area acts as the opening, with coefficient 0.6
 * and square-root exponent 0.5.
 */
HOLE((type) -> {
	FlowElement r = new FlowElement(
		Intl.intl("HOLE"),
		null,
		new Color(33,45,39),
		FlowElement.PowerlawModel.ORIFICE_AREA);
	r.set(FlowElement.CROSS_SECTIONAL_AREA, new UnitDouble(0.1, SI.METER.pow(2)));
	r.set(FlowElement.DISCHARGE_COEFFICIENT, 0.6);
	r.set(FlowElement.PRESSURE_EXPONENT, 0.5);
	r.set(FlowElement.REYNOLDS_NUMBER, 30.0);
	return r;
});

/**
 * Factory for this preset; the parameter receives the constant itself.
 */
public final Function<Default,FlowElement> create;
private Default(Function<Default,FlowElement> create)
	{ this.create = create; }
}

}
