package evdator.gui.value;

import java.util.HashMap;
import java.util.Map;

import melvotra.gui.guiDialog;
import melvotra.gui.value.AValEditor;

public abstract class APopupValEditor<T> extends AValEditor<T> {
	private static final long serialVersionUID = 1L;

	/**
	 * Labels keyed by button index. Only buttons with a stored label are changed when the dialog
	 * is set up.
	 */
	private final Map<Integer, String> d_buttonLabels;
	
	public APopupValEditor(Class<? super T> type) {
		super(type);
		d_buttonLabels = new HashMap<>();
	}
	
	/** Sets the label for the given button the next time this editor opens. A null label removes it.
	 *  This feature is optional. 
	 */
	public void setButtonLabel(int button, String label) {
		if (null != label)
			d_buttonLabels.put(button, label);
		else
			d_buttonLabels.remove(button);
	}
	
	public String getButtonLabel(int button) {
		return d_buttonLabels.get(button);
	}
	
	/** Applies stored button labels to dlg. */
	protected void applyButtonLabels(guiDialog dlg) {
		// Each stored index goes to dlg.getButton, so it must name a button that dlg has. Buttons
		// without a label keep their text.
		d_buttonLabels.forEach((i,lbl) -> dlg.getButton(i).setText(lbl));
	}
	
	/** Shows the editor and lets the user edit the data. Returns whether the value was accepted. */
	public abstract boolean editValue();
}
