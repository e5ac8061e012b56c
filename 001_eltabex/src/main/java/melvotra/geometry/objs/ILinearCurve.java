package melvotra.geometry.objs;

import javax.vecmath.Point3d;

import melvotra.geometry.manip.IHandle;
import melvotra.geometry.manip.ManipException;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.DefaultFilter;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.util.Pair;

/** A curve made of straight segments. */
public interface ILinearCurve extends ICurve
{
	/** @return the points of the curve in order */
	Point3d[] getPoints();

	/** A handle dragging one end of a line segment. */
	class Handle implements IHandle
	{
		private final LineSeg d_origGeom;
		private final int d_ix;
		private LineSeg d_geom;

		/** @param ix 0 to drag p1, 1 to drag p2 */
		public Handle(LineSeg geom, int ix)
		{
			d_origGeom = geom;
			d_geom = geom;
			d_ix = ix;
		}

		/**
		 * @return the segment after moving its end modIx to give the end points p1, p2 (overridable to snap
		 * or restrict the end)
		 */
		protected LineSeg newGeom(LineSeg originalGeom, int modIx, Point3d p1, Point3d p2) throws Exception
		{
			return new LineSeg(p1, p2);
		}

		@Override
		public IGeomNode getGeom()
		{
			return GeomNodeUtil.newNode(new Point(d_ix == 0 ? d_geom.p1 : d_geom.p2));
		}

		@Override
		public Pair<SnapMode, IIsectFilter> getPickFilter()
		{
			return new Pair<>(SnapMode.FILTERED_TWO_PASS, new DefaultFilter());
		}

		@Override
		public ISnapConstraint getConstraint(Point3d handleLoc)
		{
			return null;
		}

		@Override
		public void begin(Point3d handleLoc, ISnapConstraint constraint)
		{
			d_geom = d_origGeom;
		}

		@Override
		public LineSeg modify(Point3d newLoc) throws ManipException
		{
			try
			{
				d_geom = newGeom(d_origGeom, d_ix, d_ix == 0 ? newLoc : d_origGeom.p1, d_ix == 0 ? d_origGeom.p2 : newLoc);
			}
			catch (Exception e)
			{
				ManipException me = new ManipException();
				me.initCause(e);
				throw me;
			}
			return d_geom;
		}

		@Override
		public LineSeg end()
		{
			return d_geom;
		}

		@Override
		public boolean equals(Object obj)
		{
			return obj instanceof Handle h && h.d_ix == d_ix && h.d_origGeom.equals(d_origGeom);
		}

		@Override
		public int hashCode()
		{
			return d_origGeom.hashCode() * 2 + d_ix;
		}
	}
}
