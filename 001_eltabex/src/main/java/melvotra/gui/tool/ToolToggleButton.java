package melvotra.gui.tool;

import javax.swing.JToggleButton;

/**
 * Toolbar button of a tool: selected while the tool is current; pressing it makes the tool
 * current. Its action map binds the tool object to the tool's action, so key strokes can be
 * bound to the tool in its input map.
 */
public class ToolToggleButton extends JToggleButton {
	private static final long serialVersionUID = 1L;

	ToolToggleButton(ToolManager.ToolAction action) {
		super(action);
		setFocusable(false);
		if (getIcon() != null)
			setHideActionText(true);
		getActionMap().put(action.getTool(), action);
	}
}
