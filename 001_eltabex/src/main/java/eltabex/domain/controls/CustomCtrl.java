package eltabex.domain.controls;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.controls.MathOps.InputPin;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.LogicOutPin;

/**
 * A custom control (FDS <tt>CTRL</tt> with <tt>FUNCTION_TYPE='CUSTOM'</tt>): a ramp of its one double input (by
 * default the time) whose value says its state, on while the ramp's value is positive. Like a math operation it
 * feeds the {@link ControlBridge} that names it, and is not an object of the model itself.
 */
public class CustomCtrl implements IControl, Serializable
{
	private static final long serialVersionUID = 1L;

	private String d_name;
	private final InputPin d_inPin = new InputPin(this, 1);
	private final LogicOutPin d_statePin = new LogicOutPin(this, Intl.intl("STATE"));
	private Ramp d_ramp;

	/** The ramp of the input that gives the state (null until one is given). */
	public Ramp getRamp()
	{
		return d_ramp;
	}

	public void setRamp(Ramp ramp)
	{
		d_ramp = ramp;
	}

	/** The input of the ramp. */
	@Override
	public InputPin getInputPin()
	{
		return d_inPin;
	}

	/** The state of the control. */
	@Override
	public List<? extends IOutPin> getOutputPins()
	{
		return List.of(d_statePin);
	}

	/** A custom control is not an object of the model: it has no domain of its own. */
	@Override
	public PyroMod getDomain()
	{
		return null;
	}

	@Override
	public String getName()
	{
		return d_name;
	}

	@Override
	public void setName(String name)
	{
		d_name = name;
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj == this || obj instanceof CustomCtrl c && d_inPin.equals(c.d_inPin) && Objects.equals(d_ramp, c.d_ramp);
	}

	@Override
	public int hashCode()
	{
		return Objects.hashCode(d_ramp);
	}
}
