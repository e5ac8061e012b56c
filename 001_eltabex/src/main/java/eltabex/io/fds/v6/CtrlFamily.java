/*
 * Reads and writes FDS CTRL records as the model's controls. Reading takes two passes: create
 * makes one control for each CTRL record that has an ID, registers it under that ID and binds the
 * record to it. fill acts only on records bound this way; it resolves their INPUT_ID names, which
 * may name controls that come later in the file, and wires their inputs and settings. Writing
 * turns each control into one CTRL record, or into a comment line when it has no input. The RAMP
 * records of a custom control are queued by the write context and written after that CTRL.
 */
package eltabex.io.fds.v6;

import java.util.ArrayList;
import java.util.List;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.INamed;
import eltabex.domain.controls.AControl;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.controls.CustomCtrl;
import eltabex.domain.controls.MathOps;
import eltabex.domain.devices.AlarmInfo;
import eltabex.domain.devices.measurers.AMeasuringDevc;
import eltabex.domain.devices.sprayers.DryPipe;
import eltabex.domain.ramp.IRampInput;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.ramp.RampInputs;
import eltabex.domain.ramp.SignalInput;
import eltabex.domain.signals.IDoubleOutPin;
import eltabex.domain.signals.ILogicOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSource;
import eltabex.io.fds.FDSInputRecord;
import eltabex.io.fds.FDSReadContext;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.FDSWriteContext;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

/**
 * The controls: <tt>CTRL</tt>. Each control of the model is a bridge named by the CTRL's ID, passing on what
 * feeds it: a math operation of its inputs (SUM ... PID), a custom ramp of its input (CUSTOM), or the
 * activation of one device or control (ANY of one input). A dry pipe is a TIME_DELAY of its release.
 */
class CtrlFamily extends AFamily<AControl>
{
	CtrlFamily()
	{
		super(AControl.class, "CTRL");
	}

	@Override
	public void create(FDSReadContext ctx)
	{
		// A record without ID is dropped here and never bound, so fill passes it over too.
		for (FDSInputRecord rec : ctx.getRecords("CTRL"))
		{
			String id = rec.getString("ID");
			if (id == null)
			{
				ctx.warn(rec, Intl.intl("A control needs an ID."), Intl.intl("Record ignored"));
				continue;
			}
			String type = rec.getString("FUNCTION_TYPE", "").toUpperCase();
			// Only TIME_DELAY makes a dry pipe; every other function type, known or not, makes a
			// bridge, and fill decides what feeds it.
			AControl ctrl = type.equals("TIME_DELAY") ? new DryPipe(id) : new ControlBridge(id);
			// Registered under "CTRL" so that source() can find it by name from any control's
			// INPUT_ID.
			ctx.register("CTRL", id, ctrl);
			ctx.bind(rec, ctrl);
			ctx.add(ctx.getModel().getControls(), ctrl);
		}
	}

	@Override
	public void fill(FDSReadContext ctx)
	{
		for (FDSInputRecord rec : ctx.getRecords("CTRL"))
		{
			// Records that create dropped have no bound control and are skipped.
			if (!(ctx.objectOf(rec) instanceof AControl ctrl))
			{
				continue;
			}
			rec.ignore("ID");
			String type = rec.getString("FUNCTION_TYPE", "").toUpperCase();
			List<ISignalSource> inputs = new ArrayList<>();
			// An input that cannot be resolved comes back null from source(), which has already
			// warned, and is dropped, so the list can be shorter than INPUT_ID.
			for (String in : rec.getStrings("INPUT_ID"))
			{
				ISignalSource src = source(ctx, rec, in);
				if (src != null)
				{
					inputs.add(src);
				}
			}
			if (ctrl instanceof DryPipe pipe)
			{
				// DELAY is read in the SI unit of time; without DELAY the pipe keeps its own
				// delay.
				Double delay = rec.getDouble("DELAY");
				if (delay != null)
				{
					pipe.setDelay(SIUS.newud(delay, UnitSystem.TIME));
				}
				connect(ctx, rec, pipe.getInputPin(), inputs, true);
			}
			else if (ctrl instanceof ControlBridge bridge)
			{
				fillBridge(ctx, rec, bridge, type, inputs);
			}
			ctx.warnUnused(rec);
		}
	}

