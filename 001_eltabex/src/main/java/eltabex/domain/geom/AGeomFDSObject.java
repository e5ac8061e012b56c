package eltabex.domain.geom;

import java.util.Collection;

import melvotra.geometry.objs.node.IGeomNode;

/**
 * The FDS objects with geometry of their own (obstructions, holes, vents, init regions, particle clouds),
 * written as one FDS record type.
 */
abstract class AGeomFDSObject extends AFDSObject
{
	private static final long serialVersionUID = 1L;

	private final String d_recType;
	private IGeomNode d_geom;

	AGeomFDSObject(String name, IGeomNode geom, String recType)
	{
		super(name);
		d_geom = geom;
		d_recType = recType;
	}

	@Override
	public IGeomNode getGeom()
	{
		return d_geom;
	}

	@Override
	public void setGeom(IGeomNode geom)
	{
		if (d_geom != geom)
		{
			d_geom = geom;
			changedEvt();
		}
	}

	/** The FDS record the object is written as (OBST, HOLE, VENT, INIT). */
	@Override
	public void getCustomFDSTypes(Collection<String> recTypes)
	{
		recTypes.add(d_recType);
	}
}
