package eltabex.domain.variant;

import java.util.List;

import eltabex.domain.ramp.IRampInput;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.ramp.RampInputs;

/** The value is a ramp of one of the given inputs, its values in the unit of a unit id. */
public class DefRampProfile extends VariantProfile.Profile
{
	private static final long serialVersionUID = 1L;

	/** The inputs a ramp may take. */
	public enum Input
	{
		TIME(RampInputs.TIME),
		HEAT(RampInputs.HEAT),
		VOLUME_FLOW(RampInputs.VOLUME_FLOW),
		MASS(RampInputs.MASS);

		public final IRampInput rampInput;

		Input(IRampInput rampInput)
		{
			this.rampInput = rampInput;
		}
	}

	private final int d_unitType;
	private final List<Input> d_inputs;

	public DefRampProfile(String name, int unitType, Input[] inputs)
	{
		super(name);
		if (inputs.length == 0)
		{
			throw new IllegalArgumentException("A ramp needs an input");
		}
		d_unitType = unitType;
		d_inputs = List.of(inputs);
	}

	/** The unit id of the ramp's values. */
	public int getUnitType()
	{
		return d_unitType;
	}

	public List<Input> getInputs()
	{
		return d_inputs;
	}

	/** The input a new ramp takes. */
	public IRampInput getDefaultInput()
	{
		return d_inputs.get(0).rampInput;
	}

	@Override
	public Variant.Type getType()
	{
		return Variant.Type.RAMP;
	}

	/** An empty ramp of the first input. */
	@Override
	public Variant getDefault()
	{
		return Variant.ramp(new Ramp(List.of(), getDefaultInput(), getDefaultInput(), d_unitType));
	}
}
