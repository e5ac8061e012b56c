package melvotra.gui.dialogs;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JComponent;

import melvotra.Intl;
import melvotra.gui.GridBagHelper;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;

/**
 * Modeless find dialog: the user types a query (kept in a history), and Find Next selects the
 * next object found while Find All selects them all. Subclasses search ({@link #find}), add
 * their own search options ({@link #getSubclassComponents}) and select.
 *
 * @param <T> the type of the objects found
 * @param <D> the domain searched
 */
public abstract class AFindDlg<T, D> extends guiDialog {
	private static final long serialVersionUID = 1L;

	/** What a query is followed by. */
	public enum ActionAfterQuery {
		SELECT_NEXT,
		SELECT_ALL
	}

	private final D d_domain;
	private final guiComboBox<String> d_findBox = new guiComboBox<>();
	private final guiLabel d_messageLbl = new guiLabel(" ");
	private String d_lastQuery;
	private List<T> d_found = Collections.emptyList();
	private Iterator<T> d_iterator = Collections.emptyIterator();

	protected AFindDlg(Window owner, D domain) {
		super(owner, Intl.intl("Find"), CLOSE);
		d_domain = domain;
		d_findBox.setEditable(true);

		JButton nextBtn = new JButton(Intl.intl("Find Next"));
		nextBtn.addActionListener(e -> perform(d_findBox, d_messageLbl, ActionAfterQuery.SELECT_NEXT));
		JButton allBtn = new JButton(Intl.intl("Find All"));
		allBtn.addActionListener(e -> perform(d_findBox, d_messageLbl, ActionAfterQuery.SELECT_ALL));
		getRootPane().setDefaultButton(nextBtn);

		guiPanel pane = getDialogPane();
		GridBagHelper gb = new GridBagHelper(pane);
		gb.addRow(Intl.intl("Find:"), d_findBox, 1.0);
		for (JComponent c : getSubclassComponents())
			gb.addRow(c, GridBagHelper.REMAINING);
		gb.addRow(d_messageLbl, GridBagHelper.REMAINING);
		gb.finalizeRows();
		setButtons(nextBtn, allBtn, getButton(CLOSE));
	}

	public D getDomain() {
		return d_domain;
	}

	/** The search options of the subclass, placed under the query field. */
	protected abstract Collection<JComponent> getSubclassComponents();

	/** The objects matching the query text. */
	protected abstract Collection<T> find(String text);

	/** Selects the next object of {@link #getIterator()}. */
	protected abstract void selectNext();

	/** Selects every object of {@link #getSelection()}. */
	protected abstract void selectAll();

	/** Runs the query; subclasses may wrap {@link #run} (e.g. in an application operation). */
	public void perform(guiComboBox<String> findComboBox, guiLabel messageLabel, ActionAfterQuery action) {
		run(findComboBox, messageLabel, action);
	}

	/**
	 * Searches for the query text unless it was the last query (then Find Next goes on from
	 * the last object found, starting over after the last one), reports the count and selects.
	 */
	protected void run(guiComboBox<String> findComboBox, guiLabel messageLabel, ActionAfterQuery action) {
		Object item = findComboBox.getEditor().getItem();
		String text = item != null ? item.toString() : "";
		if (!text.equals(d_lastQuery)) {
			d_lastQuery = text;
			d_found = new ArrayList<>(find(text));
			d_iterator = d_found.iterator();
			findComboBox.removeItem(text);
			findComboBox.insertItemAt(text, 0);
			findComboBox.setSelectedIndex(0);
		} else if (!d_iterator.hasNext()) {
			d_iterator = d_found.iterator();
		}
		messageLabel.setText(d_found.isEmpty() ? Intl.intl("No objects found.")
				: String.format(Intl.intl("%d objects found."), d_found.size()));
		if (d_found.isEmpty())
			return;
		if (action == ActionAfterQuery.SELECT_ALL)
			selectAll();
		else
			selectNext();
	}

	/** The objects found, not yet selected by Find Next. */
	protected Iterator<T> getIterator() {
		return d_iterator;
	}

	/** All objects found by the last query. */
	protected Collection<T> getSelection() {
		return Collections.unmodifiableList(d_found);
	}

	/**
	 * The objects with a search string matching the text: case-insensitively containing it,
	 * or, when the text has wildcards (* any characters, ? one character), matching it whole.
	 */
	protected Collection<T> performSearch(String text, List<T> objects, Function<T, Stream<String>> getSearchStrings) {
		String query = text.trim().toLowerCase(Locale.ROOT);
		if (query.isEmpty())
			return Collections.emptyList();
		Pattern wildcard = query.contains("*") || query.contains("?") ? wildcardPattern(query) : null;
		return objects.stream().filter(o -> getSearchStrings.apply(o).anyMatch(s -> {
			if (s == null)
				return false;
			String str = s.toLowerCase(Locale.ROOT);
			return wildcard != null ? wildcard.matcher(str).matches() : str.contains(query);
		})).collect(Collectors.toList());
	}

	static Pattern wildcardPattern(String query) {
		StringBuilder regex = new StringBuilder();
		for (String part : query.split("(?<=[*?])|(?=[*?])"))
			regex.append(part.equals("*") ? ".*" : part.equals("?") ? "." : Pattern.quote(part));
		return Pattern.compile(regex.toString());
	}
}
