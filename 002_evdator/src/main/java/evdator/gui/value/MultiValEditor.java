package evdator.gui.value;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;

import melvotra.gui.GridBagHelper;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiPanel;
import melvotra.gui.value.AValEditor;
import melvotra.gui.value.IValEditor;

import evdator.Intl;

/**
 * Editor for values that might have different types. Includes a selection
 * combobox for determining the type/subclass of a value.
 * <p>
 * Intended to be used for editing values that could have multiple subclasses of
 * interest. If filters can be arranged such that the classes are
 * non-overlapping, then booleans representing subtypes do not have to be
 * explicitly maintained.
 * 
 *
 * @param <T>
 *            Base class represented by the value.
 */
public class MultiValEditor<T> extends AValEditor<T> {
	private static final long serialVersionUID = -3861213307843638199L;

	private static final String TYPE_MIXED = Intl.intl("<mixed>");

	/** Class encapsulating type information for editing a particular T. */
	public static class Entry<T, T2 extends T> {
		/** Key used for this entry */
		public final Object key;
		/** Tooltip displayed for the selection. */
		public final String tooltip;
		/** Value editor that will be shown for this case. */
		public final IValEditor<T2> editor;
		/**
		 * Predicate that determines if this entry should display for a value that is
		 * an instance of the editor's type.
		 */
		public final Predicate<T2> filter;
		/** Converter used to initialize the editor. */
		public final Function<T, T2> converter;
		/**
		 * Called when this entry is selected in the combobox; returning false rolls
		 * the selection back.
		 */
		public final BooleanSupplier init;

		public Entry(Object key, String tooltip, IValEditor<T2> editor, Predicate<T2> filter, BooleanSupplier init,
				Function<T, T2> converter) {
			this.key = key;
			this.tooltip = tooltip;
			this.editor = editor;
			this.filter = filter;
			this.converter = converter;
			this.init = init;
		}
	}

	/** Editor used to display absence of data. */
	public static class EmptyEditor<T> extends guiPanel implements IValEditor<T> {
		private static final long serialVersionUID = -1836083094581335712L;
		private final Class<T> d_type;
		private T d_val;

		public EmptyEditor(Class<T> type) {
			d_type = type;
		}
		// Default: empty panel.
		public void add(GridBagHelper gb) {
		}

		@Override
		public Class<T> getType() {
			return d_type;
		}
		@Override
		public JComponent getComponent() {
			return this;
		}
		@Override
		public T getValue() {
			return d_val;
		}
		@Override
		public void setValue(T value) {
			d_val = value;
		}
	}

	private static class ResizeableCardLayout extends CardLayout {
		private static final long serialVersionUID = 229534264878055140L;

		@Override
		public Dimension preferredLayoutSize(Container parent) {
			// CardLayout hides every card except the current one, so the first visible child is
			// the current card. Sizing follows that card, not the largest one.
			Component current = findCurrentComponent(parent);
			if (current != null) {
				Insets insets = parent.getInsets();
				Dimension pref = current.getPreferredSize();
				pref.width += insets.left + insets.right;
				pref.height += insets.top + insets.bottom;
				return pref;
			}
			return super.preferredLayoutSize(parent);
		}

		@Override
		public Dimension minimumLayoutSize(Container parent) {
			// The minimum equals the preferred size, so the panel doesn't shrink below the current
			// card.
			return this.preferredLayoutSize(parent);
		}

		public Component findCurrentComponent(Container parent) {
			for (Component comp : parent.getComponents()) {
				if (comp.isVisible()) {
					return comp;
				}
			}
			return null;
		}
	}

	/** Map of keys to the entries that they correspond to. */
	private final Map<Object, Entry<T, ? extends T>> d_entries;
	/**
	 * Used as a reentrancy guard on the event thread, not for threading. Each handler uses
	 * tryAcquire and skips its work if the lock is held, so the combobox and value events fired by
	 * our own setValue/selectOption calls are ignored instead of recursing.
	 */
	private final Semaphore d_comboSelLock = new Semaphore(1);
	private final guiComboBox<Object> d_cbType;
	private final guiPanel d_editorPanel;
	private final CardLayout d_cards;
	/**
	 * Listener used for tracking associated editor's valuechange events.
	 */
	private final PropertyChangeListener d_valChangedListener;
	private Object d_lastOpt;
	/** Preferred layout structure. False -> has a combobox; true -> is inline. */
	private final boolean d_inlinePref;

