package eltabex.gui;

import java.awt.Component;
import java.util.function.Function;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Shows each value of a list or combo box as the text a function gives for it.
 *
 * @param <T> the type of the values.
 */
public class MappedListCellRenderer<T> extends DefaultListCellRenderer
{
	private static final long serialVersionUID = 1L;

	private final Function<T, String> d_text;

	public MappedListCellRenderer(Function<T, String> text)
	{
		d_text = text;
	}

	@Override
	@SuppressWarnings("unchecked")
	public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
			boolean cellHasFocus)
	{
		super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		setText(d_text.apply((T) value));
		return this;
	}
}
