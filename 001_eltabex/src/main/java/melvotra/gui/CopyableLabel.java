package melvotra.gui;

import javax.swing.BorderFactory;
import javax.swing.JTextArea;
import javax.swing.UIManager;

/** Read-only, wrapping text that looks like a label but whose text can be selected and copied. */
public class CopyableLabel extends JTextArea {
	private static final long serialVersionUID = 1L;

	public CopyableLabel(String text) {
		super(text);
		setEditable(false);
		setLineWrap(true);
		setWrapStyleWord(true);
		setOpaque(false);
		setBorder(BorderFactory.createEmptyBorder());
		setFont(UIManager.getFont("Label.font"));
	}
}
