/*
 * Turns a distributed value into one line of display text, with a localized pattern for each known
 * curve kind showing its kind and parameters. The checks run in order and the first matching kind
 * wins, so a value that is an instance of several checked types gets the earliest one's text; a
 * value of no checked kind falls back to its toString.
 */
package evdator.gui.stat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import melvotra.units.UnitDouble;
import melvotra.util.Global;
import melvotra.util.stat.ConstantCurve;
import melvotra.util.stat.IDistributedVal;
import melvotra.util.stat.IUrn;
import melvotra.util.stat.LogNormCurve;
import melvotra.util.stat.StdNormCurve;
import melvotra.util.stat.UniformCurve;

import evdator.Intl;
import evdator.data.stat.DisabledCurve;

/**
 * Text of distributed values for the curve editors.
 */
public class guiCurveUtil
{
	/** @return a one-line description of the distribution: its kind and parameters */
	public static String format(IDistributedVal<UnitDouble> curve)
	{
		if (curve instanceof DisabledCurve)
			return Intl.intl("None");
		// A constant shows only its value (read through getMax), with no kind label.
		if (curve instanceof ConstantCurve c)
			return Global.format(c.getMax());
		if (curve instanceof UniformCurve u)
			return String.format(Intl.intl("Uniform: %1$s to %2$s"), Global.format(u.getMin()), Global.format(u.getMax()));
		if (curve instanceof StdNormCurve n)
			return String.format(Intl.intl("Normal: \u03BC=%1$s, \u03C3=%2$s, %3$s to %4$s"),
				Global.format(n.getAvg()), Global.format(n.getStdDev()), Global.format(n.getMin()), Global.format(n.getMax()));
		if (curve instanceof LogNormCurve n)
			return String.format(Intl.intl("Log-normal: \u03BC=%1$s, \u03C3=%2$s, %3$s to %4$s"),
				Global.format(n.getAvg()), Global.format(n.getStdDev()), Global.format(n.getMin()), Global.format(n.getMax()));
		if (curve instanceof IUrn<UnitDouble> urn)
		{
			Map<UnitDouble, Double> weights = urn.getWeights();
			// Weights need not add up to 100: each is shown as its share of their sum, so weights
			// 1 and 3 give 25% and 75%. A sum of zero or less shows every share as 0% instead of
			// dividing by it.
			double total = weights.values().stream().mapToDouble(Double::doubleValue).sum();
			List<String> parts = new ArrayList<>();
			weights.forEach((v, w) -> parts.add(Global.format(v) + " (" + Global.format(total > 0 ? 100 * w / total : 0, 1) + "%)"));
			return Intl.intl("Discrete:") + " " + String.join(", ", parts);
		}
		return String.valueOf(curve);
	}
}
