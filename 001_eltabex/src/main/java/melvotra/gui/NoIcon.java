/*
 * Icon of a fixed size that paints, in one color, a rectangle outline with one diagonal at the
 * requested position.
 */
package melvotra.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/** Stands in where there is no image: an outlined box crossed by a diagonal. */
public class NoIcon implements Icon {
	private final Color d_color;
	private final int d_width;
	private final int d_height;

	public NoIcon(Color color, int width, int height) {
		d_color = color;
		d_width = width;
		d_height = height;
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		g.setColor(d_color);
		// drawRect covers width + 1 pixels, so the minus one keeps the outline within the reported
		// size; width 16 spans x to x + 15.
		g.drawRect(x, y, d_width - 1, d_height - 1);
		// The diagonal runs from the bottom-left to the top-right corner.
		g.drawLine(x, y + d_height - 1, x + d_width - 1, y);
	}

	@Override
	public int getIconWidth() {
		return d_width;
	}

	@Override
	public int getIconHeight() {
		return d_height;
	}
}
