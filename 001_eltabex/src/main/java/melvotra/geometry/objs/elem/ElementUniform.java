/*
 * Gives one fixed value to every primitive index; because the index is ignored, subset hands back
 * this same source.
 */
package melvotra.geometry.objs.elem;

/** The same value for every primitive and vertex. */
public class ElementUniform<T> implements IElemSource<T>
{
	private static final long serialVersionUID = 1L;

	public final T value;

	public ElementUniform(T value)
	{
		this.value = value;
	}

	@Override
	public T getPrimElement(int primIx)
	{
		return value;
	}

	@Override
	public IElemSource<T> subset(int offset, int count)
	{
		return this;
	}
}
