package melvotra.gui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.font.TextAttribute;
import java.util.Map;

import javax.swing.JButton;

/**
 * Button that looks like a hyperlink: underlined text in the link color, no button frame. Its text is
 * HTML (entities such as &amp;larr; are shown as their characters).
 */
public class HTMLBtn extends JButton {
	private static final long serialVersionUID = 1L;

	public HTMLBtn(String text) {
		super(text);
		setBorderPainted(false);
		setContentAreaFilled(false);
		setMargin(new Insets(0, 0, 0, 0));
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		setForeground(Color.decode(guiUtil.getPreferredLinkColor()));
		setHorizontalAlignment(LEFT);
	}

	@Override
	public void setText(String text) {
		super.setText(text == null || text.isEmpty() ? text : "<html>" + text + "</html>");
	}

	/** The baseline at no less than the preferred size (an HTML view has none at a size below its insets, as before the first layout). */
	@Override
	public int getBaseline(int width, int height) {
		final Dimension pref = getPreferredSize();
		return super.getBaseline(Math.max(width, pref.width), Math.max(height, pref.height));
	}

	@Override
	public void setFont(Font font) {
		super.setFont(font == null ? null : font.deriveFont(Map.of(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON)));
	}

	/** Tells the action listeners in the order they were added (a later one may rely on an earlier one). */
	@Override
	protected void fireActionPerformed(ActionEvent event) {
		final String cmd = event.getActionCommand() != null ? event.getActionCommand() : getActionCommand();
		final ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, cmd, event.getWhen(), event.getModifiers());
		final ActionListener[] ls = getActionListeners(); // the last added first
		for(int i = ls.length - 1; i >= 0; i--)
			ls[i].actionPerformed(e);
	}

	/** Remove every action listener (to connect the button to another action). */
	public void clearListeners() {
		for(ActionListener l: getActionListeners())
			removeActionListener(l);
	}
}
