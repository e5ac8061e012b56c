/*
 * Paints a solid rectangle of one color as a Swing icon. Any color that is not fully opaque is
 * painted over a white and light-gray checkerboard so its transparency shows, and the BORDER
 * option outlines the rectangle in dark gray.
 */
package melvotra.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/** Rectangle filled with a color; translucent colors are shown over a checker pattern. */
public class ColorIcon implements Icon {
	/** Option: outline the rectangle. */
	public static final int BORDER = 0x1;

	private final Color d_color;
	private final int d_width;
	private final int d_height;
	private final int d_options;

	public ColorIcon(Color color) {
		this(color, 16, 16, BORDER);
	}

	public ColorIcon(Color color, int width, int height, int options) {
		d_color = color;
		d_width = width;
		d_height = height;
		d_options = options;
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		if(d_color.getAlpha() < 255) {
			// Checker cells are a quarter of the shorter side, but at least 2 pixels: a 16x16 icon
			// gives 4, and a 10x6 icon gives 2.
			final int cell = Math.max(2, Math.min(d_width, d_height) / 4);
			for(int i = 0; i < d_width; i += cell) {
				for(int j = 0; j < d_height; j += cell) {
					g.setColor(((i + j) / cell) % 2 == 0 ? Color.WHITE : Color.LIGHT_GRAY);
					// Each cell is cut at the icon edge, so the last row and column don't overflow
					// when the size isn't a multiple of the cell.
					g.fillRect(x + i, y + j, Math.min(cell, d_width - i), Math.min(cell, d_height - j));
				}
			}
		}
		g.setColor(d_color);
		g.fillRect(x, y, d_width, d_height);
		if((d_options & BORDER) != 0) {
			g.setColor(Color.DARK_GRAY);
			// The outline is one pixel smaller than the icon, so it stays inside the painted area.
			g.drawRect(x, y, d_width - 1, d_height - 1);
		}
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
