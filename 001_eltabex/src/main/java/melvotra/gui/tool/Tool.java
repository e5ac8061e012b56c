package melvotra.gui.tool;

import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;

/**
 * An interaction mode of a view: while it is the {@link ToolManager}'s current tool it
 * receives the mouse and key events of the view's component.
 */
public interface Tool extends MouseListener, MouseMotionListener, MouseWheelListener, KeyListener {
	/** The tool became the current tool. */
	void activate();

	/** The tool stops being the current tool. */
	void deactivate();

	/**
	 * Abandon what the tool is doing.
	 * @return true if this changed something (e.g. the current tool)
	 */
	boolean cancel();

	/** Release what the tool holds; it is not used afterwards. */
	void dispose();
}