	private static void fillBridge(FDSReadContext ctx, FDSInputRecord rec, ControlBridge bridge, String type,
			List<ISignalSource> inputs)
	{
		// A math function type builds an operation that feeds the bridge; the operation takes the
		// bridge's name, so both carry the CTRL's ID.
		MathOps.AMathOp op = newOp(type);
		if (op != null)
		{
			op.setName(bridge.getName());
			for (ISignalSource src : inputs)
			{
				IDoubleOutPin pin = doublePin(src);
				// An input with no numeric output, or one the operation's pin refuses, is skipped
				// without a warning.
				if (pin != null && op.getInputPin().canConnect(pin))
				{
					op.getInputPin().connect(pin);
				}
			}
			if (op instanceof MathOps.PercentileOp p)
			{
				p.setPercentile(rec.getDouble("PERCENTILE"));
			}
			else if (op instanceof MathOps.PIDControllerOp pid)
			{
				pid.setTargetValue(rec.getDouble("TARGET_VALUE"));
				pid.setProportionalGain(rec.getDouble("PROPORTIONAL_GAIN"));
				pid.setIntegralGain(rec.getDouble("INTEGRAL_GAIN"));
				pid.setDerivativeGain(rec.getDouble("DIFFERENTIAL_GAIN"));
			}
			// Example: SETPOINT=50 with TRIP_DIRECTION=-1 gives trip flags 0; with the direction
			// left out (default 1) or set to 0 the flags are 1. writeObj writes TRIP_DIRECTION=-1
			// only when bit 0 is clear, so 0 and positive directions come back as the default.
			Double setpoint = rec.getDouble("SETPOINT");
			if (setpoint != null)
			{
				op.getMeasureInfo().setAlarmInfo(
						new AlarmInfo(SIUS.newud(setpoint, MathOps.VALUE_UNIT_TYPE), rec.getInt("TRIP_DIRECTION", 1) >= 0 ? 1 : 0));
			}
			for (IOutPin out : op.getOutputPins())
			{
				if (bridge.getInputPin().canConnect(out))
				{
					bridge.getInputPin().connect(out);
				}
			}
			// CONSTANT has already been read by source() for each CONSTANT input.
			rec.ignore("CONSTANT");
			return;
		}
		// The ramp's input is time unless the first input has a numeric output, in which case that
		// signal drives the ramp; the ramp's values are read as fractions.
		if (type.equals("CUSTOM"))
		{
			CustomCtrl custom = new CustomCtrl();
			custom.setName(bridge.getName());
			IDoubleOutPin pin = inputs.isEmpty() ? null : doublePin(inputs.get(0));
			IRampInput input = RampInputs.TIME;
			if (pin != null)
			{
				custom.getInputPin().connect(pin);
				input = new SignalInput(pin);
			}
			String rampId = rec.getString("RAMP_ID");
			Ramp ramp = ctx.getRamp(rec, "RAMP_ID", rampId, input, UnitSystem.FRACTION);
			if (ramp != null)
			{
				custom.setRamp(ramp);
			}
			// The bridge is connected to the custom control's first output whether or not a ramp
			// was found.
			bridge.getInputPin().connect(custom.getOutputPins().get(0));
			return;
		}
		// ANY or ALL of one input passes that input's activation on; with no inputs connect()
		// returns at once, leaving the bridge unconnected and raising no warning here.
		if ((type.equals("ANY") || type.equals("ALL")) && inputs.size() <= 1)
		{
			connect(ctx, rec, bridge.getInputPin(), inputs, true);
			return;
		}
		// Every other case, such as ANY of two inputs or an unknown type, leaves the bridge
		// without input.
		ctx.warn(rec, String.format(Intl.intl("EltaBex does not read FUNCTION_TYPE='%s' of %d inputs."), type, inputs.size()),
				Intl.intl("The control has no input"));
	}

