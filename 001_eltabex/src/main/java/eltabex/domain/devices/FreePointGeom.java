/*
 * Presents a `FreePointLoc` as one geometric primitive. Bounding box, picking, searching and
 * exploding all pass through to the location's inner geometry. Transforming builds a new wrapper
 * around a transformed location. Manipulation handles wrap the inner geometry's handles: when a
 * handle returns new geometry, the wrapper is rebuilt around it while keeping the location's
 * orientation and rotation, so callers always receive a `FreePointGeom`.
 */
package eltabex.domain.devices;

import java.util.Collection;
import java.util.Iterator;
import java.util.function.Consumer;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.domain.geom.FreePointLoc;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.manip.IHandle;
import melvotra.geometry.manip.IManipulatable;
import melvotra.geometry.manip.ManipException;
import melvotra.geometry.objs.IBoxCollector;
import melvotra.geometry.objs.IDOF;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.IIsectCollector;
import melvotra.geometry.objs.IPointOptimizer;
import melvotra.geometry.objs.IPrimitive;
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

/** {@link IGeom} primitive wrapping a {@link FreePointLoc} */
public class FreePointGeom implements IGeom, IManipulatable {
	// Constants
	private static final long serialVersionUID = 8277755820854432148L;
	
	
	// Properties
	public final FreePointLoc loc;
	
	
	/**
	 * The location is held as given, not copied.
	 */
	public FreePointGeom(FreePointLoc loc) {
		this.loc = loc;
	}
	
	// Methods
	@Override
	public FreePointGeom optimize(IPointOptimizer pool)
	{
		// Point pooling has nothing to change here, so the same instance is returned.
		return this;
	}
	
	@Override
	public IGeom transform(TransformInfo ti, int options)
	{
		// An identity transform reuses this wrapper; any other transform builds a new location
		// from the transform matrix.
		if (ti.isIdentity()) {
			return this;
		}
		FreePointLoc newLoc = loc.transform(ti.getMatrix());
		return new FreePointGeom(newLoc);
	}
	
	// From IPrimitive...
	@Override
	public AABox getBoundingBox(AABox aabb) {
		// Only the inner geometry's box is reported; orientation and rotation are not applied.
		return loc.d_geom.getBoundingBox(aabb);
	}
	
	@Override
	public boolean getBakeTransform() {
		return true;
	}
	
	@Override
	public IDOF getDOF() {
		return IDOF.FREE;
	}
	
	@Override
	public IDOF getRetainingDOF() {
		return IDOF.FREE;
	}
	
	@Override
	public boolean isAxisAlignedBlock(TransformInfo parentXform) {
		return false;
	}
	
	@Override
	public boolean isShell() {
		return true;
	}
	
	// From IGeom...
	@Override
	public int getNumPrims(int types) {
		// Only the type bit 4 is counted. For example, `types` 5 gives 1 and `types` 3 gives 0.
		if ((types & 4) == 4) {
			return 1;
		}
		return 0;
	}
	
	@Override
	public Iterator<Byte> iteratePrimTypes(int offset) {
		// Reports the same type code 4 that `getNumPrims` counts.
		return theUtil.iterate((byte) 4, 1);
	}
	
	@Override
	public boolean canExplode() {
		return true;
	}
	
	@Override
	public Collection<IGeom> explode(Collection<IGeom> prims)
	{
		// The inner geometry is added, not this wrapper, so the exploded result carries no
		// orientation or rotation.
		prims.add(getGeom());
		return prims;
	}
	
	private IGeom getGeom() {
		return loc.d_geom;
	}
	
	// Passthroughs
	@Override
	public void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source,
			IElemSource<Boolean> creases, Point3d rayBegin, Vector3d rayDirN, double maxDist,
			ITest<AABox> tester)
	{
		// Hits are produced entirely by the inner geometry.
		getGeom().pickPoints(isects, filter, source, creases, rayBegin, rayDirN, maxDist,
				tester);
	}
	
	@Override
	public void pickBox(Object source, IElemSource<Boolean> visFaceEdges, IIsectFilter filter, ConvexHull region, IBoxCollector isects)
			throws CancelObjectPicking
	{
		getGeom().pickBox(source, visFaceEdges, filter, region, isects);
	}
	
	@Override
	public void find(ITest<AABox> test, IResult<? super FoundPrimitive> result)
	{
		getGeom().find(test, result);
	}

	@Override
	public void getAll(IResult<? super IPrimitive> result)
	{
		getGeom().getAll(result);
	}
	
	@Override
	public void generateManipHandles(Consumer<? super IHandle> handles) {
		IGeom geom = getGeom();
		// An inner geometry that cannot be manipulated yields no handles at all.
		if (geom instanceof IManipulatable) {
			((IManipulatable)geom).generateManipHandles((handle) ->
				handles.accept(new Handle(this, handle)));
		}
	}
	
	private static class Handle implements IHandle {
		/**
		 * Replaced whenever the inner handle returns geometry, so it always holds the latest
		 * result of the drag.
		 */
		private FreePointGeom d_geom;
		private IHandle d_geomHandle;
		
		public Handle(FreePointGeom geom, IHandle handle) {
			d_geom = geom;
			d_geomHandle = handle;
		}
		
		// Methods
		@Override
		public boolean equals(Object obj) {
			if (obj == this) return true;
			if (!(obj instanceof FreePointGeom.Handle)) return false;
			FreePointGeom.Handle hand = (FreePointGeom.Handle)obj;
			// Two handles are equal when their inner handles are equal; the wrapped geometry is
			// ignored.
			return (d_geomHandle.equals(hand.d_geomHandle));
		}
		
		@Override
		public IGeomNode getGeom() {
			return d_geomHandle.getGeom();
		}
		
		@Override
		public Pair<SnapMode, IIsectFilter> getPickFilter() {
			return d_geomHandle.getPickFilter();
		}
		
		@Override
		public ISnapConstraint getConstraint(Point3d handleLoc) {
			return d_geomHandle.getConstraint(handleLoc);
		}
		
		@Override
		public void begin(Point3d handleLoc, ISnapConstraint constraint) {
			d_geomHandle.begin(handleLoc, constraint);
		}
		
		@Override
		public Object modify(Point3d newLoc) throws ManipException {
			// If the inner handle returns new geometry, the location is rebuilt around it using
			// the current orientation and rotation. Otherwise the last wrapper is returned
			// unchanged, which may still be the original.
			Object handleMod = d_geomHandle.modify(newLoc);
			// Overriding geom if the handle modified the geometry
			if (handleMod instanceof IGeom) {
				FreePointLoc newFreeLoc = new FreePointLoc(
						(IGeom) handleMod, d_geom.loc.d_orientation, d_geom.loc.d_rotation);
				d_geom = new FreePointGeom(newFreeLoc);
			}
			
			return d_geom;
		}
		
		@Override
		public Object end() {
			// Same rebuild as `modify`, applied to the final result of the manipulation.
			Object handleEnd = d_geomHandle.end();
			// Overriding geom if the handle modified the geometry
			if (handleEnd instanceof IGeom) {
				FreePointLoc newFreeLoc = new FreePointLoc(
						(IGeom) handleEnd, d_geom.loc.d_orientation, d_geom.loc.d_rotation);
				d_geom = new FreePointGeom(newFreeLoc);
			}
			
			return d_geom;
		}
	}
}
