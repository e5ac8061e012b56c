/*
 * Stand-in for the transfer to the maker's native renderer, which is not rebuilt: its peers are the Java2D
 * stand-in of melvotra.scene3d.nativebuffered.
 */
package melvotra.io.nativexfer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/**
 * Entry point of the transfer of Java objects to the renderer's native side. The maker's native renderer is
 * not part of this build; its stand-in (melvotra.scene3d.nativebuffered) paints from the Java objects
 * themselves, so the manager keeps the peer keys and the objects changed since the last flush, and hands
 * those to its flush listeners.
 */
public final class Native
{
	public static final Manager manager = new Manager();

	private Native()
	{
	}

	/** Runs the task in the native context: one task at a time, on the calling thread. */
	public static void invokeAndWait(Runnable task)
	{
		synchronized (manager)
		{
			task.run();
		}
	}

	public static final class Manager
	{
		private final AtomicInteger d_nextKey = new AtomicInteger(1);
		private final Set<Object> d_dirty = Collections.newSetFromMap(new IdentityHashMap<>());
		private final List<Consumer<Collection<Object>>> d_listeners = new CopyOnWriteArrayList<>();

		private Manager()
		{
		}

		/** @return a new peer key */
		public int newKey()
		{
			return d_nextKey.getAndIncrement();
		}

		/** Records that the given object's mirrored state changed. */
		public synchronized void markDirty(Object obj)
		{
			d_dirty.add(obj);
		}

		public synchronized void markClean(Object obj)
		{
			d_dirty.remove(obj);
		}

		/** Runs a method of the target's native peer: the target's state changed, it is sent on the next flush. */
		public void execMethod(Class<?> type, Object target, int method, Object... args)
		{
			markDirty(target);
		}

		/** Sends the objects changed since the last flush to the listeners. */
		public void flush()
		{
			List<Object> changed;
			synchronized (this)
			{
				if (d_dirty.isEmpty())
					return;
				changed = new ArrayList<>(d_dirty);
				d_dirty.clear();
			}
			for (Consumer<Collection<Object>> listener : d_listeners)
				listener.accept(changed);
		}

		public void addFlushListener(Consumer<Collection<Object>> listener)
		{
			d_listeners.add(listener);
		}
	}
}
