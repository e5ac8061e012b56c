package eltabex.mv;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

import eltabex.domain.Grid;

import melvotra.geometry.AABox;
import melvotra.geometry.objs.AARectangle;
import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.LineSeg;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayProps;
import melvotra.scene3d.geom.IDisplayableGeomSrc;
import melvotra.scene3d.geom.IPrimProps;

/**
 * How a mesh shows in the view, in three parts that can be shown or hidden each: its boundary (translucent faces),
 * its divisions (the cell lines on the boundary) and its outline (the edges of its box).
 */
public final class GridVis
{
	private static final Color DEF_COLOR = new Color(80, 80, 255);

	private GridVis()
	{
	}

	/** The parts showing the mesh. */
	public static List<APart> getParts(Grid grid)
	{
		return List.of(new Boundary(grid), new Divisions(grid), new Outline(grid));
	}

	/** A part of the look of a mesh: shown while the mesh is. */
	public abstract static class APart implements IDisplayableGeomSrc
	{
		public final Grid grid;

		protected APart(Grid grid)
		{
			this.grid = grid;
		}

		protected Color getColor()
		{
			Color c = grid.getColor();
			return c != null ? c : DEF_COLOR;
		}

		@Override
		public boolean isVisible()
		{
			return grid.isVisible();
		}

		@Override
		public void setVisible(boolean visible)
		{
			grid.setVisible(visible);
		}

		@Override
		public AABox getBounds()
		{
			return grid.getBounds();
		}
	}

	/** The faces of the mesh box, translucent. */
	public static class Boundary extends APart
	{
		public Boundary(Grid grid)
		{
			super(grid);
		}

		@Override
		public DisplayGeom getDisplayGeom(IDisplayProps props)
		{
			AABox b = grid.getBounds();
			double[] min = { b.getMinX(), b.getMinY(), b.getMinZ() }, max = { b.getMaxX(), b.getMaxY(), b.getMaxZ() };
			List<IGeom> faces = new ArrayList<>();
			for (int axis = 0; axis < 3; axis++)
			{
				int u = axis == 0 ? 1 : 0, v = axis == 2 ? 1 : 2;
				faces.add(new AARectangle((byte) axis, min[axis], min[u], min[v], max[u], max[v], true));
				faces.add(new AARectangle((byte) axis, max[axis], min[u], min[v], max[u], max[v], false));
			}
			Color c = getColor();
			return new DisplayGeom(GeomNodeUtil.newNode(GeomUtil.group(faces)),
					new IPrimProps.Face(new Color(c.getRed(), c.getGreen(), c.getBlue(), 40), null, 0));
		}
	}

	/** The cell lines of the mesh on its boundary faces. */
	public static class Divisions extends APart
	{
		public Divisions(Grid grid)
		{
			super(grid);
		}

		@Override
		public DisplayGeom getDisplayGeom(IDisplayProps props)
		{
			AABox b = grid.getBounds();
			double[] min = { b.getMinX(), b.getMinY(), b.getMinZ() }, max = { b.getMaxX(), b.getMaxY(), b.getMaxZ() };
			List<IGeom> lines = new ArrayList<>();
			for (int axis = 0; axis < 3; axis++)
			{
				double[] faces = grid.getCellFaces(axis);
				for (int m = 1; m + 1 < faces.length; m++)
				{
					// the line across each face of the box parallel to the axis, at the division
					for (int k = 0; k < 3; k++)
					{
						if (k == axis)
						{
							continue;
						}
						int o = 3 - axis - k;
						for (double side : new double[] { min[k], max[k] })
						{
							double[] a = new double[3], c = new double[3];
							a[axis] = c[axis] = faces[m];
							a[k] = c[k] = side;
							a[o] = min[o];
							c[o] = max[o];
							lines.add(new LineSeg(new Point3d(a), new Point3d(c)));
						}
					}
				}
			}
			return new DisplayGeom(GeomNodeUtil.newNode(GeomUtil.group(lines)),
					new IPrimProps.Edge(getColor().darker(), 1, IPrimProps.DEF_STIPPLE, 0));
		}
	}

	/** The edges of the mesh box. */
	public static class Outline extends APart
	{
		public Outline(Grid grid)
		{
			super(grid);
		}

		@Override
		public DisplayGeom getDisplayGeom(IDisplayProps props)
		{
			AABox b = grid.getBounds();
			Point3d[] c = new Point3d[8];
			for (int m = 0; m < 8; m++)
			{
				c[m] = new Point3d();
				b.getCorner(m, c[m]);
			}
			List<IGeom> edges = new ArrayList<>();
			for (int m = 0; m < 8; m++)
			{
				for (int n = m + 1; n < 8; n++)
				{
					// corners differing in one coordinate share an edge
					int diff = 0;
					diff += c[m].x != c[n].x ? 1 : 0;
					diff += c[m].y != c[n].y ? 1 : 0;
					diff += c[m].z != c[n].z ? 1 : 0;
					if (diff == 1)
					{
						edges.add(new LineSeg(c[m], c[n]));
					}
				}
			}
			return new DisplayGeom(GeomNodeUtil.newNode(GeomUtil.group(edges)),
					new IPrimProps.Edge(getColor(), 2, IPrimProps.DEF_STIPPLE, 0));
		}
	}
}
