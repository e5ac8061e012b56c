/*
 * Stand-in for the maker's native OpenGL renderer (melvotra.scene3d.nativebuffered), which is not rebuilt:
 * the scene is painted plainly with Java2D, the camera math is real.
 */
package melvotra.scene3d.nativebuffered;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

/** The style labels are drawn with. */
public class TextRenderer
{
	/** {@link #setMode} values */
	public static final int MODE_CENTERED = 0, MODE_LEFT = 1;
	/** {@link #setRenderType} values */
	public static final int TYPE_PLAIN = 0, TYPE_BOXED = 1;
	private static final int LEADER_LENGTH = 12;

	private volatile Color d_fontColor = Color.WHITE;
	private volatile float d_fontSize = 12;
	private volatile boolean d_leader;
	private volatile int d_mode = MODE_CENTERED;
	private volatile int d_type = TYPE_PLAIN;
	private volatile int[] d_padding = {0, 0, 0, 0};

	public void setFontColor(Color c)
	{
		d_fontColor = c;
	}

	public void setFontSize(float size)
	{
		d_fontSize = size;
	}

	/** @param enabled draw the label above its point, joined to it by a line */
	public void setLeaderEnabled(boolean enabled)
	{
		d_leader = enabled;
	}

	public void setMode(int mode)
	{
		d_mode = mode;
	}

	public void setRenderType(int type)
	{
		d_type = type;
	}

	/** @param padding top, left, bottom, right, pixels */
	public void setPadding(int[] padding)
	{
		d_padding = padding.clone();
	}

	/** Draws the text for the screen point (x, y). */
	void draw(Graphics2D g, String text, double x, double y)
	{
		g.setFont(g.getFont().deriveFont(d_fontSize));
		FontMetrics fm = g.getFontMetrics();
		if (d_leader)
		{
			g.setColor(d_fontColor);
			g.setStroke(new BasicStroke(1));
			g.draw(new Line2D.Double(x, y, x, y - LEADER_LENGTH));
			y -= LEADER_LENGTH + fm.getHeight() * 0.5 + d_padding[2];
		}
		int[] pad = d_padding;
		double w = fm.stringWidth(text), h = fm.getAscent() + fm.getDescent();
		double left = d_mode == MODE_LEFT ? x + pad[1] : x - w * 0.5, top = y - h * 0.5;
		if (d_type == TYPE_BOXED)
		{
			g.setColor(new Color(0, 0, 0, 160));
			g.fill(new Rectangle2D.Double(left - pad[1], top - pad[0], w + pad[1] + pad[3], h + pad[0] + pad[2]));
		}
		g.setColor(d_fontColor);
		g.drawString(text, (float)left, (float)(top + fm.getAscent()));
	}
}
