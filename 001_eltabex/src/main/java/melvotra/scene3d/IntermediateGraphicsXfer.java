package melvotra.scene3d;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * Graphics resources (images ...) prepared once under a key and shared between the surfaces of a task, such as
 * a dialog's preview and the main view, until released.
 */
public class IntermediateGraphicsXfer<K>
{
	private final Map<K, Object> d_items = new LinkedHashMap<>();

	/** @return the resource of the key, made by make the first time */
	@SuppressWarnings("unchecked")
	public synchronized <V> V get(K key, Function<? super K, V> make)
	{
		return (V)d_items.computeIfAbsent(key, make);
	}

	/** Drops the resources. */
	public synchronized void release()
	{
		d_items.clear();
	}
}
