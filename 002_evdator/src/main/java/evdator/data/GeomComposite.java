package evdator.data;

import java.util.Set;

import melvotra.util.Sets;

/**
 * A group of geometric model elements (imported geometry, levels and their groups, elevators). It has a
 * visibility of its own, which is its {@link EvdatorData#VISIBILITY} property when a subclass lists that
 * among its own properties (a level does); otherwise that property is its members'. New sub-groups are
 * geometry groups too.
 */
public class GeomComposite<T extends ICompElement> extends Composite<T>
{
	private static final long serialVersionUID = 1L;

	/** The properties a geometry group defines itself. */
	public static final Set<Object> PROP_TYPES = Sets.appendLHS(Composite.PROP_TYPES);

	private boolean d_visible = true;

	public GeomComposite(String name)
	{
		super(name);
	}

	public boolean isVisible()
	{
		return d_visible;
	}

	public void setVisible(boolean visible)
	{
		if(visible == d_visible)
			return;
		d_visible = visible;
		changedEvt(EvdatorData.VISIBILITY);
	}

	@Override
	public Object getProperty(Object key)
	{
		return key == EvdatorData.VISIBILITY && isSupportedLocally(key) ? (Object)d_visible : super.getProperty(key);
	}

	@Override
	public <V> void setProperty(Object key, V value)
	{
		if(key == EvdatorData.VISIBILITY && isSupportedLocally(key))
			setVisible((Boolean)value);
		else
			super.setProperty(key, value);
	}

	@Override
	public Composite<?> newGroup(String name)
	{
		return new GeomComposite<>(name);
	}

	@Override
	public void restoreFrom(Object obj)
	{
		pauseUpdates();
		super.restoreFrom(obj);
		if(obj instanceof GeomComposite<?> src)
			setVisible(src.d_visible);
		resumeUpdates();
	}
}
