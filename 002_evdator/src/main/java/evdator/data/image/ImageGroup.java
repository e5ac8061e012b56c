/*
 * Holds the background images: add keeps only RasterImage instances and drops others without
 * notice, so Composite.insert skips them too; newGroup returns null, so this group takes no
 * sub-groups and canAddGroup is false.
 */
package evdator.data.image;

import java.util.function.Predicate;

import melvotra.util.TypeFilter;

import evdator.Intl;
import evdator.data.Composite;
import evdator.data.GeomComposite;
import evdator.data.ICompElement;

/** The group of the background images, a member of the imported geometry. */
public class ImageGroup extends GeomComposite<RasterImage>
{
	private static final long serialVersionUID = 1L;
	private static final Predicate<ICompElement> s_filter = new TypeFilter<>(RasterImage.class);

	public ImageGroup()
	{
		super(Intl.intl("Background Images"));
	}

	@Override
	public Predicate<ICompElement> getFilter()
	{
		return s_filter;
	}

	@Override
	public void add(ICompElement obj)
	{
		if(getFilter().test(obj))
			super.add(obj);
	}

	@Override
	public Composite<?> newGroup(String name)
	{
		return null;
	}
}
