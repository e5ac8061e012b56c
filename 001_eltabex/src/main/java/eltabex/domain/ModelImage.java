package eltabex.domain;

import java.io.File;
import java.util.Objects;

import melvotra.geometry.AABox;

/**
 * A background image placed in the model (e.g. a floor plan to trace): the image file and the flat,
 * axis-aligned rectangle of the model it covers.
 */
public class ModelImage extends NamedPyroObject
{
	private static final long serialVersionUID = 1L;

	private File d_file;
	private AABox d_bounds;

	public ModelImage(String name, File file, AABox bounds)
	{
		super(name);
		d_file = file;
		d_bounds = new AABox(bounds);
	}

	public File getFile()
	{
		return d_file;
	}

	/** The rectangle the image covers (one extent of the box is zero). */
	public AABox getBounds()
	{
		return new AABox(d_bounds);
	}

	public void setBounds(AABox bounds)
	{
		if (!d_bounds.equals(bounds))
		{
			d_bounds = new AABox(bounds);
			changedEvt();
		}
	}

	/** The same name, file and place. */
	@Override
	public boolean isEquiv(Object obj)
	{
		return equals(obj) && Objects.equals(((ModelImage) obj).d_file, d_file) && ((ModelImage) obj).d_bounds.equals(d_bounds);
	}

	@Override
	public Object clone()
	{
		ModelImage clone = (ModelImage) super.clone();
		clone.d_bounds = new AABox(d_bounds);
		return clone;
	}
}
