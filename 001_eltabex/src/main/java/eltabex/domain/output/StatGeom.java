/*
 * Supplies IGeom implementations for statistic regions. GridGeom presents a Grid as an
 * axis-aligned box: its bounds come from the grid's geometry, and picking, searching and exploding
 * all run on a box rebuilt from those bounds on each call, while transforms return it unchanged
 * and it offers no degrees of freedom. LinearArrayGeom is a line segment carrying a point count.
 * Its two subclasses wrap each handle the segment produces in a Handle that feeds edited segments
 * through a builder, so dragging yields a new array geometry of the same kind and count.
 */
package eltabex.domain.output;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.domain.Grid;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.manip.IHandle;
import melvotra.geometry.manip.ManipException;
import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.IBoxCollector;
import melvotra.geometry.objs.IDOF;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.IIsectCollector;
import melvotra.geometry.objs.IPointOptimizer;
import melvotra.geometry.objs.IPrimitive;
import melvotra.geometry.objs.LineSeg;
import melvotra.geometry.objs.elem.IElemSource;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.CancelObjectPicking;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.util.Pair;
import melvotra.util.theUtil;

/**
 * Provides geometry specifically for EltaBex regions, which may have custom manipulation code
 *
 */
public class StatGeom {

	/**
	 * Has no degrees of freedom and ignores transforms, so its shape changes only when the grid
	 * itself changes.
	 */
	public static class GridGeom implements IGeom, Serializable {

		static final long	serialVersionUID	= 1L;
		public final Grid	grid;

		public GridGeom(Grid grid) {
			this.grid = grid;
		}

		@Override
		public int hashCode() {
			return grid.hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			return obj == this
			|| obj instanceof GridGeom && ((GridGeom) obj).grid.equals(grid);
		}

		/**
		 * Builds a new box on each call; with no grid it falls back to the unit box from (0,0,0)
		 * to (1,1,1), so exploding still yields one primitive.
		 */
		protected AABoxGeom toBox() {
			if (this.grid != null) {
				return new AABoxGeom(this.grid.getGeom().getBoundingBox(new AABox()));
			} else {
				return new AABoxGeom(new AABox(0, 0, 0, 1, 1, 1));
			}
		}

		@Override
		public boolean canExplode() {
			return true;
		}

		@Override
		public Collection<IGeom> explode(Collection<IGeom> prims) {
			prims.add(this.toBox());
			return prims;
		}

		@Override
		public AABox getBoundingBox(AABox aabb) {
			// The passed box is neither filled nor returned; callers must use the return value.
			return this.grid.getGeom().getBoundingBox(new AABox()); // ignore
																	// aabb
		}

		@Override
		public int getNumPrims(int types) {
			// Reports six primitives only when bit 1 of types is set, otherwise none.
			return (types & 1) != 0 ? (6) : 0;
		}

		@Override
		public Iterator<Byte> iteratePrimTypes(int offset) {
			// Hands the type byte 1 and a count of 6 - offset to theUtil.iterate, matching the six
			// primitives from getNumPrims.
			return theUtil.iterate((byte) 1, 6 - offset);
		}

		@Override
		public boolean isShell() {
			return Boolean.FALSE;
		}

		@Override
		public IGeom optimize(IPointOptimizer pool) {
			return this;
		}

		@Override
		public IDOF getDOF() {
			return IDOF.NONE;
		}

		@Override
		public IDOF getRetainingDOF() {
			return IDOF.NONE;
		}

		@Override
		public boolean isAxisAlignedBlock(TransformInfo parentXform) {
			return true;
		}

		@Override
		public IGeom transform(TransformInfo ti, int flags) {
			return this;
		}

		/****************************************************************
		 * Picking and searching delegate to toBox()
		 ***************************************************************/

		@Override
		public void pickPoints(IIsectCollector isects, IIsectFilter filter, Object foundObj, IElemSource<Boolean> visFaceEdges, Point3d min, Vector3d dir, double dist,
				ITest<AABox> abortOnBox) {
			// Each call builds a fresh box from the grid bounds, so picking always follows the
			// grid's current extent.
			this.toBox().pickPoints(isects, filter, foundObj, visFaceEdges, min, dir, dist, abortOnBox);
		}

		@Override
		public void pickBox(Object foundObj, IElemSource<Boolean> visFaceperimeterEdges, IIsectFilter filter, ConvexHull box, IBoxCollector isects) throws CancelObjectPicking {
			this.toBox().pickBox(foundObj, visFaceperimeterEdges, filter, box, isects);
		}

		@Override
		public void find(ITest<AABox> test, IResult<? super FoundPrimitive> foundPrims) {
			this.toBox().find(test, foundPrims);
		}

