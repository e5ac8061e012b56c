package melvotra.animate;

import melvotra.util.Pair;

/** A source of key frames over time. */
public interface IFrameSrc<F> {
	/** The frames around the time, clamped to the first/last frame outside the time range. */
	InterpInfo<F> getFrames(double time);

	/** {first, last} frame time; {+inf, -inf} when there are no frames. */
	Pair<Double, Double> getTimeRange();
}
