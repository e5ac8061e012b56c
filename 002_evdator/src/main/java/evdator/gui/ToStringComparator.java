package evdator.gui;

import java.util.Comparator;

/**
 * Orders objects alphabetically by their toString(), ignoring case; strings that differ only in case are
 * ordered by case so that they stay distinct.
 */
public class ToStringComparator implements Comparator<Object>
{
	@Override
	public int compare(Object o1, Object o2)
	{
		String s1 = String.valueOf(o1), s2 = String.valueOf(o2);
		int c = String.CASE_INSENSITIVE_ORDER.compare(s1, s2);
		return c != 0 ? c : s1.compareTo(s2);
	}
}