		@Override
		public void getAll(IResult<? super IPrimitive> all) {
			this.toBox().getAll(all);
		}
	}

	public static class LinearArrayGeom extends LineSeg implements Serializable {

		static final long	serialVersionUID	= 1L;

		/**
		 * Point count of the array; it is carried unchanged into every geometry rebuilt by a
		 * Handle.
		 */
		public final int	d_numPoints;

		public LinearArrayGeom(Point3d p1, Point3d p2, int numPoints) {
			super(p1, p2);
			d_numPoints = numPoints;
		}

		/**
		 * Wraps a line segment handle and rebuilds the array geometry from the modified segment.
		 */
		protected static class Handle implements IHandle {

			/**
			 * Starts as the geometry being manipulated and is replaced by each rebuilt geometry,
			 * so modify and end return the latest shape.
			 */
			private LinearArrayGeom					d_geom;

			/**
			 * Turns an edited segment into a geometry of the same subclass, keeping its point
			 * count and any extra data.
			 */
			private Function<LineSeg, LinearArrayGeom>	d_geomBuilder;

			private IHandle							d_lineSegHandle;

			public Handle(LinearArrayGeom geom, Function<LineSeg, LinearArrayGeom> geomBuilder, IHandle handle) {
				d_geom = geom;
				d_lineSegHandle = handle;
				d_geomBuilder = geomBuilder;
			}

			@Override
			public boolean equals(Object obj) {
				// Any two Handle instances compare equal, whatever geometry or segment handle they
				// wrap.
				return obj == this || obj instanceof Handle;
			}

			@Override
			public IGeomNode getGeom() {
				return d_lineSegHandle.getGeom();
			}

			@Override
			public Pair<SnapMode, IIsectFilter> getPickFilter() {
				return d_lineSegHandle.getPickFilter();
			}

			@Override
			public ISnapConstraint getConstraint(Point3d pickLocation) {
				return d_lineSegHandle.getConstraint(pickLocation);
			}

			@Override
			public void begin(Point3d pickLocation, ISnapConstraint constraint) {
				d_lineSegHandle.begin(pickLocation, constraint);
			}

			@Override
			public Object modify(Point3d location) throws ManipException {
				// If the segment handle returns something other than a LineSeg, the last rebuilt
				// geometry is returned unchanged.
				Object handleMod = d_lineSegHandle.modify(location);
				if (handleMod instanceof LineSeg) {
					d_geom = d_geomBuilder.apply((LineSeg) handleMod);
				}
				return d_geom;
			}

			@Override
			public Object end() {
				// The final segment is rebuilt the same way as in modify, and the geometry
				// returned here is the result of the whole manipulation.
				Object handleEnd = d_lineSegHandle.end();
				if (handleEnd instanceof LineSeg) {
					d_geom = d_geomBuilder.apply((LineSeg) handleEnd);
				}
				return d_geom;
			}

		}

	}

	public static class LinearPointArrayGeom extends LinearArrayGeom implements Serializable {

		static final long serialVersionUID = 1L;

		public LinearPointArrayGeom(Point3d p1, Point3d p2, int numPoints) {
			super(p1, p2, numPoints);
		}

		@Override
		public void generateManipHandles(Consumer<? super IHandle> handles) {
			// Wraps every handle the segment generates, so edits come back as a
			// LinearPointArrayGeom with the same point count rather than as a bare segment.
			super.generateManipHandles(handle -> {
				handles.accept(new Handle(this, lineSeg -> {
					return new LinearPointArrayGeom(lineSeg.p1, lineSeg.p2, this.d_numPoints);
				}, handle));
			});
		}

	}

	public static class LinearVolumeArrayGeom extends LinearArrayGeom implements Serializable {

		static final long		serialVersionUID	= 1L;
		/**
		 * Passed unchanged into each rebuilt geometry; only the segment end points move during
		 * manipulation.
		 */
		private final Point3d	d_delta;

		public LinearVolumeArrayGeom(Point3d p1, Point3d p2, Point3d delta, int numPoints) {
			super(p1, p2, numPoints);
			d_delta = delta;
		}

		public Point3d getDelta() {
			return this.d_delta;
		}

		@Override
		public void generateManipHandles(Consumer<? super IHandle> handles) {
			super.generateManipHandles(handle -> {
				// Same wrapping as in LinearPointArrayGeom, but the builder also keeps d_delta.
				handles.accept(new Handle(this, lineSeg -> {
					return new LinearVolumeArrayGeom(lineSeg.p1, lineSeg.p2, this.d_delta, this.d_numPoints);
				}, handle));
			});
		}

	}

}
