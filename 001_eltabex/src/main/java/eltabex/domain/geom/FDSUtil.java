package eltabex.domain.geom;

import java.awt.Color;

import eltabex.domain.boundcond.surf.Surface;

import melvotra.scene3d.geom.FlattenedProps;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.geom.IPropsSrc;
import melvotra.scene3d.geom.UniformProps;

/** Helpers for showing FDS objects. */
public final class FDSUtil
{
	/** The color of a face that has neither a color nor a surface. */
	static final Color NO_SURF_COLOR = Color.LIGHT_GRAY;

	private FDSUtil()
	{
	}

	/**
	 * The display properties of an obstruction face: the face's own color if it has one, else the surface's
	 * appearance (its color or texture).
	 *
	 * @param options the face options (2: the face is culled from behind).
	 */
	public static IPrimProps newObstFaceProps(Color color, Surface surf, int options)
	{
		if (color != null || surf == null)
		{
			return new IPrimProps.Face(color != null ? color : NO_SURF_COLOR, null, options);
		}
		return new IPrimProps.Face(surf.getColor(), surf, options);
	}

	/** Face properties of the colors (one for all faces or one a face), a missing color being <tt>def</tt>. */
	static IPropsSrc newColorProps(Color[] colors, Color def)
	{
		IPrimProps[] props = new IPrimProps[colors.length];
		for (int m = 0; m < colors.length; m++)
		{
			props[m] = new IPrimProps.Face(colors[m] != null ? colors[m] : def, null, 0);
		}
		return props.length == 1 ? new UniformProps(props[0]) : new FlattenedProps(props);
	}
}
