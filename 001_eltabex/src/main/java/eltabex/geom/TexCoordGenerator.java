package eltabex.geom;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.function.Function;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import melvotra.geometry.objs.elem.IElemSource;
import melvotra.scene3d.geom.IMaterial;
import melvotra.scene3d.geom.PlanarCoordMapper;

/** Generators of texture coordinates for the faces of model objects. */
public final class TexCoordGenerator
{
	/**
	 * The coordinates an object's faces get when nothing else is set: each face is projected onto the axis
	 * plane its normal is closest to, from the model origin, a texture repeating once per length unit.
	 */
	public static final IElemSource<Point2d> DEFAULT_OBJ = new PlanarCoordMapper(UnitRepeat.INSTANCE, new Point3d());

	private TexCoordGenerator()
	{
	}

	/** One texture repeat per length unit, whatever the material. */
	private static final class UnitRepeat implements Function<IMaterial, Point2d>, Serializable
	{
		private static final long serialVersionUID = 1L;
		static final UnitRepeat INSTANCE = new UnitRepeat();

		@Override
		public Point2d apply(IMaterial mat)
		{
			return new Point2d(1.0, 1.0);
		}

		private Object readResolve() throws ObjectStreamException
		{
			return INSTANCE;
		}
	}
}
