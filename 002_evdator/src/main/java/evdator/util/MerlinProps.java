/*
 * Property set that notifies observers of changed properties and records which properties changed
 * and, where known, which source caused each change. Writes go to an inner PropertySet under a
 * one-permit semaphore and then queue the change. The queued map is handed to the superclass
 * notification and is cleared only when that call returns true. pause and resume calls must pair
 * up, as each pushes or pops an optional source on a stack that supplies the source for changes
 * made in between.
 */
package evdator.util;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Map;
import java.util.Observer;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.Semaphore;

import melvotra.util.IPropertySet;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.PropertySet;
import melvotra.util.theObservable;

public class MerlinProps extends theObservable implements IPropertySet {

	private final Stack<Object> d_sourceStack = new Stack<>();
	
	/**
	 * Maps each changed property to the sources recorded for it until a notification succeeds.
	 */
	private final Map<Object, Collection<Object>> d_changedObjs = new LinkedIdentityHashMap<>();
	
	private final Semaphore d_lock = new Semaphore(1);
	
	private final IPropertySet d_props = new PropertySet();
	
	/**
	 * tryAcquire does not wait: while the permit is held, set and remove return without touching
	 * the value or recording a change.
	 */
	protected boolean lock()
	{
		return d_lock.tryAcquire();
	}
	
	protected void release()
	{
		d_lock.release();
	}

	@Override
	public <T> T get(Prop<T> prop) {
		return d_props.get(prop);
	}

	@Override
	public <T> boolean isDefined(Prop<T> prop) {
		return d_props.isDefined(prop);
	}

	@Override
	public <T> void set(Prop<T> prop, T val) {
		if (!lock()) return;
		try {
			d_props.set(prop, val);
			firePropChanged(prop);
		} finally {
			release();
		}
	}

	@Override
	public <T> void remove(Prop<T> prop) {
		if (!lock())
			return;
		
		try {
			d_props.remove(prop);
			firePropChanged(prop);
		} finally {
			release();
		}
		
	}

	public void pause()
	{
		pause(null);
	}

	public void pause(Object source)
	{
		super.pause();
		d_sourceStack.push(source);
	}
	
	
	public boolean resume()
	{
		d_sourceStack.pop();
		return super.resume();
	}


	/**
	 * Returns the innermost non-null source; e.g. after pause(A) then pause(), the stack is [A,
	 * null] and A is returned.
	 */
	public Object getCurrentSource()
	{
		for(int m = d_sourceStack.size() - 1; m >= 0; m--)
		{
			Object src = d_sourceStack.get(m);
			if (src != null)
				return src;
		}
		return null;
	}

	
	/**
	 * Holds one MerlinProps and keeps the observer registered, weakly, on whichever instance is
	 * current.
	 */
	public static class WeakRef<T extends MerlinProps>
	{
		private T d_props = null;
		private final Observer d_observer;
		public WeakRef(Observer obs)
		{
			d_observer = obs;
		}

		public void removeAsObserver() {
			if (d_props != null) d_props.deleteObserver(d_observer);
		}

		public void addAsObserver()
		{
			if (d_props != null) d_props.addWeakObserver(d_observer);
		}

		/**
		 * Registers on the new instance before leaving the old one; passing the current instance
		 * again changes nothing and returns false.
		 */
		public boolean set(T props)
		{
			if (d_props != props)
			{
				if (props != null)
					props.addWeakObserver(d_observer);
				if (d_props != null)
					d_props.deleteObserver(d_observer);
				
				d_props = props;
				return true;
			}
			return false;
		}
		
		public T val() {
			return d_props;
		}

		public boolean isNull() {
			return d_props == null;
		}

	}


	public synchronized boolean hasChanged() {
		return !d_changedObjs.isEmpty();
	}

	protected boolean firePropChanged(Object prop) {
		return firePropChanged(null, prop);
	}
	
	protected boolean firePropChanged(Object source, Object prop)
	{
		// An entry is created even when no source is known, so propChanged still reports the
		// property.
		Collection<Object> sources = d_changedObjs.get(prop);
		if (sources == null)
		{
			sources = new LinkedList<>();
			d_changedObjs.put(prop, sources);
		}
		if (source == null)
			source = getCurrentSource();
		if (source != null)
			sources.add(source);
		return tryFireNotification(null);
	}

	/**
	 * The arg is ignored and the change map is passed instead; it is cleared only after the
	 * superclass returns true, so code run from that call can still read it through propChanged
	 * and getChanges.
	 */
	@Override
	protected boolean tryFireNotification(Object arg) {
		if (super.tryFireNotification(d_changedObjs))
		{
			d_changedObjs.clear();
			return true;
		}
		return false;
	}

	public boolean propChanged(Object prop) {
		return d_changedObjs.containsKey(prop);
	}

	public boolean aPropChanged(Object... props) {
		for(Object p : props)
			if (d_changedObjs.containsKey(p))
				return true;
		return false;
	}

	public Set<Object> getChanges() {
		return Collections.unmodifiableSet(d_changedObjs.keySet());
	}

	/**
	 * Returns the live collection, or null for a property with no pending change.
	 */
	public Collection<Object> getSources(Object change) {
		return d_changedObjs.get(change);
	}

	public boolean wasSource(Object source)
	{
		for(Collection<Object> sources : d_changedObjs.values())
			if (sources.contains(source))
				return true;
		return false;
	}

}
