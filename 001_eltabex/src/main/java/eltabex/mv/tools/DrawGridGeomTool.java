package eltabex.mv.tools;

import melvotra.scene3d.navtools.IToolController;

/**
 * Draws a mesh: a box by two opposite corners on the drawing plane, reaching over the height of the settings; its
 * cells are given by the cell settings.
 */
public class DrawGridGeomTool extends DrawAABoxGeomTool
{
	public DrawGridGeomTool(IToolController mv, DrawProps toolProps)
	{
		super(mv, toolProps);
	}
}
