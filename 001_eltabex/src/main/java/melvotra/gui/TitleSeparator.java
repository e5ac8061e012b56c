/*
 * Panel with a bold label in column 0 and a horizontal separator in column 1. The separator has
 * weight 1 and horizontal fill, so it takes all the remaining width while the label keeps its
 * preferred size.
 */
package melvotra.gui;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;
import javax.swing.JSeparator;

/** A section title: bold text followed by a line to the right edge. */
public class TitleSeparator extends JPanel {
	private static final long serialVersionUID = 1L;

	private final guiLabel d_label;

	public TitleSeparator(String title) {
		super(new GridBagLayout());
		setOpaque(false);
		d_label = new guiLabel(title);
		d_label.setFont(d_label.getFont().deriveFont(Font.BOLD));
		// The 6-pixel right inset is the gap between the text and the line.
		add(d_label, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
			GridBagConstraints.NONE, new Insets(0, 0, 0, 6), 0, 0));
		add(new JSeparator(), new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.CENTER,
			GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
	}

	/**
	 * A panel does not pass setEnabled to its children, so the label is enabled with the panel and
	 * greys out with it.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		d_label.setEnabled(enabled);
	}
}
