package eltabex.domain.controls;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.devices.AlarmInfo;
import eltabex.domain.signals.AInPin;
import eltabex.domain.signals.DoubleOutPin;
import eltabex.domain.signals.IDoubleInPin;
import eltabex.domain.signals.IDoubleOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSink;
import eltabex.domain.signals.ISignalSource;
import eltabex.domain.signals.LogicOutPin;
import eltabex.unitsystem.UnitSystem;

import melvotra.util.ListSet;

/**
 * The math controls (FDS <tt>CTRL</tt> with a math <tt>FUNCTION_TYPE</tt>): each operation takes double
 * signals at its input pin (in order: <tt>INPUT_ID</tt>), computes its function of them and gives the result as a
 * double signal; with an alarm set point it also gives a logic signal. An operation is connected to the input of
 * the {@link ControlBridge} that names it in the model.
 */
public final class MathOps
{
	/** The unit type of the values of math controls (unitless). */
	public static final int VALUE_UNIT_TYPE = 28;

	private MathOps()
	{
	}

	/** The alarm of a math control: a set point on its value (null: no alarm). */
	public static class MeasureInfo implements Serializable
	{
		private static final long serialVersionUID = 1L;

		private AlarmInfo d_alarm;

		public AlarmInfo getAlarmInfo()
		{
			return d_alarm;
		}

		public void setAlarmInfo(AlarmInfo alarm)
		{
			d_alarm = alarm;
		}

		@Override
		public boolean equals(Object obj)
		{
			return obj instanceof MeasureInfo mi && Objects.equals(d_alarm, mi.d_alarm);
		}

		@Override
		public int hashCode()
		{
			return Objects.hashCode(d_alarm);
		}
	}

	/**
	 * An input pin taking up to a number of double signals, kept in the order they were connected (the order of
	 * the function's arguments).
	 */
	public static class InputPin extends AInPin implements IDoubleInPin
	{
		private static final long serialVersionUID = 1L;

		private final int d_maxInputs;
		private List<IDoubleOutPin> d_inputs = new ArrayList<>();

		public InputPin(ISignalSink sink, int maxInputs)
		{
			super(sink);
			d_maxInputs = maxInputs;
		}

		/** The maximum number of signals. */
		public int getMaxInputs()
		{
			return d_maxInputs;
		}

		@Override
		public boolean isCompatible(IOutPin pin)
		{
			return pin instanceof IDoubleOutPin;
		}

		@Override
		public boolean canConnect(IOutPin pin)
		{
			return super.canConnect(pin) && isCompatible(pin) && !d_inputs.contains(pin) && d_inputs.size() < d_maxInputs;
		}

		@Override
		public void connect(IOutPin pin)
		{
			assert canConnect(pin);
			d_inputs.add((IDoubleOutPin) pin);
		}

		@Override
		public boolean disconnect(IOutPin pin)
		{
			return d_inputs.remove(pin);
		}

		@Override
		public boolean disconnectAll()
		{
			boolean had = !d_inputs.isEmpty();
			d_inputs.clear();
			return had;
		}

		/** The connected signals, in argument order. */
		@Override
		public Set<? extends IOutPin> getConnections()
		{
			return Collections.unmodifiableSet(new ListSet<>(d_inputs));
		}

		/** The inputs are unitless numbers: nothing to convert. */
		@Override
		public void changeInputUnits(UnitSystem us)
		{
		}

		/** The inputs are unitless numbers: nothing to convert. */
		@Override
		public void updateInputUnit(Unit newUnit)
		{
		}

		@Override
		public Object clone()
		{
			InputPin clone = (InputPin) super.clone();
			clone.d_inputs = new ArrayList<>(d_inputs);
			return clone;
		}

		@Override
		public boolean equals(Object obj)
		{
			return super.equals(obj) && obj instanceof InputPin pin && d_inputs.equals(pin.d_inputs);
		}

		@Override
		public int hashCode()
		{
			return super.hashCode() + 31 * d_inputs.size();
		}
	}

	/**
	 * A math operation. Its name is that of the control bridge it feeds; it is not an object of the model
	 * itself, so it has no domain.
	 */
	public abstract static class AMathOp implements IControl, Serializable
	{
		private static final long serialVersionUID = 1L;

