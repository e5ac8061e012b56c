package eltabex.gui.comboboxes;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.IPyroObject;
import eltabex.gui.PyroGuiUtil;
import eltabex.util.Util;

import melvotra.gui.guiComboBox;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.IEventRecord;

/**
 * A combo box choosing one of the objects of a type in a group of the model (and its sub-groups), sorted
 * by name and shown as in the tree; optionally "none" (null), shown as the given text. The choices follow
 * the model's changes.
 *
 * @param <T> the type of the objects.
 */
public class PyroComboBox<T extends IPyroObject> extends guiComboBox<T>
{
	private static final long serialVersionUID = 1L;

	private final Class<T> d_type;
	/** The text shown for no object, or null if an object must be chosen. */
	private final String d_emptySel;
	private Composite<?> d_root;
	private Predicate<? super T> d_filter = o -> true;
	/** Kept here: the model's events hold their observers weakly. */
	private final transient IEventObserver d_observer = this::modelChanged;

	/** Chooses one of the objects of the type in the group. */
	public PyroComboBox(Composite<?> root, Class<T> type)
	{
		this(root, null, type);
	}

	/**
	 * Chooses one of the objects of the type in the group, or none.
	 *
	 * @param emptySel the text shown for none, or null if an object must be chosen.
	 */
	public PyroComboBox(Composite<?> root, String emptySel, Class<T> type)
	{
		d_type = type;
		d_emptySel = emptySel;
		setRenderer(new Renderer());
		setRoot(root);
	}

	/** Chooses among the objects of another group. */
	public void setRoot(Composite<?> root)
	{
		if (d_root != null && d_root.getDomain() != null)
		{
			d_root.getDomain().getEvents().removeObserver(d_observer);
		}
		d_root = root;
		if (root.getDomain() != null)
		{
			root.getDomain().getEvents().addObserver(d_observer);
		}
		reload();
	}

	/** Offers only the objects the filter accepts. */
	public void setFilter(Predicate<? super T> filter)
	{
		d_filter = filter;
		reload();
	}

	@Override
	@SuppressWarnings("unchecked")
	public T getSelectedItem()
	{
		return (T) super.getSelectedItem();
	}

	/** The objects offered, in order. */
	protected List<T> getChoices()
	{
		List<T> objs = new ArrayList<>(d_root.flatten(d_type));
		objs.removeIf(d_filter.negate());
		return Util.sort(objs);
	}

	/** Fills the choices again, keeping the chosen object if it is still offered. */
	protected void reload()
	{
		Object selected = super.getSelectedItem();
		List<T> items = new ArrayList<>();
		if (d_emptySel != null)
		{
			items.add(null);
		}
		items.addAll(getChoices());
		DefaultComboBoxModel<T> model = new DefaultComboBoxModel<>();
		for (T item : items)
		{
			model.addElement(item);
		}
		if (items.stream().anyMatch(o -> o == selected))
		{
			model.setSelectedItem(selected);
		}
		else if (!items.isEmpty() && (d_emptySel != null || selected == null))
		{
			model.setSelectedItem(items.get(0));
		}
		setModel(model);
	}

	private void modelChanged(Events events)
	{
		IEventRecord<T> evts = events.getEvents(d_type);
		if (evts.hasAddedObjs() || evts.hasRemovedObjs() || evts.hasChangedObjs())
		{
			if (SwingUtilities.isEventDispatchThread())
			{
				reload();
			}
			else
			{
				SwingUtilities.invokeLater(this::reload);
			}
		}
	}

	/** The model of the objects, or null. */
	protected PyroMod getDomain()
	{
		return d_root.getDomain();
	}

	/** Shows each object as the tree does; none as the empty-selection text. */
	private class Renderer extends DefaultListCellRenderer
	{
		private static final long serialVersionUID = 1L;

		@Override
		public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
				boolean cellHasFocus)
		{
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			if (value == null)
			{
				setText(d_emptySel != null ? d_emptySel : " ");
			}
			else
			{
				PyroGuiUtil.decorateCellRenderer(getDomain(), icons -> {
					list.repaint();
					repaint();
				}, value, this, isSelected, cellHasFocus);
			}
			return this;
		}
	}
}
