package melvotra.scene3d.geom;

import java.awt.Color;
import java.util.Objects;

/** Display properties of one primitive; also a props source giving them to every primitive. */
public interface IPrimProps extends IPropsSrc
{
	/** Stipple of a solid line: factor 1, all bits of the pattern set. */
	int DEF_STIPPLE = 0x1FFFF;
	IPrimProps DEF = new Face(Color.WHITE, null, 0);

	Color getColor();

	/** @return a copy with the given color */
	IPrimProps setColor(Color c);

	/** @return the material, null if none */
	IMaterial getMaterial();

	/** @return a copy with the given material (faces only) */
	IPrimProps setMaterial(IMaterial mat);

	/** @return the line width of an edge, the point size of a vertex, 1 for a face */
	double getEdgeWidth();

	@Override
	default IPrimProps get(int primIx)
	{
		return this;
	}

	@Override
	default int getUniformCount(int primIx, int maxCount)
	{
		return maxCount;
	}

	@Override
	default IPropsSrc subset(int primIx, int count)
	{
		return this;
	}

	@Override
	default int size()
	{
		return Integer.MAX_VALUE;
	}

	/** Common part of the primitive properties: a value type. */
	abstract class APrimProps implements IPrimProps
	{
		private static final long serialVersionUID = 1L;
		public final Color color;
		public final int options;

		protected APrimProps(Color color, int options)
		{
			this.color = color;
			this.options = options;
		}

		@Override
		public Color getColor()
		{
			return color;
		}

		@Override
		public IMaterial getMaterial()
		{
			return null;
		}

		/** Lines and points carry no material. */
		@Override
		public IPrimProps setMaterial(IMaterial mat)
		{
			return this;
		}

		@Override
		public double getEdgeWidth()
		{
			return 1;
		}

		@Override
		public boolean equals(Object obj)
		{
			if (obj == this)
				return true;
			if (obj == null || obj.getClass() != getClass())
				return false;
			APrimProps p = (APrimProps)obj;
			return Objects.equals(color, p.color) && options == p.options && getEdgeWidth() == p.getEdgeWidth()
					&& getMaterial() == p.getMaterial();
		}

		@Override
		public int hashCode()
		{
			return Objects.hash(getClass(), color, options, getEdgeWidth(), System.identityHashCode(getMaterial()));
		}
	}

	/** Properties of a line primitive. */
	class Edge extends APrimProps
	{
		private static final long serialVersionUID = 1L;
		public final double width;
		/** (repeat factor &lt;&lt; 16) | 16-bit pattern, see {@link #makeStipple} */
		public final int stipple;

		public Edge(Color color, double width, int stipple, int options)
		{
			super(color, options);
			this.width = width;
			this.stipple = stipple;
		}

		/** @return the stipple of a line drawing each bit of the pattern factor pixels long */
		public static int makeStipple(int factor, short pattern)
		{
			return (factor << 16) | (pattern & 0xFFFF);
		}

		@Override
		public IPrimProps setColor(Color c)
		{
			return new Edge(c, width, stipple, options);
		}

		@Override
		public double getEdgeWidth()
		{
			return width;
		}

		@Override
		public boolean equals(Object obj)
		{
			return super.equals(obj) && stipple == ((Edge)obj).stipple;
		}

		@Override
		public int hashCode()
		{
			return 31 * super.hashCode() + stipple;
		}
	}

	/** Properties of a face primitive. */
	class Face extends APrimProps
	{
		private static final long serialVersionUID = 1L;
		public final IMaterial material;

		public Face(Color color, IMaterial material, int options)
		{
			super(color, options);
			this.material = material;
		}

		@Override
		public IPrimProps setColor(Color c)
		{
			return new Face(c, material, options);
		}

		@Override
		public IMaterial getMaterial()
		{
			return material;
		}

		@Override
		public IPrimProps setMaterial(IMaterial mat)
		{
			return new Face(color, mat, options);
		}
	}

	/** Properties of a point primitive. */
	class Vertex extends APrimProps
	{
		private static final long serialVersionUID = 1L;
		public final double size;

		public Vertex(Color color, double size)
		{
			super(color, 0);
			this.size = size;
		}

		@Override
		public IPrimProps setColor(Color c)
		{
			return new Vertex(c, size);
		}

		@Override
		public double getEdgeWidth()
		{
			return size;
		}
	}
}
