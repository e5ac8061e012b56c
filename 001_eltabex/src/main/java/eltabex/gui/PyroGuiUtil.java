package eltabex.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.util.function.Consumer;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.appearance.Material;
import eltabex.treeview.TVEntryPoint;
import eltabex.treeview.TVEntryPoints;
import eltabex.util.Util;

import melvotra.gui.guiUtil;

/**
 * GUI helpers of EltaBex: its icons, the decoration of list and combo cells showing model objects, and
 * sizing of panels whose content changes.
 */
public final class PyroGuiUtil
{
	/** The resource folder of EltaBex's icons. */
	private static final String ICON_FOLDER = "eltabex/icons/";

	/** Shown for an icon whose art is missing. */
	private static final ImageIcon s_blank = new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));

	private PyroGuiUtil()
	{
	}

	/** The EltaBex icon of the given file name (in the icon folder); a blank icon if there is no such art. */
	public static ImageIcon loadEltaBexIcon(String name)
	{
		return loadEltaBexIcon(name, -1);
	}

	/** The EltaBex icon scaled to the given height (-1: as drawn); a blank icon if there is no such art. */
	public static ImageIcon loadEltaBexIcon(String name, int height)
	{
		return load(ICON_FOLDER + name, height);
	}

	/** An icon of the shared library's art; a blank icon if there is no such art. */
	public static ImageIcon loadTeciIcon(String name)
	{
		return load("melvotra/gui/graphics/" + name, -1);
	}

	private static ImageIcon load(String path, int height)
	{
		if (PyroGuiUtil.class.getResource("/" + path) == null)
		{
			return s_blank;
		}
		ImageIcon icon = guiUtil.loadIcon(path, height);
		return icon != null ? icon : s_blank;
	}

	/**
	 * The icons (one per filter) of an appearance; if its texture is still loading, icons of its color now and
	 * the texture's icons later through <tt>whenDone</tt>.
	 */
	public static Icon[] getIconsAsync(Consumer<Icon[]> whenDone, Material mat, int width, int height, int colorOptions,
			guiUtil.ImageFilter... filters)
	{
		return guiUtil.getIconsAsync(whenDone, mat, width, height, colorOptions, filters);
	}

	/**
	 * Shows a model object in a list or combo cell as the tree does: its name, font, icon and whether it is
	 * enabled.
	 *
	 * @param redecorate told when icons that were still loading are ready (normal and disabled icon).
	 */
	public static void decorateCellRenderer(PyroMod md, Consumer<Icon[]> redecorate, Object value, JLabel c,
			boolean isSelected, boolean cellHasFocus)
	{
		if (!(value instanceof IPyroObject obj))
		{
			return;
		}
		@SuppressWarnings("unchecked")
		TVEntryPoint<Object> ep = (TVEntryPoint<Object>) TVEntryPoints.ep((Object) obj);
		c.setText(Util.getName(obj));
		if (ep == null)
		{
			return;
		}
		c.setFont(ep.getBaseFont(md, obj));
		Icon[] icons = ep.getIcons(md, obj, redecorate);
		if (icons != null && icons.length > 0)
		{
			boolean enabled = ep.isEnabled(md, obj);
			Icon icon = enabled || icons.length < 2 ? icons[0] : icons[1];
			c.setIcon(icon);
			c.setDisabledIcon(icons.length > 1 ? icons[1] : icons[0]);
		}
	}

	/** The size a tabbed pane needs to show the largest of its tabs. */
	public static Dimension determineMinimumTabbedPaneSize(Component... tabs)
	{
		int width = 0;
		int height = 0;
		for (Component tab : tabs)
		{
			Dimension pref = tab.getPreferredSize();
			width = Math.max(width, pref.width);
			height = Math.max(height, pref.height);
		}
		// room for the tab row and the pane's border
		return new Dimension(width + 10, height + 40);
	}

	/** Resizes the window showing the component to fit its content (after parts were shown or hidden). */
	public static void pack(Component c)
	{
		c.revalidate();
		Window window = SwingUtilities.getWindowAncestor(c);
		if (window != null && window.isShowing())
		{
			window.pack();
		}
	}
}
