package eltabex.domain.geom;

import java.awt.Color;

import melvotra.geometry.objs.node.IGeomNode;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayProps;

/** A hole, written as HOLE records: removes the cells of the obstructions it crosses that permit holes. */
public class Hole extends AGeomFDSObject implements IHole
{
	private static final long serialVersionUID = 1L;

	/** The color of a hole that has none. */
	public static final Color DEF_COLOR = new Color(204, 51, 255, 128);

	public Hole(String name, IGeomNode geom)
	{
		super(name, geom, "HOLE");
	}

	@Override
	public Hole clone()
	{
		return (Hole) super.clone();
	}

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props)
	{
		return new DisplayGeom(getGeom(), FDSUtil.newColorProps(getColors(), DEF_COLOR));
	}
}
