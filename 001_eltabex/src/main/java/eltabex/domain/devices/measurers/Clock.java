package eltabex.domain.devices.measurers;

import eltabex.Intl;
import eltabex.domain.IPyroObject;
import eltabex.domain.quantity.Quantity;

import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;

/**
 * The simulation time as a device (FDS <tt>QUANTITY='TIME'</tt>): its value pin is the time signal that controls
 * and ramps can take as input. There is one clock; it has no location.
 */
public final class Clock extends AMeasuringDevc
{
	private static final long serialVersionUID = 1L;

	public static final Clock INSTANCE = new Clock();

	private Clock()
	{
		super(Intl.intl("Clock"), Quantity.TIME.create());
	}

	/** True if the object is the clock (or a copy of it read from a file). */
	public static boolean isClock(IPyroObject obj)
	{
		return obj instanceof Clock;
	}

	/** The clock read from a file is the one clock. */
	private Object readResolve()
	{
		return INSTANCE;
	}

	/** The one clock. */
	@Override
	public Object clone()
	{
		return this;
	}

	/** The clock is not at a location. */
	@Override
	public IGeomNode getGeom()
	{
		return GeomNodeUtil.EMPTY_NODE;
	}

	/** The clock is not at a location: geometry given to it is not kept. */
	@Override
	public void setGeom(IGeomNode geom)
	{
	}
}
