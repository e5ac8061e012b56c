package melvotra.geometry.objs;

import javax.vecmath.Point3d;

/** An axis-aligned box solid that only takes transforms keeping it one. */
public class BlockGeom extends AABoxGeom
{
	private static final long serialVersionUID = 1L;

	public BlockGeom(Point3d min, Point3d max)
	{
		super(min, max);
	}

	@Override
	AABoxGeom newBox(Point3d newMin, Point3d newMax)
	{
		return new BlockGeom(newMin, newMax);
	}

	@Override
	public IDOF getDOF()
	{
		return IDOF.ALIGNED;
	}
}
