package melvotra.scene3d.navtools;

import java.awt.Cursor;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.Optional;
import java.util.function.Predicate;

import melvotra.animate.IAnimSession;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.util.Pair;

/** What a cursor tool does with its input: navigation, selection, drawing ... */
public interface IToolFunction<ToolT extends CursorTool>
{
	void activate(ToolT tool);

	void deactivate(ToolT tool);

	/** @return true if anything changed */
	boolean cancel(ToolT tool);

	/** @return true while the function needs animation frames */
	boolean animate(ToolT tool, IAnimSession session);

	boolean enableZoomAboutPoint(ToolT tool);

	/** @return this function or one it holds of the given type */
	<FuncT> Optional<FuncT> findFunc(ToolT tool, Class<FuncT> type);

	<FuncT> Optional<FuncT> findFunc(ToolT tool, Class<FuncT> type, Predicate<? super FuncT> test);

	/** @return the cursor to show, null for the default */
	Cursor getCursor(ToolT tool);

	/** @return the constraint points fall back to when nothing else takes them, null for the tool's default */
	ISnapConstraint getDefaultConstraint(ToolT tool);

	/** @return the constraint tool points are kept on, null for none */
	ISnapConstraint getSnapConstraint(ToolT tool);

	Pair<SnapMode, IIsectFilter> getSnapInfo(ToolT tool);

	String getStatusMessage(ToolT tool);

	/** @return true if the Alt key may open the menus while the function works */
	boolean isAltMenuAccessEnabled();

	/** @return true if the tool's guides show */
	boolean isDrawable(ToolT tool);

	/** @return true if the drag rectangle shows while dragging */
	boolean showDragGuides(ToolT tool);

	void keyPressed(ToolT tool, KeyEvent e);

	void keyReleased(ToolT tool, KeyEvent e);

	void mouseDragged(ToolT tool, MouseEvent e);

	void mouseEntered(ToolT tool, MouseEvent e);

	void mouseExited(ToolT tool, MouseEvent e);

	void mouseMoved(ToolT tool, MouseEvent e);

	void mousePressed(ToolT tool, MouseEvent e);

	void mouseReleased(ToolT tool, MouseEvent e);

	void mouseWheelMoved(ToolT tool, MouseWheelEvent e);
}
