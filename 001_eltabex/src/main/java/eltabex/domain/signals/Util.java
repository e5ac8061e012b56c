package eltabex.domain.signals;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Set;

import org.jscience.physics.units.Unit;

/** Helpers of signal networks. */
public final class Util
{
	private Util()
	{
	}

	/**
	 * True if <tt>target</tt> is <tt>sink</tt> or feeds it, directly or through other sinks: connecting an
	 * output of <tt>sink</tt> to <tt>target</tt> would close a loop.
	 */
	public static boolean containsCycle(Object target, ISignalSink sink)
	{
		Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
		Deque<Object> todo = new ArrayDeque<>();
		todo.add(sink);
		while (!todo.isEmpty())
		{
			Object obj = todo.pop();
			if (obj == target)
			{
				return true;
			}
			if (seen.add(obj) && obj instanceof ISignalSink s && s.getInputPin() != null)
			{
				todo.addAll(s.getInputPin().getConnectedSources());
			}
		}
		return false;
	}

	/**
	 * True if the logic signal reaching the pin latches: a connected logic output latches if its source
	 * says so, and does by default (as FDS devices and controls do).
	 */
	public static boolean inputLatches(IInPin pin)
	{
		for (IOutPin out : pin.getConnections())
		{
			if (out instanceof ILogicOutPin logic)
			{
				return !(out.getAttachedSource() instanceof ILatchable l) || l.latches(logic);
			}
		}
		return false;
	}

	/** True if values in one unit convert to the other. */
	public static boolean areCompatible(Unit u1, Unit u2)
	{
		return u1 != null && u2 != null && u1.isCompatible(u2);
	}
}
