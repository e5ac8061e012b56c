/*
 * Shows a value as read-only text and edits it in a modal dialog. The text appears either on an
 * HTML button or in a non-editable field with an "Edit..." button, and only the fields for the
 * chosen mode are created. Clicking queues editValue. editValue builds a fresh editor from the
 * supplier, seeds it with getValue, shows EditValDlg and, on OK, passes the editor's result to
 * setValue. loadValue formats the value and mirrors the text into a tooltip.
 */
package evdator.gui.value;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import melvotra.gui.GridBagHelper;
import melvotra.gui.HTMLBtn;
import melvotra.gui.guiDialog;
import melvotra.gui.guiTextField;
import melvotra.gui.value.AValEditor;
import melvotra.gui.value.IValEditor;

import evdator.Intl;

public class PopupValEditor<T> extends AValEditor<T> implements IValEditor<T> {
	private static final long serialVersionUID = -5663638864598041174L;
	
	public enum Mode {
		HTML,
		BUTTON
	}
	
	private final Mode d_mode;
	/**
	 * Called once per edit, so each dialog gets a new editor.
	 */
	private final Supplier<? extends IValEditor<T>> d_editor;
	private final String d_desc;
	/**
	 * Must return non-null text, since loadValue calls isEmpty on it.
	 */
	private final Function<T, String> d_formatter;
	
	// Button mode
	private final guiTextField d_fldText;
	private final JButton d_editButton;
	
	// HTML mode
	private final HTMLBtn d_htmlBtn;
	
	public PopupValEditor(final Mode mode, final Class<T> type, final String desc, final Supplier<? extends IValEditor<T>> popupEditor, final Function<T, String> formatter) {
		super(type);
		d_mode = mode;
		d_formatter = formatter;
		d_editor = popupEditor;
		d_desc = desc;
		
		final ActionListener editAction = (e) -> {
			// Deferring opens the dialog after the click's event handling has finished.
			SwingUtilities.invokeLater(() -> editValue());
		};

		if (mode == Mode.HTML) {
			d_fldText = null;
			d_editButton = null;
			d_htmlBtn = new HTMLBtn("");
			d_htmlBtn.addActionListener(editAction);
			
		} else {
			d_htmlBtn = null;
			d_fldText = new guiTextField();
			d_fldText.setEditable(false);
			
			Dimension szFld = d_fldText.getPreferredSize();
			// The field is 2.5 times its default preferred width.
			d_fldText.setPreferredSize(new Dimension((int)(szFld.width*2.5), szFld.height));
			
			d_editButton = new JButton(Intl.intl("Edit..."));
			d_editButton.addActionListener(editAction);
		}
		
		// The editor lays itself out through its own add method.
		final GridBagHelper gb = new GridBagHelper(this);
		add(gb);
		gb.finalizeRows();
	}
	
	public void add(GridBagHelper gb) {
		if (d_mode == Mode.HTML) {
			gb.add(d_htmlBtn, 1.0);
			
		} else {
			gb.add(d_fldText, 1.0, d_editButton);
		}
	}

	@Override public T saveValue() { return getValue(); }

	@Override
	public void loadValue(T value) {
		final String text = d_formatter.apply(value);
		switch (d_mode) {
		case HTML:
			d_htmlBtn.setText(text);
			// Empty text clears the tooltip instead of showing an empty one.
			String tt = text.isEmpty() ? null : "<html>" + text + "</html>";
			d_htmlBtn.setToolTipText(tt);
			break;
			
		case BUTTON:
			d_fldText.setText(text);
			// Caret at 0 keeps the start of long text visible.
			d_fldText.setCaretPosition(0);
			tt = text.isEmpty() ? null : text;
			d_fldText.setToolTipText(tt);
			break;
		}
	}
	
	public boolean editValue() {
		// The component serves only to find the dialog's owner window.
		final Component comp = (d_htmlBtn != null) ? (Component)d_htmlBtn : (Component)d_fldText;
		
		final Window parent = SwingUtilities.getWindowAncestor(comp);
		final IValEditor<T> editor = d_editor.get();
		editor.setValue(getValue());
		final EditValDlg<T> dlg = new EditValDlg<>(parent, d_desc, editor);
		// Cancelling leaves the value untouched and returns false.
		if (dlg.doModal() == guiDialog.OK) {
			final T newVal = editor.getValue();
			setValue(newVal);
			return true;
		}
		return false;
	}

	@Override
	public Class<T> getType() {
		return null;
	}

	@Override
	public T getValue() {
		return null;
	}

	@Override
	public void setValue(T value) {}

	@Override
	public JComponent getComponent() {
		return null;
	}
}
