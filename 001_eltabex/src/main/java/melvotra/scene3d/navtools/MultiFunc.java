package melvotra.scene3d.navtools;

import java.awt.event.MouseEvent;

/**
 * The general tool: the left button drags handles when over one and selects otherwise, the right and middle
 * buttons run the given navigation functions, the wheel zooms.
 */
public class MultiFunc extends CompositeFunc<CursorTool>
{
	private final ManipFunc d_manip;
	private final SelectionFunc d_sel;

	public MultiFunc(ManipFunc manip, SelectionFunc sel, IToolFunction<? super CursorTool> rightDrag,
			IToolFunction<? super CursorTool> middleDrag)
	{
		d_manip = manip;
		d_sel = sel;
		int events = EVT_DRAG | EVT_MOVE | EVT_KEYS;
		setToolEvents(manip, BUTTON1, 0, events);
		setToolEvents(sel, BUTTON1, 0, events);
		setToolEvents(rightDrag, BUTTON3, 0, EVT_DRAG);
		if (middleDrag != rightDrag)
			setToolEvents(middleDrag, BUTTON2, 0, EVT_DRAG);
		else
			setToolEvents(rightDrag, BUTTON2 | BUTTON3, 0, EVT_DRAG);
		setToolEvents(new ZoomFunc(), 0, 0, EVT_WHEEL);
	}

	/** The handle function takes the left button only over a handle. */
	@Override
	protected boolean accepts(Entry<CursorTool> entry, CursorTool tool, MouseEvent e)
	{
		return entry.func != d_manip || d_manip.isOverHandle(tool);
	}

	@Override
	public String getStatusMessage(CursorTool tool)
	{
		String msg = d_manip.getStatusMessage(tool);
		return msg.isEmpty() ? d_sel.getStatusMessage(tool) : msg;
	}
}
