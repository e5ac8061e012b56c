package eltabex.mv.tools;

import java.awt.Color;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.ButtonGroup;
import javax.swing.JColorChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Hierarchy;
import eltabex.domain.boundcond.surf.Surface;

/** Sections of the popup menus of the drawing tools. */
public final class ToolUtil
{
	private ToolUtil()
	{
	}

	/** Adds a menu choosing the surface of the objects drawn among the surfaces of the model the filter accepts. */
	public static void addSurfSubmenu(PyroMod mediator, DrawProps props, Predicate<Surface> surfFilter, JPopupMenu menu)
	{
		JMenu surfMenu = new JMenu(Intl.intl("Surface"));
		ButtonGroup group = new ButtonGroup();
		Surface current = props.get(DrawProps.SURFACE);
		List<Surface> surfs = Hierarchy.flatten(List.of(mediator.getSurfaceMgr()), Surface.class, surfFilter);
		for (Surface surf : surfs)
		{
			JRadioButtonMenuItem item = new JRadioButtonMenuItem(surf.getName(), surf == current);
			item.addActionListener(e -> {
				props.set(DrawProps.SURFACE, surf);
				props.set(DrawProps.SPECIFY_SURFACE, true);
			});
			group.add(item);
			surfMenu.add(item);
		}
		surfMenu.setEnabled(!surfs.isEmpty());
		menu.add(surfMenu);
	}

	/** Adds a menu choosing the color of the objects drawn: that of their surface, or one picked. */
	public static void addColorSubmenu(PyroMod mediator, DrawProps props, JPopupMenu menu)
	{
		JMenu colorMenu = new JMenu(Intl.intl("Color"));
		ButtonGroup group = new ButtonGroup();
		Color current = props.get(DrawProps.COLOR);
		JRadioButtonMenuItem fromSurf = new JRadioButtonMenuItem(Intl.intl("From Surface"), current == null);
		fromSurf.addActionListener(e -> props.set(DrawProps.COLOR, null));
		group.add(fromSurf);
		colorMenu.add(fromSurf);
		JMenuItem choose = new JRadioButtonMenuItem(Intl.intl("Specify") + "...", current != null);
		choose.addActionListener(e -> {
			Color c = JColorChooser.showDialog(menu.getInvoker(), Intl.intl("Color"), current != null ? current : Color.GRAY);
			if (c != null)
			{
				props.set(DrawProps.COLOR, c);
				props.set(DrawProps.SPECIFY_COLOR, true);
			}
		});
		group.add(choose);
		colorMenu.add(choose);
		menu.add(colorMenu);
	}
}