	/** The math operation of the FDS function type, or null. */
	private static MathOps.AMathOp newOp(String type)
	{
		// Keys are FDS FUNCTION_TYPE values after upper-casing; CUSTOM, ANY, ALL and TIME_DELAY
		// give null here and are handled by the callers.
		return switch (type)
		{
			case "SUM" -> new MathOps.SumOp();
			case "MULTIPLY" -> new MathOps.MultiplyOp();
			case "MAX" -> new MathOps.MaxOp();
			case "MIN" -> new MathOps.MinOp();
			case "SUBTRACT" -> new MathOps.SubtractOp();
			case "DIVIDE" -> new MathOps.DivideOp();
			case "POWER" -> new MathOps.PowerOp();
			case "EXP" -> new MathOps.ExpOp();
			case "LOG" -> new MathOps.LogOp();
			case "COS" -> new MathOps.CosOp();
			case "SIN" -> new MathOps.SinOp();
			case "ACOS" -> new MathOps.ArcCosOp();
			case "ASIN" -> new MathOps.ArcSinOp();
			case "ATAN" -> new MathOps.ArcTanOp();
			case "PERCENTILE" -> new MathOps.PercentileOp();
			case "PID" -> new MathOps.PIDControllerOp();
			default -> null;
		};
	}

	/** The device or control of the input ID, or the constant (<tt>CONSTANT</tt>). */
	private static ISignalSource source(FDSReadContext ctx, FDSInputRecord rec, String id)
	{
		if (id == null)
		{
			return null;
		}
		// Each CONSTANT input gets the record's single CONSTANT value, or 0 if the record has
		// none.
		if (id.equalsIgnoreCase("CONSTANT"))
		{
			return new MathOps.ConstantMathSource(rec.getDouble("CONSTANT", 0));
		}
		// Devices are looked up before controls, so when a device and a control share an ID the
		// device is taken.
		Object obj = ctx.lookup("DEVC", id);
		if (obj == null)
		{
			obj = ctx.lookup("CTRL", id);
		}
		// A name found in neither, or bound to something that is not a signal source, is warned
		// about and dropped.
		if (obj instanceof ISignalSource src)
		{
			return src;
		}
		ctx.warn(rec, String.format(Intl.intl("INPUT_ID='%s' names no device or control EltaBex could read."), id),
				Intl.intl("Input ignored"));
		return null;
	}

	/** Connects the pin to the logic output (alarm, state) of the one input. */
	private static void connect(FDSReadContext ctx, FDSInputRecord rec, eltabex.domain.signals.IInPin pin,
			List<ISignalSource> inputs, boolean logic)
	{
		if (inputs.isEmpty())
		{
			return;
		}
		// Only the first input is used; any others are left out silently.
		ISignalSource src = inputs.get(0);
		IOutPin out = logic ? logicPin(src) : doublePin(src);
		if (out != null && pin.canConnect(out))
		{
			pin.connect(out);
		}
		else
		{
			ctx.warn(rec, Intl.intl("The input gives no signal the control can take (a device needs a set point)."),
					Intl.intl("Input ignored"));
		}
	}

	private static IDoubleOutPin doublePin(ISignalSource src)
	{
		// A bridge has a numeric output of its own; other sources give their first numeric output
		// pin, or null if they have none.
		if (src instanceof ControlBridge bridge)
		{
			return bridge.getDoubleOutPin();
		}
		for (IOutPin pin : src.getOutputPins())
		{
			if (pin instanceof IDoubleOutPin d)
			{
				return d;
			}
		}
		return null;
	}

	private static ILogicOutPin logicPin(ISignalSource src)
	{
		if (src instanceof ControlBridge bridge)
		{
			return bridge.getLogicOutPin();
		}
		// A measuring device gives its alarm pin only when it has a set point; without one it
		// falls through to its first logic output, if any, which is the case the warning in
		// connect() speaks of.
		if (src instanceof AMeasuringDevc msr && msr.getAlarmInfo() != null)
		{
			return msr.getAlarmPin();
		}
		for (IOutPin pin : src.getOutputPins())
		{
			if (pin instanceof ILogicOutPin l)
			{
				return l;
			}
		}
		return null;
	}

	@Override
	public List<?> getObjects(PyroMod mod)
	{
		return mod.getControls().flatten();
	}

