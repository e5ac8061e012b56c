/*
 * Flattens a base icon and an optional decoration into one ARGB image the size of the base, with
 * the decoration aligned to the chosen corner.
 */
package melvotra.gui;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/** An icon with a smaller decoration painted over one of its corners. */
public class DecoratedIcon extends ImageIcon {
	private static final long serialVersionUID = 1L;

	public static final int TOP_LEFT = 0;
	public static final int TOP_RIGHT = 1;
	public static final int BOTTOM_LEFT = 2;
	public static final int BOTTOM_RIGHT = 3;

	/**
	 * @param corner {@link #TOP_LEFT}, {@link #TOP_RIGHT}, {@link #BOTTOM_LEFT} or {@link #BOTTOM_RIGHT}.
	 */
	public DecoratedIcon(Icon base, Icon decoration, int corner) {
		super(compose(base, decoration, corner));
	}

	private static BufferedImage compose(Icon base, Icon decoration, int corner) {
		// At least 1 pixel, since BufferedImage rejects a zero size.
		final int w = Math.max(1, base.getIconWidth());
		final int h = Math.max(1, base.getIconHeight());
		final BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		final Graphics2D g = img.createGraphics();
		base.paintIcon(null, g, 0, 0);
		if(decoration != null) {
			final boolean right = corner == TOP_RIGHT || corner == BOTTOM_RIGHT;
			final boolean bottom = corner == BOTTOM_LEFT || corner == BOTTOM_RIGHT;
			// Right and bottom corners subtract the decoration's size: a 16x16 base with an 8x8
			// decoration at BOTTOM_RIGHT draws it at (8, 8). Any other corner value acts like
			// TOP_LEFT.
			decoration.paintIcon(null, g, right ? w - decoration.getIconWidth() : 0,
				bottom ? h - decoration.getIconHeight() : 0);
		}
		g.dispose();
		return img;
	}
}