	@SuppressWarnings("unchecked")
	public MultiValEditor(Class<T> type, Entry<T, ? extends T>... editors) {
		this(type, Arrays.asList(editors), false);
	}

	public MultiValEditor(Class<T> type, Collection<Entry<T, ? extends T>> editors, boolean inline) {
		super(type);
		d_entries = new LinkedHashMap<>(editors.size());
		for (Entry<T, ? extends T> editor : editors) {
			d_entries.put(editor.key, editor);
		}
		d_inlinePref = inline;
		// Combobox options; the mixed option is not among them.
		List<Object> keys = new ArrayList<>(d_entries.keySet());
		if (editors.size() > 1) {
			// Add empty option.
			Entry<T, T> emptyEntry = new Entry<>(TYPE_MIXED, Intl.intl("Selection is mixed."), new EmptyEditor<>(type),
					obj -> obj == null, () -> true, obj -> obj);
			d_entries.put(emptyEntry.key, emptyEntry);
		}
		d_cbType = new guiComboBox<>(keys);
		d_cards = new ResizeableCardLayout();
		d_editorPanel = new guiPanel(d_cards);
		// Place each prototype into a unique card named by its key.
		d_entries.values().forEach(p -> {
			JComponent comp = p.editor.getComponent();
			String str = p.key.toString();
			d_editorPanel.add(comp, str);
		});
		// Logic functions for value listeners and such:
		d_valChangedListener = e -> {
			if (d_comboSelLock.tryAcquire()) {
				updateValue();
				d_comboSelLock.release();
			}
		};
		// Setup combobox's renderer for tooltips.
		d_cbType.setRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 3269152420596074021L;
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				Component comp = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				Entry<?, ?> entry = d_entries.get(value);
				String tt = entry != null ? entry.tooltip : null;
				setToolTipText(tt);
				return comp;
			}
		});
		// Show the card matching the current selection.
		d_cbType.addActionListener(e -> {
			Object sel = d_cbType.getSelectedItem();
			if (sel == null) {
				sel = TYPE_MIXED;
			}
			showCard(sel);
		});
		// Fires after the card listener. It takes the lock only to check that no load or rollback
		// is running, then releases it at the end. The deferred task runs after that release and
		// can take the lock itself.
		ActionListener vetoableActivateListener = e -> {
			if (!d_comboSelLock.tryAcquire()) {
				return;
			}
			Object sel = d_cbType.getSelectedItem();
			Entry<T, ? extends T> entry = d_entries.get(sel);
			assert (entry != null);
			// Apply the selection later so the entry's init can veto it.
			SwingUtilities.invokeLater(() -> {
				if (d_comboSelLock.tryAcquire()) {
					// Initialize the editor with the currently inferred type.
					T newValue = entry.converter.apply(getValue());
					((IValEditor) entry.editor).setValue(newValue);
					if (entry.init.getAsBoolean()) {
						// Set listener; update value.
						updateValue();
						updateListeners(sel);
					} else {
						// Returned false; roll back changes.
						selectOption(d_lastOpt);
					}
					d_comboSelLock.release();
				}
			});
			d_comboSelLock.release();
		};
		// Set the last-opted selection and add the vetoable to init.
		d_lastOpt = (editors.size() > 1)? TYPE_MIXED : editors.iterator().next().key;
		d_cbType.addActionListener(vetoableActivateListener);
		// Construct the layout.
		GridBagHelper gb = new GridBagHelper(this,false);
		add(gb);
		gb.finalizeRows();
		// Now that the gb has been finalized, load the current selection to ensure
		// the card/tooltip displays on init.
		loadValue((T) getValue());
	}

	public void add(GridBagHelper gb) {
		// The mixed entry is added only when there are several entries, so a size of one means a
		// single editor with no combobox.
		if (d_entries.size() > 1) {
			addTwoComps(gb,true);
		} else {
			// Cannot edit multiple types at once; don't add combobox
			gb.addRow(new Object[] { d_editorPanel, 1, 1.0 });
		}
	}

	public void addTwoComps(GridBagHelper gb, boolean fill) {
		// Place the type selection combobox beside the editor.
		if (!d_inlinePref) {
			if (fill) {
				gb.addRow(new Object[] { d_cbType, GridBagHelper.Anchor.TOP, GridBagHelper.Fill.HORIZONTAL, d_editorPanel,
						GridBagHelper.Fill.HORIZONTAL });
			} else {
				gb.addRow(new Object[] { d_cbType, GridBagHelper.Anchor.TOP, GridBagHelper.Fill.HORIZONTAL, d_editorPanel });
			}
		} else {
			// Or place it on top: inline style.
			gb.addRow(new Object[] { d_cbType });
			gb.addFilledRow(new JSeparator());
			gb.addRow(new Object[] { d_editorPanel, 1.0, new int[] { 2, 1 } });
		}
	}

	@Override
	public void setValue(T value) {
		super.setValue(value);
	}

	/**
	 * Uses the selected entry to save its subvalue, casting the result into the
	 * class as told by this editor.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected T saveValue() {
		Object sel = d_cbType.getSelectedItem();
		Entry<T, ? extends T> entry = d_entries.get(sel);
		// With "<mixed>" the selection is cleared, so no entry is found and the value is null.
		if (entry == null) {
			return null;
		}
		return (T) entry.editor.getValue();
	}

	/**
	 * Tests all the entries in their given order (don't violate the assumption
	 * that keys are unique per class and add duplicate entries) and stops on the
	 * first to test true, which is then loaded and set.
	 */
	protected void loadValue(T value) {
		if (!d_comboSelLock.tryAcquire()) {
			return;
		}
		// If no entry matches, the previous option stays selected.
		Object newOpt = d_lastOpt;
		// Find the first entry passing both the editor and manual type/filter checks.
		for (Map.Entry<Object, Entry<T, ? extends T>> mentry : d_entries.entrySet()) {
			Entry<T, ? extends T> entry = mentry.getValue();
			IValEditor<? extends T> editor = mentry.getValue().editor;
			// Check introspective/type test.
			if (value != null && !editor.getType().isInstance(value)) {
				continue;
			}
			// Test if filter passes.
			if (!((Predicate) entry.filter).test(editor.getType().cast(value))) {
				continue;
			}
			newOpt = (Object) mentry.getKey();
			break;
		}
		// load into the ui element
		selectOption(newOpt);
		// The mixed card is shown directly rather than through the combobox action listener.
		if (newOpt.equals(TYPE_MIXED)) {
			showCard(TYPE_MIXED);
		}
		// reinit listener
		updateListeners(newOpt);
		d_comboSelLock.release();
	}

	private void selectOption(Object opt) {
		if (opt.equals(TYPE_MIXED)) {
			// The mixed option is never selected in the combobox; clear the selection.
			d_cbType.setSelectedIndex(-1);
		} else {
			d_cbType.setSelectedItem(opt);
		}
	}

	private void updateListeners(Object newOpt) {
		// Set listener on the selected opt and remove the old one.
		d_entries.get(d_lastOpt).editor.removeValueListener(d_valChangedListener);
		Entry<T, ? extends T> entry = d_entries.get(newOpt);
		((IValEditor) entry.editor).setValue(entry.converter.apply(getValue()));
		// Attached after setValue, so loading the editor is not echoed back as a user edit.
		entry.editor.addValueListener(d_valChangedListener);
		d_lastOpt = newOpt;
	}

	/** Select the card to show. */
	private void showCard(Object sel) {
		d_cards.show(d_editorPanel, sel.toString());
		Entry<?, ?> entry = d_entries.get(sel);
		String tt = entry != null ? entry.tooltip : null;
		// Update tooltip.
		d_cbType.setToolTipText(tt);
		// Update layout.
		Window window = SwingUtilities.windowForComponent(this);
		// Only dialogs and other non-frame windows are repacked to fit the new card. Packing is
		// deferred until the card switch has been laid out.
		if (window != null && !(window instanceof Frame)) {
			EventQueue.invokeLater(() -> {
				window.pack();
			});
		}
	}

	/**
	 * Enables/disables the combobox and editor panel as well.
	 */
	@Override
	public void setEnabled(boolean enable) {
		super.setEnabled(enable);
		d_cbType.setEnabled(enable);
		d_editorPanel.setEnabled(enable);
	}

	public guiComboBox<Object> getComboBox() {
		return d_cbType;
	}

	public guiPanel getEditor() {
		return d_editorPanel;
	}
}