	@Override
	void writeObj(FDSWriteContext ctx, AControl ctrl)
	{
		FDSRenderRecord rec = new FDSRenderRecord("CTRL").set("ID", ctrl.getName());
		// A dry pipe is written as TIME_DELAY of the sources connected to its input pin.
		if (ctrl instanceof DryPipe pipe)
		{
			rec.set("FUNCTION_TYPE", "TIME_DELAY");
			rec.set("INPUT_ID", inputIds(rec, pipe.getInputPin().getConnectedSources()));
			rec.set("DELAY", FDS6Util.fds(pipe.getDelay(), UnitSystem.TIME));
			ctx.emit(ctrl, rec);
			return;
		}
		// Controls that are neither a dry pipe nor a bridge write nothing.
		if (!(ctrl instanceof ControlBridge bridge))
		{
			return;
		}
		// Only the first source connected to the bridge decides what is written; which one is
		// first follows the order of the pin's connected sources.
		ISignalSource src = bridge.getInputPin().getConnectedSources().stream().findFirst().orElse(null);
		if (src instanceof MathOps.AMathOp op)
		{
			rec.set("FUNCTION_TYPE", op.getFunctionType());
			List<String> ids = inputIds(rec, op.getInputPin().getConnectedSources());
			// A math control with no named or constant inputs becomes only a comment line, and no
			// CTRL record is emitted for it.
			if (ids.isEmpty())
			{
				ctx.comment(String.format("CTRL '%s': %s", ctrl.getName(), Intl.intl("no input, not written")));
				return;
			}
			rec.set("INPUT_ID", ids);
			if (op instanceof MathOps.PercentileOp p)
			{
				rec.set("PERCENTILE", p.getPercentile());
			}
			else if (op instanceof MathOps.PIDControllerOp pid)
			{
				rec.set("TARGET_VALUE", pid.getTargetValue()).set("PROPORTIONAL_GAIN", pid.getProportionalGain())
						.set("INTEGRAL_GAIN", pid.getIntegralGain()).set("DIFFERENTIAL_GAIN", pid.getDerivativeGain());
			}
			AlarmInfo alarm = op.getMeasureInfo().getAlarmInfo();
			if (alarm != null)
			{
				rec.set("SETPOINT", FDS6Util.fds(alarm.setpoint, MathOps.VALUE_UNIT_TYPE));
				// A set bit 0 stands for the default direction, so TRIP_DIRECTION is written only
				// when the bit is clear.
				if ((alarm.tripFlags & 1) == 0)
				{
					rec.set("TRIP_DIRECTION", -1);
				}
			}
		}
		else if (src instanceof CustomCtrl custom)
		{
			rec.set("FUNCTION_TYPE", "CUSTOM");
			List<String> ids = inputIds(rec, custom.getInputPin().getConnectedSources());
			if (!ids.isEmpty())
			{
				rec.set("INPUT_ID", ids);
			}
			if (custom.getRamp() != null)
			{
				// ctx.ramp gives the ID, made unique, that the RAMP records use, and queues them
				// so they follow this CTRL when it is emitted.
				rec.set("RAMP_ID", ctx.ramp(custom.getRamp(), FDS6Util.rampId(ctrl.getName(), "RAMP")));
			}
		}
		else if (src != null)
		{
			// Any other source, such as a device or another bridge, is written as ANY of that one
			// input, which fillBridge reads back the same way.
			rec.set("FUNCTION_TYPE", "ANY");
			rec.set("INPUT_ID", inputIds(rec, List.of(src)));
		}
		else
		{
			ctx.comment(String.format("CTRL '%s': %s", ctrl.getName(), Intl.intl("no input, not written")));
			return;
		}
		ctx.emit(ctrl, rec);
	}

	/** The IDs of the sources (CONSTANT for a constant, whose value goes to the record). */
	private static List<String> inputIds(FDSRenderRecord rec, java.util.Collection<? extends ISignalSource> sources)
	{
		List<String> ids = new ArrayList<>();
		for (ISignalSource src : sources)
		{
			// A constant becomes the input ID CONSTANT and sets the record's CONSTANT; with
			// several constants, the value of the last one is kept.
			if (src instanceof MathOps.ConstantMathSource c)
			{
				ids.add("CONSTANT");
				rec.set("CONSTANT", c.getConstInput());
			}
			else if (src instanceof INamed named)
			{
				ids.add(named.getName());
			}
		}
		return ids;
	}
}