		private String d_name;
		private final MeasureInfo d_measureInfo = new MeasureInfo();
		private final InputPin d_inPin;
		private final IDoubleOutPin d_valuePin;
		private final LogicOutPin d_alarmPin;

		protected AMathOp(int maxInputs)
		{
			d_inPin = new InputPin(this, maxInputs);
			d_valuePin = new DoubleOutPin(this, Intl.intl("VALUE"), VALUE_UNIT_TYPE);
			d_alarmPin = new LogicOutPin(this, Intl.intl("ALARM"));
		}

		/** The FDS <tt>FUNCTION_TYPE</tt>. */
		public abstract String getFunctionType();

		/** The least number of inputs the function takes. */
		public abstract int getMinInputs();

		/** The value of the function of the inputs (in argument order). */
		public abstract double compute(double... inputs);

		/** The most inputs the function takes. */
		public int getMaxInputs()
		{
			return d_inPin.getMaxInputs();
		}

		@Override
		public InputPin getInputPin()
		{
			return d_inPin;
		}

		/** The alarm of the control. */
		public MeasureInfo getMeasureInfo()
		{
			return d_measureInfo;
		}

		/** The value, and the alarm signal if the control has an alarm set point. */
		@Override
		public List<? extends IOutPin> getOutputPins()
		{
			return d_measureInfo.getAlarmInfo() == null ? List.of(d_valuePin) : List.of(d_valuePin, d_alarmPin);
		}

		/** A math operation is not an object of the model: it has no domain of its own. */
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
			return obj == this || obj != null && obj.getClass() == getClass() && d_inPin.equals(((AMathOp) obj).d_inPin)
					&& d_measureInfo.equals(((AMathOp) obj).d_measureInfo);
		}

		@Override
		public int hashCode()
		{
			return getClass().hashCode();
		}

