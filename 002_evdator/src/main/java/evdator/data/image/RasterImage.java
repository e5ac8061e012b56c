package evdator.data.image;

import java.util.Set;

import javax.vecmath.Matrix4d;

import melvotra.image.IImage;
import melvotra.util.Sets;

import evdator.data.EvdatorData;
import evdator.data.ICompElement;
import evdator.data.NamedMerlinObj;

/** An image placed in the model, shown in the views; it can be hidden. */
public abstract class RasterImage extends NamedMerlinObj implements ICompElement
{
	private static final long serialVersionUID = 1L;

	public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(NAME, EvdatorData.VISIBILITY);

	private boolean d_visible = true;

	protected RasterImage(String name)
	{
		super(name);
	}

	public abstract IImage getImage();

	/** Maps image coordinates (pixel column, image height - pixel row, 0) to model coordinates. */
	public abstract Matrix4d getLWXform();

	public abstract float getOpacity();

	@Override
	public Set<Object> getPropTypes(int options)
	{
		return PROP_TYPES;
	}

	@Override
	public Object getProperty(Object key)
	{
		if(key == NAME)
			return getName();
		if(key == EvdatorData.VISIBILITY)
			return d_visible;
		return NOT_SUPPORTED;
	}

	@Override
	public <T> void setProperty(Object key, T value)
	{
		if(key == NAME)
			setName((String)value);
		else if(key == EvdatorData.VISIBILITY && d_visible != (Boolean)value)
		{
			d_visible = (Boolean)value;
			changedEvt(EvdatorData.VISIBILITY);
		}
	}
}
