package melvotra.gui;

import javax.swing.BorderFactory;
import javax.swing.JTextArea;
import javax.swing.UIManager;

/** Label showing several lines of text, wrapped at words. */
public class MultiLineLabel extends JTextArea {
	private static final long serialVersionUID = 1L;

	/** Whether the user can select (and copy) the text. */
	public enum Type { PLAIN, SELECTABLE }

	public MultiLineLabel(String text) {
		this(text, Type.PLAIN);
	}

	public MultiLineLabel(String text, Type type) {
		super(text);
		setEditable(false);
		setLineWrap(true);
		setWrapStyleWord(true);
		setOpaque(false);
		setBorder(BorderFactory.createEmptyBorder());
		setFont(UIManager.getFont("Label.font"));
		setFocusable(type == Type.SELECTABLE);
		if(type != Type.SELECTABLE)
			setHighlighter(null);
	}
}
