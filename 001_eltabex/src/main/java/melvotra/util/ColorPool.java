/*
 * Passes colours through one static pool that shares equal ones; null skips the pool.
 */
package melvotra.util;

import java.awt.Color;

/** Shares equal colours (see HashPool). */
public final class ColorPool {
	private static final HashPool<Color> s_pool = new HashPool<>();

	private ColorPool() {
	}

	public static Color get(Color c) {
		return c == null ? null : s_pool.getExisting(c);
	}
}
