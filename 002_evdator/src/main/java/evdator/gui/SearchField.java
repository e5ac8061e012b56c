package evdator.gui;

import java.awt.GridBagConstraints;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import melvotra.gui.GridBagHelper;
import melvotra.gui.HTMLBtn;
import melvotra.gui.guiPanel;
import melvotra.gui.guiTextField;
import melvotra.util.IObservable;
import melvotra.util.IObserver;
import melvotra.util.ObservableProxy;
import melvotra.util.Predicates;
import melvotra.util.theUtil;

import evdator.Intl;

/**
 * A text field that filters a list of items by name, with wildcard and exact-match support.
 * @param <T> the type of the filtered items
 */
public class SearchField<T> extends guiPanel implements IObservable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Sent when any action has occurred that has changed the active filter.
	 */
	public static final Object FILTER_CHANGED = new Object();

	/**
	 * Sent when any action has occurred that has triggered to show all matches, such as a button press.
	 */
	public static final Object SHOW_ALL_MATCHES = new Object();

	private final Supplier<Stream<? extends T>> d_getItems;
	private final Function<T,String>		    d_getName;

	private final guiTextField	d_filter;
	private final HTMLBtn       d_matchesLbl;
	private final ObservableProxy d_observers;

	/**
	 * @param getName Should return the name of a T value for the user's search terms to match against.
	 */
	public SearchField(Supplier<Stream<? extends T>> getItems, Function<T,String> getName)
	{
		d_getItems = getItems;
		d_getName  = getName;

		//Name filter input:
		this.d_filter = new guiTextField();
		this.d_filter.setToolTipText("<html>"
			+Intl.intl("Enter a search term to filter the rows in the list. Wildcards are accepted.<br>* matches any number of characters.<br>? matches a single character.<br>Surround in quotes to match exactly (e.g. \"Door01\")"));
		// Must exist before any document event can reach update(true).
		d_observers = new ObservableProxy(this);
		this.d_filter.getDocument().addDocumentListener(new DocumentListener()
		{
			@Override
			public void removeUpdate(DocumentEvent e)
			{
				// Every keystroke recounts all items through the supplier and notifies observers.
				update(true);
			}
			@Override
			public void insertUpdate(DocumentEvent e)
			{
				update(true);
			}
			@Override
			public void changedUpdate(DocumentEvent e) {}
		});
		this.d_matchesLbl = new HTMLBtn("");
		this.d_matchesLbl.setToolTipText(Intl.intl("Click to display all matches."));
		// Pressing Enter in the field and clicking the count both send only SHOW_ALL_MATCHES, not
		// FILTER_CHANGED.
		Runnable showAllMatches = () -> d_observers.modified(SHOW_ALL_MATCHES);
		this.d_matchesLbl.addActionListener((e) -> showAllMatches.run());
		this.d_filter.addActionListener((e) -> showAllMatches.run());
		GridBagHelper gbf = new GridBagHelper(this);
		gbf.addRow(this.d_filter, 1.0, GridBagConstraints.BOTH, this.d_matchesLbl);

		// Sets the initial label state without sending an event during construction.
		update(false);
	}

	private void update(boolean notifyObservers)
	{
		final Predicate<T> filter = getFilter();
		// For the empty-text filter the count label is hidden and the items are not streamed at
		// all.
		if (!Predicates.alwaysTrue(filter))
		{
			final long nNameMatches = d_getItems.get().filter(filter).count();
			if      (nNameMatches==0) this.d_matchesLbl.setText(Intl.intl("No matches"));
			else if (nNameMatches==1) this.d_matchesLbl.setText(Intl.intl("1 match"));
			else                      this.d_matchesLbl.setText(String.format("%d matches", nNameMatches));
			this.d_matchesLbl.setVisible(true);
		}
		else
		{
			this.d_matchesLbl.setVisible(false);
		}

		if (notifyObservers)
			d_observers.modified(FILTER_CHANGED);
	}

	public Predicate<T> getFilter()
	{
		String nameFilter = this.d_filter.getText();
		if (!nameFilter.isEmpty())
		{
			// Needs at least 3 characters, so a lone quote or an empty pair "" is not an exact
			// match. The pair "" becomes the pattern *""*.
			if ((nameFilter.length()>=3) && (nameFilter.startsWith("\"")) && (nameFilter.endsWith("\"")))
			{
				//"x" -> exact match of x
				final String matchName = nameFilter.substring(1, nameFilter.length()-1);
				// Exact and case as given: "Door01" matches only the name Door01. getName must not
				// return null here.
				return (obj) -> d_getName.apply(obj).equals(matchName);
			}
			else
			{
				//x -> *x* (match anywhere in the name)
				if (!nameFilter.startsWith("*"))
					nameFilter = "*"+nameFilter;
				// Example: Door becomes *Door*, while Door* becomes *Door*. A user's leading or
				// trailing * is not doubled.
				if (!nameFilter.endsWith("*"))
					nameFilter = nameFilter+"*";
			}
			final String pattern = nameFilter;
			return (obj) ->
			{
				final String name = d_getName.apply(obj);
				return theUtil.wildcardMatch(name, pattern, true);
			};
		}
		else
		{
			// empty filter
			return Predicates.alwaysTrue();
		}
	}

	public boolean isEmpty()
	{
		return this.d_filter.getText().isEmpty();
	}

	public void clear()
	{
		this.d_filter.setText("");
	}

	@Override
	public void addObserver(IObserver observer, boolean weakRef)
	{
		d_observers.addObserver(observer, weakRef);
	}

	@Override
	public void deleteObserver(IObserver observer)
	{
		d_observers.deleteObserver(observer);
	}
}
