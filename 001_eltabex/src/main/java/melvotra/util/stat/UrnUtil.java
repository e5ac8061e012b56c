/*
 * Builds urns through newUrn, which wraps a private read-only map of values to weights; urns with
 * equal weight maps are equal, and each urn keeps its own copy, so later changes to the caller's
 * map do not reach it.
 */
package melvotra.util.stat;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Makes urns. */
public class UrnUtil
{
	private UrnUtil()
	{
	}

	/** An urn of the given values and weights (a copy; entries keep their order). */
	public static <T> IUrn<T> newUrn(Map<T, Double> weights)
	{
		return new Urn<>(weights);
	}

	private static final class Urn<T> implements IUrn<T>, Serializable
	{
		private static final long serialVersionUID = 1L;

		private final Map<T, Double> d_weights;

		Urn(Map<T, Double> weights)
		{
			// Copying into a LinkedHashMap keeps the source's entry order, which getUnique then
			// appends to out.
			d_weights = Collections.unmodifiableMap(new LinkedHashMap<>(weights));
		}

		@Override
		public Map<T, Double> getWeights()
		{
			return d_weights;
		}

		@Override
		public void getUnique(List<T> out)
		{
			out.addAll(d_weights.keySet());
		}

		@Override
		public boolean equals(Object obj)
		{
			return obj instanceof Urn<?> u && d_weights.equals(u.d_weights);
		}

		@Override
		public int hashCode()
		{
			return d_weights.hashCode();
		}

		@Override
		public String toString()
		{
			return d_weights.toString();
		}
	}
}
