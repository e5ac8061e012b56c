package eltabex.domain.hvac;

import java.util.List;
import java.util.Objects;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.domain.TimeFunction;
import eltabex.domain.variant.DefRampProfile;
import eltabex.domain.variant.Variant;
import eltabex.domain.variant.VariantProfile;
import eltabex.unitsystem.UnitSystem;

import melvotra.units.UnitDouble;

/**
 * A fan of the HVAC network (FDS <tt>HVAC</tt> with <tt>TYPE_ID='FAN'</tt>), placed in a duct. Its model
 * (<tt>opt_fan_model</tt>) is a fixed <tt>VOLUME_FLOW</tt>, a quadratic fan curve from <tt>MAX_FLOW</tt> and
 * <tt>MAX_PRESSURE</tt>, or a fan curve ramp of pressure against flow; it spins up as its time function
 * (<tt>TAU_FAN</tt> / <tt>RAMP_ID</tt>) says.
 */
public class HvacFan extends HvacComponent implements IHvacObject
{
	private static final long serialVersionUID = 1L;

	public static final String FAN_MODEL_QUADRATIC = "QUADRATIC";
	public static final String FAN_MODEL_PRESDROP = "PRESSURE_DROP";
	public static final String FAN_MODEL_VOLFLOW = "VOLUME_FLOW";

	/** The fan curve: the pressure drop across the fan as a ramp of the volume flow through it. */
	public static final VariantProfile PRESSUREFLOW_PROFILE = new VariantProfile(new DefRampProfile(Intl.intl("Custom"), UnitSystem.PRESSURE,
			new DefRampProfile.Input[] { DefRampProfile.Input.VOLUME_FLOW }));

	private static final Unit<?> FLOW_UNIT = SI.METER.pow(3).divide(SI.SECOND);

	private TimeFunction d_tauFunc = TimeFunction.newDefault();
	private Variant d_pressureFlow = PRESSUREFLOW_PROFILE.getDefault();

	public HvacFan(String id)
	{
		super(id);
		// A new fan uses the volume flow model, with all flows and pressures zero until set. It
		// has one dimensionless zero loss.
		setProp("TYPE_ID", "FAN");
		setProp("opt_fan_model", FAN_MODEL_VOLFLOW);
		setProp("VOLUME_FLOW", new UnitDouble(0, FLOW_UNIT));
		setProp("MAX_FLOW", new UnitDouble(0, FLOW_UNIT));
		setProp("MAX_PRESSURE", new UnitDouble(0, SI.PASCAL));
		setProp("LOSS", List.of(new UnitDouble(0, Unit.ONE)));
	}

	/** How the fan spins up in time. */
	public TimeFunction getTauFunc()
	{
		return d_tauFunc;
	}

	public void setTauFunc(TimeFunction tauFunc)
	{
		d_tauFunc = tauFunc;
		// Reported with no event keys.
		changedEvt();
	}

	/** The fan curve (used by the pressure drop model). */
	public Variant getPressureFlow()
	{
		return d_pressureFlow;
	}

	public void setPressureFlow(Variant pressureFlow)
	{
		d_pressureFlow = pressureFlow;
		changedEvt();
	}

	@Override
	public Object clone()
	{
		HvacFan clone = (HvacFan) super.clone();
		// The curve is copied so editing the clone's curve leaves this fan's alone. The time
		// function is not copied here.
		clone.d_pressureFlow = d_pressureFlow.clone();
		return clone;
	}

	@Override
	public boolean equals(Object obj)
	{
		// hashCode uses only the superclass, which stays consistent: equal fans are always equal
		// in the superclass too.
		return obj == this || super.equals(obj) && obj instanceof HvacFan fan && Objects.equals(d_tauFunc, fan.d_tauFunc)
				&& Objects.equals(d_pressureFlow, fan.d_pressureFlow);
	}

	@Override
	public int hashCode()
	{
		return super.hashCode();
	}
}
