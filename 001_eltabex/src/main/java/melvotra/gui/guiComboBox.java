package melvotra.gui;

import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;
import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

/** Combo box whose items can be replaced, and that tracks selections made by the user. */
public class guiComboBox<T> extends JComboBox<T> implements Modifiable {
	private static final long serialVersionUID = 1L;

	private final ModifiedState d_modified = new ModifiedState();

	public guiComboBox() {
		super();
		init();
	}

	@SafeVarargs
	public guiComboBox(T... items) {
		super(items);
		init();
	}

	public guiComboBox(Collection<? extends T> items) {
		super(new Vector<T>(items));
		init();
	}

	/** A combo box showing <tt>model</tt> (whose items may be declared less specifically). */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public guiComboBox(ComboBoxModel model) {
		super(model);
		init();
	}

	private void init() {
		addActionListener(e -> {
			if(isPopupVisible() || isFocusOwner())
				setModified(true);
		});
	}

	/**
	 * Replace the items; the selected item stays selected when it is among
	 * the new ones, else the first item is selected.
	 */
	public void setItems(Vector<? extends T> items) {
		final Object selected = getSelectedItem();
		setModel(new DefaultComboBoxModel<T>(new Vector<T>(items)));
		if(selected != null && items.contains(selected))
			setSelectedItem(selected);
	}

	public void setItems(Collection<? extends T> items) {
		setItems(new Vector<T>(items));
	}

	public void setItems(T[] items) {
		setItems(new Vector<T>(Arrays.asList(items)));
	}

	@SuppressWarnings("unchecked")
	@Override
	public T getSelectedItem() {
		return (T)super.getSelectedItem();
	}

	/** Add an item to the end of the list. */
	public void add(T item) {
		addItem(item);
	}

	/** True if the item is in the list. */
	public boolean contains(T item) {
		for(int i = 0; i < getItemCount(); i++)
			if(Objects.equals(getItemAt(i), item))
				return true;
		return false;
	}

	/** Set the model, which may declare its items less specifically than this combo box. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	@Override
	public void setModel(ComboBoxModel model) {
		super.setModel(model);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public ComboBoxModel getModel() {
		return super.getModel();
	}

	@Override
	public boolean isModified() {
		return d_modified.get();
	}

	@Override
	public void setModified(boolean modified) {
		d_modified.set(this, modified);
	}
}
