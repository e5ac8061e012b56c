/*
 * Shows a combo box of IMerlinObj items of one type taken from EvdatorData. Items are filtered,
 * sorted, and preceded by fixed special values. It observes data events and rebuilds the list when
 * objects of its type are added or removed, or only repaints when they change. The update
 * semaphore lets callers hold off that event handling while they change the box themselves. A
 * nested subclass puts a null "empty" entry first and treats no selection as that entry.
 */
package evdator.gui;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.function.Predicate;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import melvotra.gui.guiComboBox;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.IEventRecord;
import melvotra.util.Predicates;
import melvotra.util.theUtil;

import evdator.EntryPoint;
import evdator.EntryPointFactory;
import evdator.Intl;
import evdator.data.Composite;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;
import evdator.data.material.Material;
import evdator.util.MerlinUtil;

public class MerlinComboBox<T extends IMerlinObj> extends guiComboBox<T> implements IEventObserver {

	private static final long serialVersionUID = 1L;

	private final EvdatorData d_data;

	private final Class<T> d_type;

	private Predicate<? super T> d_filter;

	private String d_nullName;

	private Comparator<T> d_sorter;

	/**
	 * Has one permit; while someone else holds it, update() ignores events instead of waiting.
	 */
	private final Semaphore d_updateLock = new Semaphore(1);

	/**
	 * Listed before the sorted items and never filtered or sorted.
	 */
	private final T[] d_specialValues;

	public Semaphore getUpdateLock() { return d_updateLock; }

	public MerlinComboBox(EvdatorData md, Class<T> type, @SuppressWarnings("unchecked") T... specialValues) {
		this(md, type, Predicates.<T> alwaysTrue(), specialValues);
	}

	public MerlinComboBox(final EvdatorData md, final Class<T> type, final Predicate<? super T> filter, @SuppressWarnings("unchecked") T... specialValues) {
		d_data = md;
		d_type = type;
		d_filter = filter;
		d_nullName = "";
		d_sorter = new MerlinUtil.SortByName<>();
		d_specialValues = specialValues;
		// Registration is deferred to the event thread, so events fired before it runs are not
		// seen; the list is already filled by the constructor.
		SwingUtilities.invokeLater(() -> md.getEvents().addObserver(this));
		setRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				// Falls back to d_nullName when the value is null or guiUtil.decorateComboRenderer
				// returns false.
				if (value == null || !guiUtil.decorateComboRenderer(md, MerlinComboBox.this, list, value, this, isSelected, cellHasFocus)) {
					setText(d_nullName);
				}
				return this;
			}
		});
		updateEntries();
	}

	/**
	 * Changing the filter rebuilds the list at once, keeping the selection when it survives.
	 */
	public void setFilter(final Predicate<? super T> filter) { d_filter = filter; updateEntries(); }

	/**
	 * @param nullName
	 *            text shown for entries the renderer cannot decorate, such as the null entry.
	 */
	public void setNullName(final String nullName) {
		d_nullName = nullName;
		// Only a repaint is needed because the null name affects rendering, not the item list.
		repaint();
	}

	public void setSorter(Comparator<T> sorter) { d_sorter = sorter; updateEntries(); }

	protected String getName(EvdatorData md, Object o) {
		// Non-IMerlinObj values are named by toString, and null gives "".
		if (o instanceof IMerlinObj == false) { return o == null ? "" : o.toString(); }
		EntryPoint<IMerlinObj> ep = EntryPointFactory.get((IMerlinObj) o);
		return ep.tvEntryPoint.getName(md, (IMerlinObj) o);
	}

	protected List<T> getItems(EvdatorData md) {
		List<T> items = new ArrayList<>();
		// Materials come from the flattened material database; every other type comes from the
		// deep members of each Composite child of d_data.
		if (d_type.equals(Material.class)) {
			items.addAll(theUtil.filter(md.materials.flatten(Material.class), d_type, d_filter));
		} else {
			for (IMerlinObj member : d_data.getChildren()) {
				if (member instanceof Composite) { items.addAll(theUtil.filter(((Composite) member).getDeepMembers(d_type), d_filter)); }
			}
		}
		// A null sorter falls back to MerlinUtil.getSorter for the current items.
		Comparator<T> sorter = d_sorter != null ? d_sorter : MerlinUtil.getSorter(d_data, items);
		Collections.sort(items, sorter);
		// Add back special values
		items.addAll(0, Arrays.asList(d_specialValues));
		return items;
	}

	private void updateEntries() {
		// Keeps the selection when it is still listed; otherwise selects index 0, which is the
		// first special value when there are any. An empty list leaves the selection untouched.
		T selItem = (T) getSelectedItem();
		List<T> items = getItems(d_data);
		setItems(items);
		if (items.contains(selItem)) {
			setSelectedItem(selItem);
		} else if (!items.isEmpty()) {
			setSelectedIndex(0);
		}
	}

	@Override
	public void update(Events events) {
		// Skip the update while the update lock is held elsewhere.
		if (!d_updateLock.tryAcquire()) { return; }
		try {
			// Only events for this box's own type are considered.
			IEventRecord<T> evt = events.getEvents(d_type);
			// If items are added or removed, it is too
			// complicated to figure out where they belong in the current
			// sorting scheme. Just redo the whole list.
			if (!evt.getAddedObjs().isEmpty() || !evt.getRemovedObjs().isEmpty()) {
				updateEntries();
			} else if (evt.hasChangedObjs()) {
				repaint(); // Paint the newly changed objects correctly if they
							// have a new name.
			}
		} finally {
			// Reached only after a successful tryAcquire, so a permit is never released that was
			// not taken.
			d_updateLock.release();
		}
	}

	/**
	 * The null entry is added after the base list is built, so it comes before the special values
	 * as well. Example: with special value S and items A and B, the list is null, S, A, B.
	 */
	public static class MerlinComboBoxWithEmptyOption<T extends IMerlinObj> extends MerlinComboBox<T> {
		private static final long serialVersionUID = 1L;

		/**
		 * The filter applies only to the regular items; the empty entry is always listed first.
		 */
		public MerlinComboBoxWithEmptyOption(EvdatorData md, Class<T> type, String msg, Predicate<? super T> filter) {
			super(md, type, filter);
			setNullName(msg);
		}

		public MerlinComboBoxWithEmptyOption(EvdatorData md, Class<T> type, String msg) { this(md, type, msg, Predicates.<T> alwaysTrue()); }

		@SuppressWarnings("synthetic-access")
		public MerlinComboBoxWithEmptyOption(EvdatorData md, Class<T> type, Predicate<? super T> filter) { this(md, type, Intl.intl("[None]"), filter); }

		@SuppressWarnings("synthetic-access")
		public MerlinComboBoxWithEmptyOption(EvdatorData md, Class<T> type) { this(md, type, Intl.intl("[None]")); }

		public List<T> getItems(EvdatorData md) {
			List<T> list = super.getItems(md);
			list.add(0, null);
			return list;
		}

		@Override
		public int getSelectedIndex() {
			int index = super.getSelectedIndex();
			// No selection (-1) is reported as index 0, the null entry.
			if (index == -1) { index = 0; }
			return index;
		}
	}
}
