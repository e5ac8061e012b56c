/*
 * Selects on a left-button release: a press sets a flag that also turns on the drag guides, and a
 * release, a cancel or another button's press clears it. If the drag between the tool's first and
 * second screen points passes the tolerance in x and y, both corners go to the selection logic's
 * multiple selection; otherwise the release point goes to its single selection.
 */
package melvotra.scene3d.navtools;

import java.awt.event.MouseEvent;

import melvotra.scene3d.picking.GeomPicker;

/** A click selects what is under the cursor, a drag what is in the rectangle, by the selection logic. */
public class SelectionFunc extends AToolFunction<CursorTool>
{
	private final GeomPicker d_picker;
	private final ISelectionLogic d_logic;
	private boolean d_pressed;

	public SelectionFunc(GeomPicker picker, ISelectionLogic logic)
	{
		d_picker = picker;
		d_logic = logic;
	}

	@Override
	public boolean showDragGuides(CursorTool tool)
	{
		return d_pressed;
	}

	@Override
	public void mousePressed(CursorTool tool, MouseEvent e)
	{
		// A press of any other button clears the flag, so a later left release without its own
		// press selects nothing.
		d_pressed = e.getButton() == MouseEvent.BUTTON1;
	}

	@Override
	public void mouseReleased(CursorTool tool, MouseEvent e)
	{
		if (!d_pressed || e.getButton() != MouseEvent.BUTTON1)
			return;
		// Cleared before selecting, so a second release with no new press is ignored.
		d_pressed = false;
		if (tool.aboveTolerance(CursorTool.TOLMODE_X_AND_Y))
			d_logic.selectMultiple(tool, e, tool.getP0().referenceSnapSc, tool.getP1().referenceSnapSc, d_picker);
		else
			d_logic.selectSingle(tool, e, tool.getP1().referenceSnapSc, d_picker);
	}

	@Override
	public boolean cancel(CursorTool tool)
	{
		d_pressed = false;
		return false;
	}

	@Override
	public String getStatusMessage(CursorTool tool)
	{
		return melvotra.Intl.intl("Click to select, drag to select in a rectangle");
	}
}
