/*
 * Gives every Tool method an empty body, so a subclass overrides only the events it handles;
 * ToolManager then sends the view's input to whichever tool is current.
 */
package melvotra.gui.tool;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

/** A tool that ignores every event; subclasses override what they handle. */
public abstract class ToolAdapter implements Tool {
	@Override public void activate() {}
	@Override public void deactivate() {}
	/**
	 * ToolManager.cancelCurrentTool ignores this result and ends the tool either way unless it is
	 * the root tool.
	 */
	@Override public boolean cancel() { return false; }
	@Override public void dispose() {}

	@Override public void mouseClicked(MouseEvent e) {}
	@Override public void mousePressed(MouseEvent e) {}
	@Override public void mouseReleased(MouseEvent e) {}
	@Override public void mouseEntered(MouseEvent e) {}
	@Override public void mouseExited(MouseEvent e) {}
	@Override public void mouseDragged(MouseEvent e) {}
	@Override public void mouseMoved(MouseEvent e) {}
	@Override public void mouseWheelMoved(MouseWheelEvent e) {}
	@Override public void keyTyped(KeyEvent e) {}
	@Override public void keyPressed(KeyEvent e) {}
	@Override public void keyReleased(KeyEvent e) {}
}
