package melvotra.util.stat;

import java.util.List;
import java.util.Map;

/**
 * A discrete distribution: each value is drawn with a probability proportional to its weight.
 * @param <T> The type of the values.
 */
public interface IUrn<T> extends IDistributedVal<T>
{
	/** The values and their weights. */
	Map<T, Double> getWeights();

	/** Adds each distinct value of the urn to <tt>out</tt>. */
	void getUnique(List<T> out);
}
