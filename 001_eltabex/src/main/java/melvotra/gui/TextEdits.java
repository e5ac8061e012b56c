/*
 * Document listener that sets a text component's modified flag when its text is inserted or
 * removed. A change counts only while the component owns the focus, so text set while it lacks
 * focus leaves the flag unchanged.
 */
package melvotra.gui;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/** Marks a text component modified when the user (who has the focus) changes its text. */
final class TextEdits implements DocumentListener {
	private final JTextComponent d_comp;
	private final Modifiable d_target;

	private TextEdits(JTextComponent comp, Modifiable target) {
		d_comp = comp;
		d_target = target;
	}

	/**
	 * Listens to the document the component has now; a document set later is not tracked.
	 */
	static <C extends JTextComponent & Modifiable> void track(C comp) {
		comp.getDocument().addDocumentListener(new TextEdits(comp, comp));
	}

	private void edited() {
		if(d_comp.isFocusOwner())
			d_target.setModified(true);
	}

	@Override
	public void insertUpdate(DocumentEvent e) {
		edited();
	}

	@Override
	public void removeUpdate(DocumentEvent e) {
		edited();
	}

	/**
	 * Attribute changes do not change the text, so they are ignored.
	 */
	@Override
	public void changedUpdate(DocumentEvent e) {
	}
}
