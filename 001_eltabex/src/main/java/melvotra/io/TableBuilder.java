package melvotra.io;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Lays out rows of text cells as aligned columns: each column is as wide as its widest cell, cells are
 * right-aligned unless the left-align rule accepts them, and columns are parted by a space.
 */
public class TableBuilder
{
	private final List<List<String>> d_rows = new ArrayList<>();
	private List<String> d_row = new ArrayList<>();
	private Predicate<String> d_leftAlign = s -> false;

	/** Sets which cells are left-aligned. */
	public void setLeftAlignRule(Predicate<String> leftAlign)
	{
		d_leftAlign = leftAlign;
	}

	/** Adds a cell to the current row. */
	public void add(String cell)
	{
		d_row.add(cell);
	}

	/** Ends the current row (an empty row gives an empty line). */
	public void nextRow()
	{
		d_rows.add(d_row);
		d_row = new ArrayList<>();
	}

	/** The rows laid out so far, one line each (without a final line end), and starts a new table. */
	public String flush()
	{
		if (!d_row.isEmpty())
			nextRow();
		List<Integer> widths = new ArrayList<>();
		for (List<String> row : d_rows)
			for (int i = 0; i < row.size(); i++)
				if (i == widths.size())
					widths.add(row.get(i).length());
				else
					widths.set(i, Math.max(widths.get(i), row.get(i).length()));
		StringBuilder sb = new StringBuilder();
		for (int r = 0; r < d_rows.size(); r++)
		{
			List<String> row = d_rows.get(r);
			StringBuilder line = new StringBuilder();
			for (int i = 0; i < row.size(); i++)
			{
				String cell = row.get(i);
				String pad = " ".repeat(widths.get(i) - cell.length());
				if (i > 0)
					line.append(' ');
				line.append(d_leftAlign.test(cell) ? cell + pad : pad + cell);
			}
			if (r > 0)
				sb.append(System.lineSeparator());
			sb.append(line.toString().stripTrailing());
		}
		d_rows.clear();
		return sb.toString();
	}
}
