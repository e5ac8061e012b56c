package eltabex.domain.hvac;

import java.util.Set;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.geom.Vent;
import eltabex.util.Util;

import melvotra.units.UnitDouble;

/**
 * A leak between two vents (FDS <tt>HVAC</tt> with <tt>TYPE_ID='LEAK'</tt>, <tt>VENT_ID</tt>, <tt>VENT2_ID</tt>):
 * air flows through its <tt>AREA</tt> with the pressure <tt>LOSS</tt>, carrying its enthalpy if
 * <tt>LEAK_ENTHALPY</tt>.
 */
public class HvacLeak extends HvacComponent implements IHvacObject
{
	private static final long serialVersionUID = 1L;

	public HvacLeak(String id)
	{
		super(id);
		setProp("TYPE_ID", "LEAK");
		setProp("VENT_ID", null);
		setProp("VENT2_ID", null);
		setProp("AREA", new UnitDouble(0, SI.METER.pow(2)));
		setProp("LOSS", new UnitDouble(0, Unit.ONE));
		setProp("LEAK_ENTHALPY", false);
	}

	public Vent getVent1()
	{
		return (Vent) getProp("VENT_ID");
	}

	public void setVent1(Vent vent)
	{
		setProp("VENT_ID", vent);
	}

	public Vent getVent2()
	{
		return (Vent) getProp("VENT2_ID");
	}

	public void setVent2(Vent vent)
	{
		setProp("VENT2_ID", vent);
	}

	public UnitDouble getLeakArea()
	{
		return (UnitDouble) getProp("AREA");
	}

	public void setLeakArea(UnitDouble area)
	{
		setProp("AREA", area);
	}

	public UnitDouble getLoss()
	{
		return (UnitDouble) getProp("LOSS");
	}

	public void setLoss(UnitDouble loss)
	{
		setProp("LOSS", loss);
	}

	/** True if the leaking air carries its enthalpy. */
	public boolean isEnthalpyCalc()
	{
		return Boolean.TRUE.equals(getProp("LEAK_ENTHALPY"));
	}

	public void setEnthalpy(boolean enthalpy)
	{
		setProp("LEAK_ENTHALPY", enthalpy);
	}

	/** The leak refers to its two vents. */
	@Override
	public void takeDepSnapshot(DepList deps)
	{
		super.takeDepSnapshot(deps);
		addDep(deps, "VENT_ID");
		addDep(deps, "VENT2_ID");
	}

	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs)
	{
		super.removeInvalidReplacements(old, objs);
		if (old instanceof Vent)
		{
			Util.keepIfNullOr(objs, Vent.class);
		}
	}
}
