/*
 * Converts a distributed unit-bearing value into one requested shape: a constant, uniform, normal,
 * log-normal or urn curve. Each method tests the runtime type in a fixed order. Null and
 * DisabledCurve become an all-zero curve in the given unit type, and any other unlisted type
 * throws a RuntimeException. Urns are summarised by getUrnStats, and its min, max and mean feed
 * the other shapes.
 */
package evdator.data.stat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jscience.physics.units.Unit;

import melvotra.units.UnitDouble;
import melvotra.util.stat.ConstantCurve;
import melvotra.util.stat.IDistributedVal;
import melvotra.util.stat.IUrn;
import melvotra.util.stat.LogNormCurve;
import melvotra.util.stat.StdNormCurve;
import melvotra.util.stat.UniformCurve;
import melvotra.util.stat.UrnUtil;

import evdator.unitsystem.SIUS;

public class CurveUtil {
	/**
	 * 
	 * @param val null = ConstantCurve(0).
	 * @param unitType
	 */
	public static ConstantCurve toConstantCurve(IDistributedVal<UnitDouble> val, int unitType) {
		// DisabledCurve extends ConstantCurve, so it must be tested before the ConstantCurve
		// branch. Otherwise its NaN value would be returned unchanged.
		if (val == null || val instanceof DisabledCurve)
			return new ConstantCurve(SIUS.newud(0,unitType));
		if (val instanceof ConstantCurve)
			return (ConstantCurve)val;
		if (val instanceof UniformCurve) {
			UniformCurve uc = (UniformCurve)val;
			// The constant becomes the midpoint of the bounds: min 2 and max 6 give 4.
			return new ConstantCurve(uc.getMax().add(uc.getMin()).scale(0.5)); //avg
		}
		if (val instanceof StdNormCurve)
			return new ConstantCurve(((StdNormCurve)val).getAvg());
		if (val instanceof LogNormCurve)
			return new ConstantCurve(((LogNormCurve)val).getAvg());
		if (val instanceof IUrn) {
			// The constant takes the unweighted mean of the urn's listed values, not the midpoint
			// of its range.
			UrnStats stats = getUrnStats((IUrn<UnitDouble>)val, unitType);
			return new ConstantCurve(stats.avg);
		}
		throw new RuntimeException("No conversion exists for type "+val.getClass().getName());
	}
	/**
	 * 
	 * @param val null = UniformCurve(0,0).
	 * @param unitType
	 */
	public static UniformCurve toUniformCurve(IDistributedVal<UnitDouble> val, int unitType) {
		if (val == null || val instanceof DisabledCurve)
			return new UniformCurve(SIUS.newud(0,unitType), SIUS.newud(0,unitType));
		if (val instanceof ConstantCurve) {
			ConstantCurve cc = (ConstantCurve)val;
			// A constant gives a zero-width range, using its max as both bounds.
			return new UniformCurve(cc.getMax(), cc.getMax()); 
		}
		if (val instanceof UniformCurve)
			return (UniformCurve) val;
		if (val instanceof StdNormCurve) {
			StdNormCurve snc = (StdNormCurve)val;
			// The bounds come straight from the normal curve's own min and max, not from its mean
			// and deviation.
			return new UniformCurve(snc.getMin(), snc.getMax()); //min and max
		}
		if (val instanceof LogNormCurve) {
			LogNormCurve lc = ((LogNormCurve)val);
			return new UniformCurve(lc.getMin(), lc.getMax());
		}
		if (val instanceof IUrn) {
			UrnStats stats = getUrnStats((IUrn<UnitDouble>) val, unitType);
			return new UniformCurve(stats.min, stats.max);
		}
		throw new RuntimeException("No conversion exists for type "+val.getClass().getName());
	}
	
	public static StdNormCurve toStdNormCurve(IDistributedVal<UnitDouble> val, int unitType) {
		if (val == null || val instanceof DisabledCurve) {
			UnitDouble zero = SIUS.newud(0,unitType);
			return new StdNormCurve(zero,zero,zero,zero);
		}
		if (val instanceof ConstantCurve) {
			ConstantCurve cc = (ConstantCurve)val;
			return new StdNormCurve(cc.getMax(),cc.getMax(),cc.getMax(),SIUS.newud(0.0,unitType)); ////min=max=avg, stddev 0.0
		}
		if (val instanceof UniformCurve) {
			UniformCurve uc = (UniformCurve)val;
			// The standard deviation is one sixth of the range, so min 0 and max 12 give avg 6 and
			// stddev 2.
			return new StdNormCurve(uc.getMin(),uc.getMax(), uc.getMax().add(uc.getMin()).scale(0.5), uc.getMax().sub(uc.getMin()).scale(1.0/6.0)); //min, max, avg, stddev/6max-min
		}
		if (val instanceof StdNormCurve)
			return (StdNormCurve) val;
		if (val instanceof LogNormCurve) {
			LogNormCurve lc = (LogNormCurve)val;
			return new StdNormCurve(lc.getMin(),lc.getMax(), lc.getAvg(), lc.getStdDev());
		}
		if (val instanceof IUrn) {
			UrnStats stats = getUrnStats((IUrn<UnitDouble>)val, unitType);
			// For urns, avg here is the midpoint of min and max, unlike toConstantCurve, which
			// uses the urn mean. Values 1, 2 and 9 give avg 5 here but 4 there.
			return new StdNormCurve(stats.min,stats.max,stats.max.add(stats.min).scale(0.5), stats.max.sub(stats.min).scale(1.0/6.0)); //min, max, avg, stddev/6max-min
		}
		throw new RuntimeException("No conversion exists for type "+val.getClass().getName());
	}
	
