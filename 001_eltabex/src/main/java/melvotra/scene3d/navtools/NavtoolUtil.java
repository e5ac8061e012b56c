package melvotra.scene3d.navtools;

import java.awt.event.InputEvent;

/** Ready-made combinations of tool functions. */
public class NavtoolUtil
{
	private NavtoolUtil()
	{
	}

	/**
	 * @return the drawing function with panning on the middle button and zooming on the wheel: the function gets
	 * the left and right buttons, moves and keys
	 */
	public static <ToolT extends CursorTool> CompositeFunc<ToolT> newPannableDrawTool(IToolFunction<ToolT> draw)
	{
		CompositeFunc<ToolT> func = new CompositeFunc<>();
		func.setToolEvents(draw, CompositeFunc.BUTTON1 | CompositeFunc.BUTTON3, 0,
				CompositeFunc.EVT_DRAG | CompositeFunc.EVT_MOVE | CompositeFunc.EVT_KEYS);
		func.setToolEvents(new DragFunc(), CompositeFunc.BUTTON2, 0, CompositeFunc.EVT_DRAG);
		func.setToolEvents(new ZoomFunc(), 0, 0, CompositeFunc.EVT_WHEEL);
		return func;
	}

	/**
	 * @return 3D navigation: left button orbits, middle pans, right and wheel zoom; Ctrl+left selects
	 */
	public static CompositeFunc<CursorTool> newCompositeNav3DTool(IToolFunction<? super CursorTool> orbit,
			IToolFunction<? super CursorTool> zoom, IToolFunction<? super CursorTool> drag, SelectionFunc sel)
	{
		CompositeFunc<CursorTool> func = new CompositeFunc<>();
		func.setToolEvents(sel, CompositeFunc.BUTTON1, InputEvent.CTRL_DOWN_MASK, CompositeFunc.EVT_DRAG | CompositeFunc.EVT_KEYS);
		func.setToolEvents(orbit, CompositeFunc.BUTTON1, 0, CompositeFunc.EVT_DRAG);
		func.setToolEvents(drag, CompositeFunc.BUTTON2, 0, CompositeFunc.EVT_DRAG);
		func.setToolEvents(zoom, CompositeFunc.BUTTON3, 0, CompositeFunc.EVT_DRAG | CompositeFunc.EVT_WHEEL);
		return func;
	}
}
