/*
 * Draws a label's text turned a quarter turn counter-clockwise: the preferred size is transposed,
 * and while the inherited painting runs in a rotated graphics context, width, height and insets
 * are reported swapped so the text is laid out along the label's long side.
 */
package melvotra.gui;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;

/** Label whose text reads bottom to top, e.g. as a tab title of a side tab. */
public class VerticalLabel extends guiLabel {
	private static final long serialVersionUID = 1L;

	private boolean d_painting;

	public VerticalLabel(String text) {
		super(text);
	}

	@Override
	public Dimension getPreferredSize() {
		final Dimension d = super.getPreferredSize();
		return new Dimension(d.height, d.width);
	}

	@Override
	public int getWidth() {
		return d_painting ? super.getHeight() : super.getWidth();
	}

	@Override
	public int getHeight() {
		return d_painting ? super.getWidth() : super.getHeight();
	}

	@Override
	public Insets getInsets(Insets insets) {
		final Insets i = super.getInsets(insets);
		return d_painting ? new Insets(i.left, i.bottom, i.right, i.top) : i;
	}

	@Override
	protected void paintComponent(Graphics g) {
		final Graphics2D g2 = (Graphics2D)g.create();
		// Translating down by the real height and rotating by -90 degrees puts the origin at the
		// bottom-left corner with the x axis pointing up, so text runs upward.
		g2.translate(0, super.getHeight());
		g2.rotate(-Math.PI / 2);
		d_painting = true;
		try {
			super.paintComponent(g2);
		} finally {
			d_painting = false;
			g2.dispose();
		}
	}
}