		@Override
		public String toString()
		{
			return getFunctionType() + "(" + d_inPin.getConnections().size() + ")";
		}
	}

	/** An operation of one input. */
	public abstract static class ASingleInputMathOp extends AMathOp
	{
		private static final long serialVersionUID = 1L;

		protected ASingleInputMathOp()
		{
			super(1);
		}

		@Override
		public int getMinInputs()
		{
			return 1;
		}

		@Override
		public double compute(double... inputs)
		{
			return compute(inputs[0]);
		}

		/** The function of the input. */
		protected abstract double compute(double input);
	}

	/** An operation of two inputs, in order. */
	public abstract static class ADualInputMathOp extends AMathOp
	{
		private static final long serialVersionUID = 1L;

		protected ADualInputMathOp()
		{
			super(2);
		}

		@Override
		public int getMinInputs()
		{
			return 2;
		}

		@Override
		public double compute(double... inputs)
		{
			return compute(inputs[0], inputs[1]);
		}

		/** The function of the first and second input. */
		protected abstract double compute(double in1, double in2);
	}

	/** An operation of any number of inputs. */
	public abstract static class AManyInputMathOp extends AMathOp
	{
		private static final long serialVersionUID = 1L;

		protected AManyInputMathOp()
		{
			super(Integer.MAX_VALUE);
		}

		@Override
		public int getMinInputs()
		{
			return 1;
		}
	}

	/** A constant as a double signal (FDS <tt>INPUT_ID='CONSTANT'</tt> with <tt>CONSTANT</tt>). */
	public static class ConstantMathSource implements ISignalSource, Serializable
	{
		private static final long serialVersionUID = 1L;

		private final double d_value;
		private final IDoubleOutPin d_pin;

		public ConstantMathSource(double value)
		{
			d_value = value;
			d_pin = new DoubleOutPin(this, Intl.intl("CONSTANT"), VALUE_UNIT_TYPE);
		}

		public Double getConstInput()
		{
			return d_value;
		}

		@Override
		public List<? extends IOutPin> getOutputPins()
		{
			return List.of(d_pin);
		}

		/** A constant is not an object of the model. */
		@Override
		public PyroMod getDomain()
		{
			return null;
		}

		@Override
		public boolean equals(Object obj)
		{
			return obj instanceof ConstantMathSource c && Double.compare(d_value, c.d_value) == 0;
		}

		@Override
		public int hashCode()
		{
			return Double.hashCode(d_value);
		}

		@Override
		public String toString()
		{
			return String.valueOf(d_value);
		}
	}

	/** <tt>SUM</tt>: the sum of the inputs. */
	public static class SumOp extends AManyInputMathOp
	{
		private static final long serialVersionUID = 1L;

		@Override
		public String getFunctionType()
		{
			return "SUM";
		}

		@Override
		public double compute(double... inputs)
		{
			return Arrays.stream(inputs).sum();
		}
	}

	/** <tt>MULTIPLY</tt>: the product of the inputs. */
	public static class MultiplyOp extends AManyInputMathOp
	{
		private static final long serialVersionUID = 1L;

		@Override
		public String getFunctionType()
		{
			return "MULTIPLY";
		}

		@Override
		public double compute(double... inputs)
		{
			return Arrays.stream(inputs).reduce(1, (a, b) -> a * b);
		}
	}

	/** <tt>MAX</tt>: the largest input. */
	public static class MaxOp extends AManyInputMathOp
	{
		private static final long serialVersionUID = 1L;

		@Override
		public String getFunctionType()
		{
			return "MAX";
		}

		@Override
		public double compute(double... inputs)
		{
			return Arrays.stream(inputs).max().orElse(Double.NaN);
		}
	}

	/** <tt>MIN</tt>: the smallest input. */
	public static class MinOp extends AManyInputMathOp
	{
		private static final long serialVersionUID = 1L;

		@Override
		public String getFunctionType()
		{
			return "MIN";
		}

		@Override
		public double compute(double... inputs)
		{
			return Arrays.stream(inputs).min().orElse(Double.NaN);
		}
	}

	/** <tt>SUBTRACT</tt>: the first input less the second. */
	public static class SubtractOp extends ADualInputMathOp
	{
		private static final long serialVersionUID = 1L;

		@Override
		public String getFunctionType()
		{
			return "SUBTRACT";
		}

		@Override
		protected double compute(double in1, double in2)
		{
			return in1 - in2;
		}
	}

	/** <tt>DIVIDE</tt>: the first input (numerator) divided by the second (denominator). */
	public static class DivideOp extends ADualInputMathOp
	{
		private static final long serialVersionUID = 1L;

		@Override
		public String getFunctionType()
		{
			return "DIVIDE";
		}

		@Override
		protected double compute(double in1, double in2)
		{
			return in1 / in2;
		}
	}

	/** <tt>POWER</tt>: the first input (base) to the power of the second (exponent). */
	public static class PowerOp extends ADualInputMathOp
	{
		private static final long serialVersionUID = 1L;

		@Override
		public String getFunctionType()
		{
			return "POWER";
		}

		@Override
		protected double compute(double in1, double in2)
		{
			return Math.pow(in1, in2);
		}
	}

	/** <tt>EXP</tt>: e to the power of the input. */
	public static class ExpOp extends ASingleInputMathOp
	{
		private static final long serialVersionUID = 1L;

		@Override
		public String getFunctionType()
		{
			return "EXP";
		}

		@Override
		protected double compute(double input)
		{
			return Math.exp(input);
		}
	}

	/** <tt>LOG</tt>: the natural logarithm of the input. */
	public static class LogOp extends ASingleInputMathOp
	{
		private static final long serialVersionUID = 1L;

		@Override
		public String getFunctionType()
		{
			return "LOG";
		}

		@Override
		protected double compute(double input)
		{
			return Math.log(input);
		}
	}

	/** <tt>COS</tt>: the cosine of the input (radians). */
	public static class CosOp extends ASingleInputMathOp
	{
		private static final long serialVersionUID = 1L;

		@Override
		public String getFunctionType()
		{
			return "COS";
		}

		@Override
		protected double compute(double input)
		{
			return Math.cos(input);
		}
	}

	/** <tt>SIN</tt>: the sine of the input (radians). */
	public static class SinOp extends ASingleInputMathOp
	{
		private static final long serialVersionUID = 1L;

		@Override
		public String getFunctionType()
		{
			return "SIN";
		}

		@Override
		protected double compute(double input)
		{
			return Math.sin(input);
		}
	}

	/** <tt>ACOS</tt>: the arc cosine of the input (radians). */
	public static class ArcCosOp extends ASingleInputMathOp
	{
		private static final long serialVersionUID = 1L;

		@Override
		public String getFunctionType()
		{
			return "ACOS";
		}

		@Override
		protected double compute(double input)
		{
			return Math.acos(input);
		}
	}

	/** <tt>ASIN</tt>: the arc sine of the input (radians). */
	public static class ArcSinOp extends ASingleInputMathOp
	{
		private static final long serialVersionUID = 1L;

		@Override
		public String getFunctionType()
		{
			return "ASIN";
		}

		@Override
		protected double compute(double input)
		{
			return Math.asin(input);
		}
	}

	/** <tt>ATAN</tt>: the arc tangent of the input (radians). */
	public static class ArcTanOp extends ASingleInputMathOp
	{
		private static final long serialVersionUID = 1L;

		@Override
		public String getFunctionType()
		{
			return "ATAN";
		}

		@Override
		protected double compute(double input)
		{
			return Math.atan(input);
		}
	}

	/**
	 * <tt>PERCENTILE</tt>: the value below which the given fraction of the values of the input (a device with a
	 * line of points) lies, interpolated between the sorted values.
	 */
	public static class PercentileOp extends ASingleInputMathOp
	{
		private static final long serialVersionUID = 1L;

		/** A fraction between 0 and 1. */
		private Double d_percentile = 0.5;

		@Override
		public String getFunctionType()
		{
			return "PERCENTILE";
		}

		public Double getPercentile()
		{
			return d_percentile;
		}

		public void setPercentile(Double percentile)
		{
			d_percentile = percentile;
		}

		/** The percentile of the values (all the values of the input device). */
		@Override
		public double compute(double... inputs)
		{
			double[] sorted = inputs.clone();
			Arrays.sort(sorted);
			double pos = d_percentile * (sorted.length - 1);
			int lo = (int) Math.floor(pos);
			int hi = Math.min(lo + 1, sorted.length - 1);
			return sorted[lo] + (pos - lo) * (sorted[hi] - sorted[lo]);
		}

		@Override
		protected double compute(double input)
		{
			return input;
		}

		@Override
		public boolean equals(Object obj)
		{
			return super.equals(obj) && Objects.equals(d_percentile, ((PercentileOp) obj).d_percentile);
		}
	}

	/**
	 * <tt>PID</tt>: a proportional-integral-derivative controller of the input toward the target value; its output is
	 * Kp*e + Ki*integral(e dt) + Kd*de/dt with the error e = input - target. {@link #step} advances it in time.
	 */
	public static class PIDControllerOp extends ASingleInputMathOp
	{
		private static final long serialVersionUID = 1L;

		private Double d_proportionalGain = 1.0;
		private Double d_integralGain = 0.0;
		private Double d_derivativeGain = 0.0;
		private Double d_targetValue = 0.0;
		private transient double d_integral;
		private transient Double d_lastError;

		@Override
		public String getFunctionType()
		{
			return "PID";
		}

		public Double getProportionalGain()
		{
			return d_proportionalGain;
		}

		public void setProportionalGain(Double proportionalGain)
		{
			d_proportionalGain = proportionalGain;
		}

		public Double getIntegralGain()
		{
			return d_integralGain;
		}

		public void setIntegralGain(Double integralGain)
		{
			d_integralGain = integralGain;
		}

		public Double getDerivativeGain()
		{
			return d_derivativeGain;
		}

		public void setDerivativeGain(Double derivativeGain)
		{
			d_derivativeGain = derivativeGain;
		}

		public Double getTargetValue()
		{
			return d_targetValue;
		}

		public void setTargetValue(Double targetValue)
		{
			d_targetValue = targetValue;
		}

		/** The output for the input at the start (no time elapsed): the proportional part only. */
		@Override
		protected double compute(double input)
		{
			return d_proportionalGain * (input - d_targetValue);
		}

		/** Advances the controller by the time step dt with the input value, and gives its output. */
		public double step(double input, double dt)
		{
			double error = input - d_targetValue;
			d_integral += error * dt;
			double derivative = d_lastError == null || dt == 0 ? 0 : (error - d_lastError) / dt;
			d_lastError = error;
			return d_proportionalGain * error + d_integralGain * d_integral + d_derivativeGain * derivative;
		}

		@Override
		public boolean equals(Object obj)
		{
			return super.equals(obj) && obj instanceof PIDControllerOp op
					&& Objects.equals(d_proportionalGain, op.d_proportionalGain)
					&& Objects.equals(d_integralGain, op.d_integralGain)
					&& Objects.equals(d_derivativeGain, op.d_derivativeGain)
					&& Objects.equals(d_targetValue, op.d_targetValue);
		}
	}
}
