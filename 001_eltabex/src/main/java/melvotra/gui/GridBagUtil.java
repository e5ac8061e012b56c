package melvotra.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Box;

/** Adds components to a container laid out by a {@link GridBagLayout} in one call. */
public class GridBagUtil {
	private GridBagUtil() {
	}

	/**
	 * Add <tt>c</tt> at column <tt>x</tt>, row <tt>y</tt>, spanning <tt>w</tt>
	 * columns and <tt>h</tt> rows, with the given insets (top, left, bottom,
	 * right), fill ({@link GridBagConstraints} NONE, BOTH, HORIZONTAL,
	 * VERTICAL) and weights, anchored at the left.
	 */
	public static void add(Container cont, Component c, int x, int y, int w, int h,
		int top, int left, int bottom, int right, int fill, double weightx, double weighty)
	{
		add(cont, c, x, y, w, h, top, left, bottom, right, fill, weightx, weighty, GridBagConstraints.WEST);
	}

	/** As {@link #add(Container, Component, int, int, int, int, int, int, int, int, int, double, double)} with an anchor. */
	public static void add(Container cont, Component c, int x, int y, int w, int h,
		int top, int left, int bottom, int right, int fill, double weightx, double weighty, int anchor)
	{
		cont.add(c, new GridBagConstraints(x, y, w, h, weightx, weighty, anchor, fill,
			new Insets(top, left, bottom, right), 0, 0));
	}

	/**
	 * Add a glue below every row that takes the vertical space left over (it
	 * replaces a glue added before by this method).
	 */
	public static void addGlue(Container cont) {
		final Component glue = glue(cont, Box.createVerticalGlue(), VGLUE);
		add(cont, glue, 0, extent(cont, false), 1, 1, 0, 0, 0, 0, GridBagConstraints.BOTH, 0.0, 1.0);
	}

	/**
	 * Add a glue right of every column that takes the horizontal space left
	 * over (it replaces a glue added before by this method).
	 */
	public static void addHorizontalGlue(Container cont) {
		final Component glue = glue(cont, Box.createHorizontalGlue(), HGLUE);
		add(cont, glue, extent(cont, true), 0, 1, 1, 0, 0, 0, 0, GridBagConstraints.BOTH, 1.0, 0.0);
	}

	private static final String VGLUE = "GridBagUtil.vglue";
	private static final String HGLUE = "GridBagUtil.hglue";

	private static Component glue(Container cont, Component glue, String name) {
		for(Component c: cont.getComponents()) {
			if(name.equals(c.getName()))
				cont.remove(c);
		}
		glue.setName(name);
		return glue;
	}

	/** The first column (or row) after every component of the container. */
	private static int extent(Container cont, boolean columns) {
		final GridBagLayout layout = (GridBagLayout)cont.getLayout();
		int n = 0;
		for(Component c: cont.getComponents()) {
			final GridBagConstraints gc = layout.getConstraints(c);
			final int start = (columns ? gc.gridx : gc.gridy);
			final int span = (columns ? gc.gridwidth : gc.gridheight);
			n = Math.max(n, start + Math.max(1, span));
		}
		return n;
	}
}
