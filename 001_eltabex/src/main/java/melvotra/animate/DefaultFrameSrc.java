package melvotra.animate;

import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiFunction;

import melvotra.util.Pair;

/** Key frames held in time order. */
public class DefaultFrameSrc<F> implements IFrameSrc<F> {
	private final TreeMap<Double, F> d_frames = new TreeMap<>();

	/**
	 * Computes the frame at the time from the frame already there (null if none) and stores it.
	 */
	public void computeFrame(double time, BiFunction<Double, F, F> compute) {
		d_frames.put(time, compute.apply(time, d_frames.get(time)));
	}

	@Override
	public InterpInfo<F> getFrames(double time) {
		Map.Entry<Double, F> lo = d_frames.floorEntry(time);
		Map.Entry<Double, F> hi = d_frames.ceilingEntry(time);
		if (lo == null && hi == null)
			return new InterpInfo<>(null, null, 0);
		if (lo == null)
			lo = hi;
		if (hi == null)
			hi = lo;
		double span = hi.getKey() - lo.getKey();
		double t = span > 0 ? (time - lo.getKey()) / span : 0;
		return new InterpInfo<>(lo.getValue(), hi.getValue(), t);
	}

	@Override
	public Pair<Double, Double> getTimeRange() {
		if (d_frames.isEmpty())
			return new Pair<>(Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY);
		return new Pair<>(d_frames.firstKey(), d_frames.lastKey());
	}
}
