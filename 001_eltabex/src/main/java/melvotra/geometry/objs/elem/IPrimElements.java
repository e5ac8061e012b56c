package melvotra.geometry.objs.elem;

import java.util.Optional;

/** The elements of one primitive. */
public interface IPrimElements
{
	/** no elements */
	IPrimElements NONE = new IPrimElements()
	{
		@Override
		public <T> Optional<T> getElement(Elements.ElemProp<T> prop)
		{
			// NONE has no value for any property.
			return Optional.empty();
		}
	};

	/** @return the primitive's value of the element, empty if it has none */
	<T> Optional<T> getElement(Elements.ElemProp<T> prop);
}
