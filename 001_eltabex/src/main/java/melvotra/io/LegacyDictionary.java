package melvotra.io;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Which class to read a serialized class name as, in a stream of an older file version: classes that
 * have changed are read through legacy copies of their old form.
 */
public class LegacyDictionary
{
	private final int d_version;
	private final Map<String, TreeMap<Integer, Class<?>>> d_classes = new HashMap<>();

	/** @param version The version of the stream being read. */
	public LegacyDictionary(int version)
	{
		d_version = version;
	}

	/** In streams older than <tt>version</tt>, the class named <tt>className</tt> is read as <tt>legacy</tt>. */
	public void addLegClass(int version, String className, Class<?> legacy)
	{
		d_classes.computeIfAbsent(className, n -> new TreeMap<>()).put(version, legacy);
	}

	/**
	 * The class to read <tt>className</tt> as in this stream: the legacy class of the oldest change made
	 * after the stream's version; null when the name is read as itself.
	 */
	public Class<?> resolveClass(String className)
	{
		TreeMap<Integer, Class<?>> byVersion = d_classes.get(className);
		if (byVersion == null)
			return null;
		Map.Entry<Integer, Class<?>> e = byVersion.higherEntry(d_version);
		return e == null ? null : e.getValue();
	}
}