	/**
	 * val Can be null, in which case a zero curve is produced.
	 * @param val
	 * @param unitType
	 */
	public static LogNormCurve toLogNormCurve(IDistributedVal<UnitDouble> val, int unitType) {
		if (val == null || val instanceof DisabledCurve) {
			UnitDouble zero = SIUS.newud(0,unitType);
			return new LogNormCurve(zero,zero,zero,zero);
		} else if (val instanceof ConstantCurve) {
			ConstantCurve cc = (ConstantCurve)val;
			// A constant maps to min = max = avg with a zero deviation.
			return new LogNormCurve(cc.getMax(),cc.getMax(),cc.getMax(),SIUS.newud(0,unitType)); //min=max=avg, stddev 0
		}
		if (val instanceof UniformCurve) {
			UniformCurve uc = (UniformCurve)val;
			return new LogNormCurve(uc.getMin(),uc.getMax(), uc.getMax().add(uc.getMin()).scale(0.5), uc.getMax().sub(uc.getMin()).scale(1.0/6.0)); //min, max, avg, stddev
		}
		if (val instanceof StdNormCurve) {
			StdNormCurve sc = (StdNormCurve)val;
			// The normal curve's four parameters pass unchanged into the log-normal constructor.
			return new LogNormCurve(sc.getMin(),sc.getMax(), sc.getAvg(), sc.getStdDev());
		}
		if (val instanceof LogNormCurve)
			return (LogNormCurve) val;
		if (val instanceof IUrn) {
			UrnStats stats = getUrnStats((IUrn<UnitDouble>)val, unitType);
			return new LogNormCurve(stats.min,stats.max,stats.max.add(stats.min).scale(0.5), stats.max.sub(stats.min).scale(1.0/6.0)); //min, max, avg, stddev
		}
		throw new RuntimeException("No conversion exists for type "+val.getClass().getName());
		}
	
	/**
	 * An urn is returned as is. Any other value, including null, is first reduced to a constant
	 * and then wrapped as a one-value urn with weight 1.0.
	 */
	public static IUrn<UnitDouble> toDiscreteCurve(IDistributedVal<UnitDouble> val, int unit) {
		if (val instanceof IUrn)
			return (IUrn<UnitDouble>)val;
		ConstantCurve cc = toConstantCurve(val,unit);
		return UrnUtil.newUrn(Collections.singletonMap(cc.getAvg(),1.0));
	}
	
	/**
	 * Takes the min, max and plain mean of the values that getUnique places in the list. Each
	 * listed value counts once, with no weighting.
	 */
	public static UrnStats getUrnStats(IUrn<UnitDouble> urn, int unitType) {
		List<UnitDouble> vals = new ArrayList<>();
		urn.getUnique(vals);
		// An empty urn yields zero for min, max and avg in the requested unit type.
		if (vals.isEmpty())
			return new UrnStats(SIUS.newud(0,unitType), SIUS.newud(0,unitType), SIUS.newud(0,unitType));
		// The sum is kept in the first value's unit, and the mean is later read back in that same
		// unit.
		Unit unit = vals.get(0).getUnit();
		UnitDouble avg = new UnitDouble(0,unit);
		UnitDouble min = vals.get(0),max=vals.get(0);
		for (UnitDouble v : vals) {
			avg = avg.add(v);
			// Strict comparisons mean the first value seen wins on ties.
			if (v.lt(min, 0.0))
				min = v;
			if (v.gt(max, 0.0))
				max = v;
		}
		// The mean is the sum divided by the count: 2, 4 and 9 sum to 15, and 15 / 3 gives 5.
		avg = new UnitDouble(avg.get(unit)/vals.size(),unit);
		return new UrnStats(min,max,avg);
	}
	/**
	 * The constructor takes min, max, avg, which is not the order the fields are declared in.
	 */
	public static class UrnStats {
		public final UnitDouble avg,min,max;
		public UrnStats(UnitDouble min, UnitDouble max, UnitDouble avg) {
			this.min=min;
			this.max=max;
			this.avg=avg;
		}
	}
}
