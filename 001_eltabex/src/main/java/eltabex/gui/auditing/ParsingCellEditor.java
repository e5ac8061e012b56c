package eltabex.gui.auditing;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;

/** A table cell edited as text that must read as a value; editing does not stop while it does not. */
abstract class ParsingCellEditor extends DefaultCellEditor
{
	private static final long serialVersionUID = 1L;

	private Object d_value;

	ParsingCellEditor()
	{
		super(new JTextField());
		getComponent().setHorizontalAlignment(JTextField.LEFT);
	}

	/** The value of the text; throws NumberFormatException if it is none. */
	protected abstract Object parse(String text);

	@Override
	public JTextField getComponent()
	{
		return (JTextField) super.getComponent();
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
	{
		d_value = null;
		getComponent().setBorder(BorderFactory.createLineBorder(Color.BLACK));
		return super.getTableCellEditorComponent(table, value == null ? "" : value.toString(), isSelected, row, column);
	}

	@Override
	public boolean stopCellEditing()
	{
		String text = getComponent().getText().trim();
		try
		{
			d_value = text.isEmpty() ? null : parse(text);
		}
		catch (NumberFormatException e)
		{
			getComponent().setBorder(BorderFactory.createLineBorder(Color.RED));
			return false;
		}
		return super.stopCellEditing();
	}

	@Override
	public Object getCellEditorValue()
	{
		return d_value;
	}
}
