/*
 * Draws line graphs of its series. Each repaint recomputes the axis range from the open series
 * (when auto-ranging is on), picks round tick steps and sizes the margins from the labels and
 * titles. It then plots lines, markers and a legend, with the plot clipped to the plot box. Series
 * are held by reference, so their data is read at paint time, and every setter calls repaint.
 */
package melvotra.gui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.UIManager;

/**
 * Line graph of {@link LWSeries}: axes with ticks, a title, axis titles and a
 * legend. With auto-ranging an axis spans the ranges of all open series.
 */
public class Graph extends JComponent {
	private static final long serialVersionUID = 1L;

	private static final int MARGIN = 8;
	private static final int TICK = 4;

	private final List<LWSeries> d_series = new ArrayList<>();
	private String d_title = "";
	private String d_xTitle = "";
	private String d_yTitle = "";
	private boolean d_legendVisible = true;
	private boolean d_autoRangeX = true;
	private boolean d_autoRangeY = true;
	/**
	 * Current axis range; it is kept when auto-ranging is off or no series is open.
	 */
	private double d_minX = 0, d_maxX = 1, d_minY = 0, d_maxY = 1;

	public Graph() {
		setPreferredSize(new Dimension(300, 200));
		setOpaque(true);
	}

	public void addSeries(LWSeries s) {
		d_series.add(s);
		repaint();
	}

	public void removeSeries(LWSeries s) {
		d_series.remove(s);
		repaint();
	}

	/** Remove every series. */
	public void reset() {
		d_series.clear();
		repaint();
	}

	public void setTitle(String title) {
		d_title = (title == null ? "" : title);
		repaint();
	}

	public void setXTitle(String title) {
		d_xTitle = (title == null ? "" : title);
		repaint();
	}

	public void setYTitle(String title) {
		d_yTitle = (title == null ? "" : title);
		repaint();
	}

	public void setLegendVisible(boolean visible) {
		d_legendVisible = visible;
		repaint();
	}

	public void setAutoRangeX(boolean auto) {
		d_autoRangeX = auto;
		repaint();
	}

	public void setAutoRangeY(boolean auto) {
		d_autoRangeY = auto;
		repaint();
	}

	/** The data range drawn: x from the left to the right edge, y from the bottom to the top. */
	public Rectangle2D.Double getDrawBounds() {
		updateRange();
		return new Rectangle2D.Double(d_minX, d_minY, d_maxX - d_minX, d_maxY - d_minY);
	}

	/**
	 * With no open series the minimums stay at +infinity, so the range is left as it was. A single
	 * x or y value widens to a span of 1, so the scale never divides by zero.
	 */
	private void updateRange() {
		double minX = Double.POSITIVE_INFINITY, maxX = Double.NEGATIVE_INFINITY;
		double minY = Double.POSITIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;
		for(LWSeries s: d_series) {
			if(!s.isOpen())
				continue;
			minX = Math.min(minX, s.getMinX());
			maxX = Math.max(maxX, s.getMaxX());
			minY = Math.min(minY, s.getMinY());
			maxY = Math.max(maxY, s.getMaxY());
		}
		if(d_autoRangeX && minX <= maxX) {
			d_minX = minX;
			d_maxX = (maxX > minX ? maxX : minX + 1);
		}
		if(d_autoRangeY && minY <= maxY) {
			d_minY = minY;
			d_maxY = (maxY > minY ? maxY : minY + 1);
		}
	}

	/** Tick spacing: 1, 2 or 5 times a power of ten, about <tt>n</tt> ticks over the range. */
	static double tickStep(double range, int n) {
		final double raw = range / Math.max(1, n);
		final double mag = Math.pow(10, Math.floor(Math.log10(raw)));
		final double f = raw / mag;
		return (f < 1.5 ? 1 : f < 3.5 ? 2 : f < 7.5 ? 5 : 10) * mag;
	}

	private static String label(double v, double step) {
		// Values within a billionth of a step of zero print as 0 rather than as tiny residues left
		// by repeated addition.
		if(Math.abs(v) < step * 1e-9)
			v = 0;
		// The number of decimals follows the step: 0.2 gives 1 and 5 gives 0.
		final int decimals = Math.max(0, (int)-Math.floor(Math.log10(step)));
		return String.format("%." + decimals + "f", v);
	}

