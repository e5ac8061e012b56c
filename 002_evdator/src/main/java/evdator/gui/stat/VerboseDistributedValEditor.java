package evdator.gui.stat;

import java.util.Arrays;

import melvotra.units.UnitDouble;
import melvotra.units.UnitDoubleVR;
import melvotra.util.stat.IDistributedVal;

import evdator.Intl;
import evdator.data.stat.CurveUtil;
import evdator.gui.value.MultiValEditor;

/**
 * Editor of a distributed value with units: a choice of the kind of distribution (constant, uniform, normal,
 * log-normal, discrete) and the editor of that kind. Changing the kind converts the current value to it.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class VerboseDistributedValEditor extends MultiValEditor<IDistributedVal>
{
	private static final long serialVersionUID = 1L;

	/**
	 * @param unit the unit type of the values
	 * @param inline whether the kind choice is placed above the editor rather than beside it
	 * @param range the accepted values
	 */
	public VerboseDistributedValEditor(int unit, boolean inline, UnitDoubleVR range)
	{
		super(IDistributedVal.class, Arrays.asList(
			new Entry(Intl.intl("Constant"), Intl.intl("A single value."), new ConstantEditor(unit, range),
				v -> true, () -> true, v -> CurveUtil.toConstantCurve((IDistributedVal<UnitDouble>)v, unit)),
			new Entry(Intl.intl("Uniform"), Intl.intl("Values equally likely between a minimum and a maximum."), new UniformEditor(unit, range),
				v -> true, () -> true, v -> CurveUtil.toUniformCurve((IDistributedVal<UnitDouble>)v, unit)),
			new Entry(Intl.intl("Normal"), Intl.intl("A normal distribution cut at a minimum and a maximum."), new NormEditor(unit, range),
				v -> true, () -> true, v -> CurveUtil.toStdNormCurve((IDistributedVal<UnitDouble>)v, unit)),
			new Entry(Intl.intl("Log-normal"), Intl.intl("A log-normal distribution cut at a minimum and a maximum."), new LogNormEditor(unit, range),
				v -> true, () -> true, v -> CurveUtil.toLogNormCurve((IDistributedVal<UnitDouble>)v, unit)),
			new Entry(Intl.intl("Discrete"), Intl.intl("Given values, each with a percentage."), new DiscreteCurveEditor(unit),
				v -> true, () -> true, v -> CurveUtil.toDiscreteCurve((IDistributedVal<UnitDouble>)v, unit))),
			inline);
	}
}
