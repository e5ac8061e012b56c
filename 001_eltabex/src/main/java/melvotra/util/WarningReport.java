package melvotra.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

/**
 * Warnings gathered for the user, with the report's columns: the warning info types shown, their
 * titles, and the column the report is sorted by.
 */
public class WarningReport<T extends IWarning> {
	private final Class<T> d_type;
	private final int[] d_infoTypes;
	private final String[] d_descriptions;
	private final int d_sortColumn;
	private final List<T> d_warnings = new ArrayList<>();

	public WarningReport(Class<T> type, int[] infoTypes, String[] descriptions, int sortColumn) {
		d_type = type;
		d_infoTypes = infoTypes;
		d_descriptions = descriptions;
		d_sortColumn = sortColumn;
	}

	public synchronized void addWarning(T warning) {
		d_warnings.add(warning);
	}

	public synchronized boolean removeIf(Predicate<? super T> filter) {
		return d_warnings.removeIf(filter);
	}

	public synchronized boolean isEmpty() {
		return d_warnings.isEmpty();
	}

	/** The warnings, sorted by the sort column. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public synchronized List<T> getWarnings() {
		final List<T> sorted = new ArrayList<>(d_warnings);
		final int type = d_infoTypes[d_sortColumn];
		final Comparator<Comparable> byInfo = Comparator.nullsFirst(Comparator.naturalOrder());
		sorted.sort(Comparator.comparing((T w) -> (Comparable)w.getWarningInfo(type), byInfo));
		return Collections.unmodifiableList(sorted);
	}

	public Class<T> getWarningType() {
		return d_type;
	}

	/** The warning info types shown, one a column. */
	public int[] getInfoTypes() {
		return d_infoTypes.clone();
	}

	/** The titles of the columns. */
	public String[] getInfoDescriptions() {
		return d_descriptions.clone();
	}

	public int getSortColumn() {
		return d_sortColumn;
	}

	/** The report as text: the column titles, then a line a warning, the columns separated by tabs. */
	public String prepareReport() {
		final StringBuilder sb = new StringBuilder(String.join("\t", d_descriptions)).append('\n');
		for(T w : getWarnings()) {
			for(int i = 0; i < d_infoTypes.length; ++i) {
				sb.append(i == 0 ? "" : "\t").append(w.getWarningInfo(d_infoTypes[i]));
			}
			sb.append('\n');
		}
		return sb.toString();
	}
}
