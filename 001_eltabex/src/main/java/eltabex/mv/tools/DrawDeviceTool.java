package eltabex.mv.tools;

import eltabex.Intl;

import melvotra.scene3d.navtools.IToolController;

/** Draws a device: each click places a copy of the device of the settings. */
public class DrawDeviceTool extends DrawPointTool
{
	public DrawDeviceTool(IToolController mv, DrawProps toolProps)
	{
		super(mv, toolProps);
	}

	@Override
	protected String getStatusMessage()
	{
		if (getDrawProps().get(DrawProps.DEVC) == null)
		{
			return Intl.intl("Choose the device type in the tool properties");
		}
		return super.getStatusMessage();
	}
}
