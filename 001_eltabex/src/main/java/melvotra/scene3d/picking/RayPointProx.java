package melvotra.scene3d.picking;

import java.io.Serializable;

/** How close an intersection is to the pick ray: its screen depth and its screen distance from the cursor. */
public class RayPointProx implements Serializable
{
	private static final long serialVersionUID = 1L;
	private final double d_zDist;
	private final double d_rayDist;

	/**
	 * @param zDist screen depth of the point (0 near .. 1 far)
	 * @param rayDist distance in pixels between the point's projection and the cursor
	 */
	public RayPointProx(double zDist, double rayDist)
	{
		d_zDist = zDist;
		d_rayDist = rayDist;
	}

	public double getZDist()
	{
		return d_zDist;
	}

	public double getRayDist()
	{
		return d_rayDist;
	}
}
