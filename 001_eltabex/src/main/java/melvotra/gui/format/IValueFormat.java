package melvotra.gui.format;

import java.text.Format;

/**
 * The text format of a value field's values.
 * @param <T> The type of the values.
 */
public interface IValueFormat<T>
{
	/** The format that turns values into text and back. */
	Format get();

	/** True when some values are shown by an alias text instead of their own text. */
	boolean hasAliasedValues();
}
