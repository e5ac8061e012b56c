package eltabex.gui;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import eltabex.EltaBex;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.devices.IDevice;
import eltabex.domain.tasks.SelectTask;
import eltabex.gui.actions.Actions;

import melvotra.util.LinkedIdentityHashSet;

/**
 * What clicking and dragging a box in the 3D view does to the model's selection: the objects hit replace
 * the selection, or (with the add key) are toggled in it; with the parent key each object's group is taken
 * instead. The change is one undoable task. With the menu button the context menu of the selection shows.
 */
public class MouseSelectionLogic
{
	private final PyroMod d_mediator;
	/** The component the context menu shows over. */
	private final Component d_owner;

	public MouseSelectionLogic(PyroMod mediator, Component owner)
	{
		d_mediator = mediator;
		d_owner = owner;
	}

	/**
	 * A click: the first object hit (the front one) is selected; with Ctrl it is toggled in the selection,
	 * with Alt its group is taken. The menu button shows the context menu (the object hit is selected
	 * first unless it already is); a double click opens the object's editor.
	 */
	public void selectSingle(MouseEvent e, Collection<?> hitObjs)
	{
		Object hit = hitObjs.isEmpty() ? null : hitObjs.iterator().next();
		if (hit != null && e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2)
		{
			handleSelection(false, e.isAltDown(), List.of(hit));
			if (hit instanceof IDevice devc)
			{
				Actions.editDevice(devc);
			}
			return;
		}
		boolean showMeta = e.isPopupTrigger() || SwingUtilities.isRightMouseButton(e);
		if (!showMeta || hit == null || !d_mediator.getSelectionModel().isSelected(hit))
		{
			handleSelection(isAddToSel(e), e.isAltDown(), hit == null ? List.of() : List.of(hit));
		}
		if (showMeta)
		{
			showContextMenu(e.getLocationOnScreen());
		}
	}

	/** A box: every object in it is selected (toggled with Ctrl; their groups with Alt). */
	public void selectMultiple(MouseEvent e, Collection<?> hitObjs)
	{
		handleSelection(isAddToSel(e), e.isAltDown(), hitObjs);
	}

	private static boolean isAddToSel(MouseEvent e)
	{
		return (e.getModifiersEx() & MouseEvent.CTRL_DOWN_MASK) != 0;
	}

	private void handleSelection(boolean addToSel, boolean selectParent, Collection<?> hitObjs)
	{
		Set<Object> targets = new LinkedIdentityHashSet<>();
		for (Object obj : hitObjs)
		{
			Object target = obj;
			if (selectParent && obj instanceof IPyroObject pobj && pobj.getParent() != null
					&& !d_mediator.getMembers().contains(pobj.getParent()))
			{
				target = pobj.getParent();
			}
			targets.add(target);
		}
		List<Object> selection = new ArrayList<>();
		if (addToSel)
		{
			selection.addAll(d_mediator.getSelectionModel().getSelection());
			for (Object target : targets)
			{
				if (!selection.removeIf(o -> o == target))
				{
					selection.add(target);
				}
			}
		}
		else
		{
			selection.addAll(targets);
		}
		Set<?> current = d_mediator.getSelectionModel().getSelection();
		if (current.size() == selection.size() && selection.stream().allMatch(o -> current.stream().anyMatch(c -> c == o)))
		{
			return;
		}
		d_mediator.getTaskManager().exec(new SelectTask(d_mediator, selection), Intl.intl("Select Objects"), 0);
	}

	private void showContextMenu(Point ptScreen)
	{
		JPopupMenu menu = Actions.getContextMenu(d_mediator.getSelectionModel().getSelection());
		SwingUtilities.invokeLater(() -> {
			Point pt = new Point(ptScreen);
			SwingUtilities.convertPointFromScreen(pt, d_owner);
			menu.show(d_owner, pt.x, pt.y);
		});
	}
}
