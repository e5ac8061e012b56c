/*
 * Places an IValEditor's component in the center of an OK/Cancel dialog. init passes a value to
 * the editor, and getCurve reads the editor's current value back, cast to T.
 */
package evdator.gui.value;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Window;

import melvotra.gui.guiDialog;
import melvotra.gui.value.IValEditor;

public class EditValDlg<T> extends guiDialog {
	private static final long serialVersionUID = 8145025826623183966L;

	private final IValEditor<T> d_editor;
	
	public EditValDlg(Window owner, String title, IValEditor<T> editor) {
		super(owner, title, guiDialog.OK | guiDialog.CANCEL);
		d_editor = editor;
		Container content = getDialogPane();
		content.setLayout(new BorderLayout());
		content.add(d_editor.getComponent(), BorderLayout.CENTER);
	}
	
	@SuppressWarnings("unchecked")
	public T getCurve() {
		return (T)d_editor.getValue();
	}
	
	public void init(T c) {
		d_editor.setValue(c);
	}

}
