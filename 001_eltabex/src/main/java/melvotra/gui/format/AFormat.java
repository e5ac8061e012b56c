package melvotra.gui.format;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * A format of values of one type, written by its subclasses as {@link #toString(Object)} and
 * {@link #parse(String)}. Values can be given aliases: texts that show and enter them instead.
 * @param <T> The type of the values.
 */
public abstract class AFormat<T> extends Format implements IValueFormat<T>
{
	private static final long serialVersionUID = 1L;

	private final Map<String, T> d_aliases = newAliasMap();

	/** The text of a value. */
	protected abstract String toString(T val);

	/** The value of a text. */
	protected abstract T parse(String text) throws ParseException;

	/** The map from alias text to value; by default aliases are entered in any case. */
	protected Map<String, T> newAliasMap()
	{
		return new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	}

	/** Shows <tt>val</tt> (which may be null) as <tt>text</tt>, and reads <tt>text</tt> as <tt>val</tt>. */
	public void alias(T val, String text)
	{
		d_aliases.put(text, val);
	}

	@Override
	public Format get()
	{
		return this;
	}

	@Override
	public boolean hasAliasedValues()
	{
		return !d_aliases.isEmpty();
	}

	@SuppressWarnings("unchecked")
	@Override
	public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos)
	{
		for (Map.Entry<String, T> e : d_aliases.entrySet())
			if (Objects.equals(e.getValue(), obj))
				return toAppendTo.append(e.getKey());
		return toAppendTo.append(toString((T)obj));
	}

	@Override
	public Object parseObject(String source, ParsePosition pos)
	{
		String text = source.substring(pos.getIndex());
		String trimmed = text.trim();
		try
		{
			T val = d_aliases.containsKey(trimmed) ? d_aliases.get(trimmed) : parse(trimmed);
			pos.setIndex(source.length());
			return val;
		}
		catch (ParseException e)
		{
			pos.setErrorIndex(pos.getIndex() + Math.max(0, e.getErrorOffset()));
			return null;
		}
	}
}
