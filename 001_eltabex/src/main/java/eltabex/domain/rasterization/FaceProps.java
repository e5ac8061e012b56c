package eltabex.domain.rasterization;

import java.awt.Color;
import java.util.Objects;

import eltabex.domain.boundcond.surf.Surface;

/** The boundary condition of a face of a rasterized object: its surface and its own color (null if none). */
public final class FaceProps
{
	public final Surface surface;
	public final Color color;

	public FaceProps(Surface surface, Color color)
	{
		this.surface = surface;
		this.color = color;
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof FaceProps p && p.surface == surface && Objects.equals(p.color, color);
	}

	@Override
	public int hashCode()
	{
		return System.identityHashCode(surface) * 31 + Objects.hashCode(color);
	}
}
