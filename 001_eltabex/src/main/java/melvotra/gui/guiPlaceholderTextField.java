/*
 * Text field that paints its hint string on top of the normal painting while the text is empty and
 * the field lacks focus.
 */
package melvotra.gui;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.JTextField;
import javax.swing.UIManager;

/** Text field that shows a grey hint (e.g. "Search...") while it is empty and not focused. */
public class guiPlaceholderTextField extends JTextField {
	private static final long serialVersionUID = 1L;

	private final String d_placeholder;

	public guiPlaceholderTextField(String placeholder) {
		d_placeholder = placeholder;
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		// Once text is typed or the field gains focus, only the normal painting remains.
		if(!getText().isEmpty() || isFocusOwner())
			return;
		// Drawing on a copy keeps the hint's colour and antialiasing out of later painting.
		final Graphics2D g2 = (Graphics2D)g.create();
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2.setColor(UIManager.getColor("TextField.inactiveForeground"));
		final Insets in = getInsets();
		g2.drawString(d_placeholder, in.left, in.top + g2.getFontMetrics().getAscent());
		g2.dispose();
	}
}
