package melvotra.gui.tool;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**
 * The tools of a view and which one is current. The view component's mouse and key events go
 * to the current tool.
 * <p>
 * The tools form a stack. A tool added as non-modal (a navigation tool) becomes the root tool
 * when made current; a modal tool runs on top of the root tool and ending it returns to the
 * root tool; a temporary tool runs on top of the current tool and ending it returns to that
 * tool.
 */
public class ToolManager {
	/** Told when the current tool changes: after the old tool is deactivated, before the new one is activated. */
	@FunctionalInterface
	public interface ToolChangeListener {
		void toolWillChanged(Tool oldTool, Tool newTool);
	}

	/** What a tool was registered with. */
	public static class ToolProps {
		/** The caller's data for the tool. */
		public final Object meta;
		public final ToolToggleButton toolbarBtn;
		public final ToolAction action;
		final boolean modal;

		ToolProps(Object meta, ToolAction action, boolean modal) {
			this.meta = meta;
			this.action = action;
			this.toolbarBtn = new ToolToggleButton(action);
			this.modal = modal;
		}
	}

	/** Makes its tool the current tool; selected while it is. */
	public class ToolAction extends AbstractAction {
		private static final long serialVersionUID = 1L;
		private final Tool d_tool;

		ToolAction(Tool tool, String name, String tooltip, Icon icon) {
			super(name, icon);
			d_tool = tool;
			putValue(SHORT_DESCRIPTION, tooltip);
			putValue(SELECTED_KEY, false);
		}

		public Tool getTool() {
			return d_tool;
		}

		public String getName() {
			return (String)getValue(NAME);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			setCurrentTool(d_tool);
			putValue(SELECTED_KEY, getCurrentTool() == d_tool);
		}
	}

	private final Map<Tool, ToolProps> d_tools = new LinkedHashMap<>();
	/** Bottom: the root tool; top: the current tool. */
	private final List<Tool> d_stack = new ArrayList<>();
	private final List<ToolChangeListener> d_listeners = new ArrayList<>();
	private final Devices d_devices = new Devices();

	/** @param comp the view component whose input goes to the current tool */
	public ToolManager(Component comp) {
		comp.addMouseListener(d_devices);
		comp.addMouseMotionListener(d_devices);
		comp.addMouseWheelListener(d_devices);
		comp.addKeyListener(d_devices);
	}

	/** Adds a non-modal tool. */
	public void addTool(Tool tool, String name, String tooltip, Icon icon) {
		addTool(tool, name, tooltip, icon, false, null, null);
	}

	public void addTool(Tool tool, String name, String tooltip, Icon icon, boolean modal, Object meta) {
		addTool(tool, name, tooltip, icon, modal, meta, null);
	}

	/**
	 * @param modal whether the tool runs on top of the root tool, see the class comment
	 * @param meta the caller's data, returned in {@link ToolProps#meta}
	 * @param accelerator key stroke that makes the tool current while the view's window is focused; may be null
	 */
	public void addTool(Tool tool, String name, String tooltip, Icon icon, boolean modal, Object meta, KeyStroke accelerator) {
		ToolProps props = new ToolProps(meta, new ToolAction(tool, name, tooltip, icon), modal);
		d_tools.put(tool, props);
		if (accelerator != null)
			props.toolbarBtn.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(accelerator, tool);
	}

	public Iterable<Tool> getTools() {
		return Collections.unmodifiableSet(d_tools.keySet());
	}

	/** What the tool was added with; null for a tool not added. */
	public ToolProps getProps(Tool tool) {
		return d_tools.get(tool);
	}

	public ToolAction getToolAction(Tool tool) {
		return d_tools.get(tool).action;
	}

	public ToolToggleButton getToolbarButton(Tool tool) {
		return d_tools.get(tool).toolbarBtn;
	}

	public IDeviceManager getDevices() {
		return d_devices;
	}

	public void addToolChangeListener(ToolChangeListener listener) {
		d_listeners.add(listener);
	}

	public Tool getCurrentTool() {
		return d_stack.isEmpty() ? null : d_stack.get(d_stack.size() - 1);
	}

	public Tool getRootTool() {
		return d_stack.isEmpty() ? null : d_stack.get(0);
	}

	public void setCurrentTool(Tool tool) {
		setCurrentTool(tool, false);
	}

	/** @param temporary whether the tool runs on top of the current tool until it ends */
	public void setCurrentTool(Tool tool, boolean temporary) {
		Tool old = getCurrentTool();
		if (tool == old)
			return;
		if (old != null)
			old.deactivate();
		if (!temporary) {
			ToolProps props = d_tools.get(tool);
			Tool root = getRootTool();
			d_stack.clear();
			if (props != null && props.modal && root != null && root != tool)
				d_stack.add(root);
		}
		d_stack.add(tool);
		changed(old, tool);
	}

	/**
	 * Ends a modal or temporary tool: it and the tools above it leave the stack and the tool
	 * below becomes current. The root tool does not end.
	 * @return true if the current tool changed
	 */
	public boolean endTool(Tool tool, boolean cancelled) {
		int ix = d_stack.indexOf(tool);
		if (ix < 1)
			return false;
		Tool old = getCurrentTool();
		d_stack.subList(ix, d_stack.size()).clear(); // off the stack first: an end asked for while it deactivates is done
		old.deactivate();
		changed(old, getCurrentTool());
		return true;
	}

	/** Cancels what the current tool is doing and ends it unless it is the root tool. */
	public void cancelCurrentTool() {
		Tool tool = getCurrentTool();
		if (tool != null) {
			tool.cancel();
			endTool(tool, true);
		}
	}

	private void changed(Tool oldTool, Tool newTool) {
		for (ToolChangeListener l : new ArrayList<>(d_listeners))
			l.toolWillChanged(oldTool, newTool);
		for (ToolProps props : d_tools.values())
			props.action.putValue(Action.SELECTED_KEY, props.action.getTool() == newTool);
		if (newTool != null)
			newTool.activate();
	}

	/** Routes the component's input to the current tool. */
	private class Devices implements IDeviceManager, MouseListener, MouseMotionListener, MouseWheelListener, KeyListener {
		@Override public void mouseClicked(MouseEvent e) { Tool t = getCurrentTool(); if (t != null) t.mouseClicked(e); }
		@Override public void mousePressed(MouseEvent e) { Tool t = getCurrentTool(); if (t != null) t.mousePressed(e); }
		@Override public void mouseReleased(MouseEvent e) { Tool t = getCurrentTool(); if (t != null) t.mouseReleased(e); }
		@Override public void mouseEntered(MouseEvent e) { Tool t = getCurrentTool(); if (t != null) t.mouseEntered(e); }
		@Override public void mouseExited(MouseEvent e) { Tool t = getCurrentTool(); if (t != null) t.mouseExited(e); }
		@Override public void mouseDragged(MouseEvent e) { Tool t = getCurrentTool(); if (t != null) t.mouseDragged(e); }
		@Override public void mouseMoved(MouseEvent e) { Tool t = getCurrentTool(); if (t != null) t.mouseMoved(e); }
		@Override public void mouseWheelMoved(MouseWheelEvent e) { Tool t = getCurrentTool(); if (t != null) t.mouseWheelMoved(e); }
		@Override public void keyTyped(KeyEvent e) { Tool t = getCurrentTool(); if (t != null) t.keyTyped(e); }
		@Override public void keyPressed(KeyEvent e) { Tool t = getCurrentTool(); if (t != null) t.keyPressed(e); }
		@Override public void keyReleased(KeyEvent e) { Tool t = getCurrentTool(); if (t != null) t.keyReleased(e); }
	}
}
