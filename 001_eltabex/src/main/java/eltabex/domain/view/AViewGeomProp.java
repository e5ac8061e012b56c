package eltabex.domain.view;

import java.util.Objects;

import eltabex.PyroMod;
import eltabex.domain.APyroObject;
import eltabex.domain.IPyroGeomSrc;

/**
 * A value a view keeps that shows in the 3D view as geometry (a camera, a section box). The value is
 * immutable; setting another reports a change.
 *
 * @param <T> the type of the value.
 */
public abstract class AViewGeomProp<T> extends APyroObject implements IPyroGeomSrc
{
	private static final long serialVersionUID = 1L;

	private T d_value;
	private boolean d_visible = true;

	protected AViewGeomProp(T value)
	{
		d_value = value;
	}

	public T get()
	{
		return d_value;
	}

	public void set(T value)
	{
		if (!Objects.equals(d_value, value))
		{
			d_value = value;
			changedEvt();
		}
	}

	@Override
	public boolean isVisible()
	{
		return d_visible;
	}

	@Override
	public void setVisible(boolean visible)
	{
		if (d_visible != visible)
		{
			d_visible = visible;
			changedEvt(PyroMod.EVT_VISIBILITY_CHANGED);
		}
	}
}
