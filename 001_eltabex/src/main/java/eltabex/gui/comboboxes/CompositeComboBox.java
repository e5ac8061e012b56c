package eltabex.gui.comboboxes;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import eltabex.domain.Composite;
import eltabex.domain.Hierarchy;
import eltabex.gui.PyroGuiUtil;

import melvotra.gui.guiComboBox;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.IEventRecord;

/**
 * Chooses a group: the root group or one of its sub-groups, shown indented as in the tree. The choices
 * follow the model's changes.
 *
 * @param <T> the type of the members of the groups.
 */
public class CompositeComboBox<T> extends guiComboBox<Composite<?>>
{
	private static final long serialVersionUID = 1L;

	private Composite<?> d_root;
	/** Kept here: the model's events hold their observers weakly. */
	private final transient IEventObserver d_observer = this::modelChanged;

	public CompositeComboBox(Composite<?> root)
	{
		setRenderer(new Renderer());
		setRoot(root);
	}

	/** Chooses among the root and its sub-groups; the root is chosen if the chosen group is not among them. */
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

	@Override
	public Composite<?> getSelectedItem()
	{
		return (Composite<?>) super.getSelectedItem();
	}

	private void reload()
	{
		Object selected = super.getSelectedItem();
		List<Composite<?>> groups = new ArrayList<>();
		for (Composite<?> group : Hierarchy.flatten(List.of(d_root), Composite.class))
		{
			if (group == d_root || group.getClass() == d_root.getClass())
			{
				groups.add(group);
			}
		}
		DefaultComboBoxModel<Composite<?>> model = new DefaultComboBoxModel<>();
		groups.forEach(model::addElement);
		model.setSelectedItem(groups.stream().anyMatch(g -> g == selected) ? selected : d_root);
		setModel(model);
	}

	private void modelChanged(Events events)
	{
		IEventRecord<Composite> evts = events.getEvents(Composite.class);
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

	/** The depth of the group under the root. */
	private int getDepth(Object group)
	{
		int depth = 0;
		for (Object g = group; g instanceof Composite<?> c && c != d_root; g = c.getParent())
		{
			depth++;
		}
		return depth;
	}

	/** Shows each group as the tree does, indented by its depth in the list (not in the closed box). */
	private class Renderer extends DefaultListCellRenderer
	{
		private static final long serialVersionUID = 1L;

		@Override
		public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
				boolean cellHasFocus)
		{
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			PyroGuiUtil.decorateCellRenderer(d_root.getDomain(), icons -> list.repaint(), value, this, isSelected,
					cellHasFocus);
			setBorder(BorderFactory.createEmptyBorder(0, index >= 0 ? 12 * getDepth(value) : 0, 0, 0));
			return this;
		}
	}
}