	@Override
	protected void paintComponent(Graphics g0) {
		// Drawing happens on a copy, so the antialiasing hint and transforms don't leak into the
		// caller's graphics.
		final Graphics2D g = (Graphics2D)g0.create();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		final Color bg = UIManager.getColor("Panel.background");
		final Color fg = UIManager.getColor("Label.foreground");
		g.setColor(bg != null ? bg : Color.WHITE);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(fg != null ? fg : Color.BLACK);
		updateRange();

		final FontMetrics fm = g.getFontMetrics();
		final int lh = fm.getHeight();
		final double stepX = tickStep(d_maxX - d_minX, 5);
		final double stepY = tickStep(d_maxY - d_minY, 5);
		int labelW = 0;
		// The small tolerance keeps the last tick when accumulated rounding puts it just past the
		// maximum.
		for(double v = Math.ceil(d_minY / stepY) * stepY; v <= d_maxY + stepY * 1e-9; v += stepY)
			labelW = Math.max(labelW, fm.stringWidth(label(v, stepY)));
		// The left margin fits the rotated y title (one line height), the widest y label and the
		// tick.
		final int left = MARGIN + (d_yTitle.isEmpty() ? 0 : lh) + labelW + TICK + 2;
		final int top = MARGIN + (d_title.isEmpty() ? 0 : lh);
		// Half the last x label's width is reserved, so a label centered on the right edge stays
		// inside.
		final int right = getWidth() - MARGIN - fm.stringWidth(label(d_maxX, stepX)) / 2;
		final int bottom = getHeight() - MARGIN - lh - TICK - (d_xTitle.isEmpty() ? 0 : lh);
		// When the component is too small for a plot box, only the background is painted.
		if(right <= left || bottom <= top) {
			g.dispose();
			return;
		}
		// Pixels per data unit along each axis.
		final double sx = (right - left) / (d_maxX - d_minX);
		final double sy = (bottom - top) / (d_maxY - d_minY);

		// title and axis titles
		g.drawString(d_title, (getWidth() - fm.stringWidth(d_title)) / 2, MARGIN + fm.getAscent());
		g.drawString(d_xTitle, left + (right - left - fm.stringWidth(d_xTitle)) / 2, getHeight() - MARGIN - fm.getDescent());
		if(!d_yTitle.isEmpty()) {
			final AffineTransform t = g.getTransform();
			// After the quarter turn the text runs upward, so the origin sits at its lower end,
			// moved down by half its width to center it.
			g.translate(MARGIN + fm.getAscent(), top + (bottom - top + fm.stringWidth(d_yTitle)) / 2);
			g.rotate(-Math.PI / 2);
			g.drawString(d_yTitle, 0, 0);
			g.setTransform(t);
		}

		// axes and ticks
		g.drawRect(left, top, right - left, bottom - top);
		for(double v = Math.ceil(d_minX / stepX) * stepX; v <= d_maxX + stepX * 1e-9; v += stepX) {
			final int px = (int)Math.round(left + (v - d_minX) * sx);
			g.drawLine(px, bottom, px, bottom + TICK);
			final String s = label(v, stepX);
			g.drawString(s, px - fm.stringWidth(s) / 2, bottom + TICK + fm.getAscent());
		}
		for(double v = Math.ceil(d_minY / stepY) * stepY; v <= d_maxY + stepY * 1e-9; v += stepY) {
			// Screen y grows downward, so values are measured up from the bottom edge.
			final int py = (int)Math.round(bottom - (v - d_minY) * sy);
			g.drawLine(left - TICK, py, left, py);
			final String s = label(v, stepY);
			g.drawString(s, left - TICK - 2 - fm.stringWidth(s), py + fm.getAscent() / 2);
		}

		// series
		final Graphics2D plot = (Graphics2D)g.create();
		// The clip is one pixel wider and taller, so points on the right and bottom edges of the
		// box aren't cut off.
		plot.clipRect(left, top, right - left + 1, bottom - top + 1);
		final List<LWSeries> shown = new ArrayList<>();
		for(LWSeries s: d_series) {
			if(!s.isOpen())
				continue;
			shown.add(s);
			plot.setColor(s.getColor());
			final Path2D.Double line = new Path2D.Double();
			boolean first = true;
			// Each point is an {x, y} pair. Markers are centered on it and are drawn even when no
			// line is.
			for(double[] p: s.points()) {
				final double px = left + (p[0] - d_minX) * sx;
				final double py = bottom - (p[1] - d_minY) * sy;
				if(first)
					line.moveTo(px, py);
				else
					line.lineTo(px, py);
				first = false;
				final int m = s.getMarkerSize();
				if(s.getMarker() == LWSeries.MARKER_CIRCLE)
					plot.fillOval((int)px - m / 2, (int)py - m / 2, m, m);
				else if(s.getMarker() == LWSeries.MARKER_SQUARE)
					plot.fillRect((int)px - m / 2, (int)py - m / 2, m, m);
			}
			// A line width of 0 or less shows markers only.
			if(s.getLineWidth() > 0) {
				plot.setStroke(new BasicStroke(s.getLineWidth()));
				plot.draw(line);
			}
		}
		plot.dispose();

		// legend
		if(d_legendVisible && !shown.isEmpty()) {
			int w = 0;
			for(LWSeries s: shown)
				w = Math.max(w, fm.stringWidth(s.getName() == null ? "" : s.getName()));
			// The legend sits in the top right of the plot, leaving room for a 16-pixel swatch and
			// a gap before the longest name.
			final int lx = right - w - 30, ly = top + 4;
			for(int i = 0; i < shown.size(); ++i) {
				final LWSeries s = shown.get(i);
				final int y = ly + i * lh + lh / 2;
				g.setColor(s.getColor());
				g.fillRect(lx, y - 1, 16, 3);
				g.setColor(fg != null ? fg : Color.BLACK);
				g.drawString(s.getName() == null ? "" : s.getName(), lx + 22, y + fm.getAscent() / 2 - 1);
			}
		}
		g.dispose();
	}
}
