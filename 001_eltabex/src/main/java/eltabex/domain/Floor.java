package eltabex.domain;

import java.util.Objects;

import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import melvotra.units.UnitDouble;

/**
 * A storey of the building: the elevation of its floor, the height of its walls and the thickness of the
 * slab below it. Drawing tools place new objects on the active floor.
 */
public class Floor extends NamedPyroObject
{
	private static final long serialVersionUID = 1L;

	private UnitDouble d_elevation = SIUS.newud(0, UnitSystem.LENGTH);
	private UnitDouble d_wallHeight = SIUS.newud(3, UnitSystem.LENGTH);
	private UnitDouble d_slabThickness = SIUS.newud(0.2, UnitSystem.LENGTH);

	/** A floor at elevation 0, 3 m walls on a 0.2 m slab. */
	public Floor(String name)
	{
		super(name);
	}

	/** The height of the top of the slab, where the walls start. */
	public UnitDouble getElevation()
	{
		return d_elevation;
	}

	public void setElevation(UnitDouble elevation)
	{
		if (!d_elevation.equals(elevation))
		{
			d_elevation = elevation;
			changedEvt();
		}
	}

	public UnitDouble getWallHeight()
	{
		return d_wallHeight;
	}

	public void setWallHeight(UnitDouble wallHeight)
	{
		if (!d_wallHeight.equals(wallHeight))
		{
			d_wallHeight = wallHeight;
			changedEvt();
		}
	}

	public UnitDouble getSlabThickness()
	{
		return d_slabThickness;
	}

	public void setSlabThickness(UnitDouble slabThickness)
	{
		if (!d_slabThickness.equals(slabThickness))
		{
			d_slabThickness = slabThickness;
			changedEvt();
		}
	}

	/** The height of the bottom of the slab. */
	public UnitDouble getSlabBottom()
	{
		return d_elevation.sub(d_slabThickness);
	}

	/** The same name, elevation, wall height and slab thickness. */
	@Override
	public boolean isEquiv(Object obj)
	{
		return equals(obj) && Objects.equals(((Floor) obj).d_elevation, d_elevation)
				&& Objects.equals(((Floor) obj).d_wallHeight, d_wallHeight)
				&& Objects.equals(((Floor) obj).d_slabThickness, d_slabThickness);
	}
}
