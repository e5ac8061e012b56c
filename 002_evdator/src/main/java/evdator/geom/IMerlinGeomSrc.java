/*
 * Default picking, bounds and transform behaviour for editable displayable geometry built from the
 * single node returned by getGeom. Both picking routes hand IPickable a supplier, so the pick
 * geometry is built from getPickGeom only when requested. The overloads without display properties
 * use NO_DISP_PROPS. A transform replaces the node with a transformed one through setGeom.
 */
package evdator.geom;

import java.util.function.Consumer;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.IMutableGeomSrc;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayProps;
import melvotra.scene3d.geom.IDisplayableGeomSrc;
import melvotra.scene3d.picking.IBoxCollector;
import melvotra.scene3d.picking.IIsectCollector;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.IPickable;

public interface IMerlinGeomSrc extends IDisplayableGeomSrc, IPickable, IMutableGeomSrc {
	
	/**
	 * Display properties with zero curve and face error and no wireframe, used when a caller
	 * supplies none.
	 */
	public static final IDisplayProps NO_DISP_PROPS = new IDisplayProps() {
        public double getCurveError() {
            return 0;
        }
        public double getFaceError() {
            return 0;
        }
        @Override
        public boolean isWireframe(Object obj) {
            return false;
        }
    };
	
	/** Get the raw geom used for picking (this will be the actual geom source for simple cases)*/
	default DisplayGeom getPickGeom(IDisplayProps dispProps, Runnable validateProgress) {
		// The default does not consult dispProps or validateProgress.
		return new DisplayGeom(getGeom(), DEF_PROPS);
	}
	
    @Override
    default AABox getBounds() {
        // A new box is computed from the node on every call, and nothing is cached.
        return getGeom().getBoundingBox(new AABox());
    }
    
    default void pickPoints(IIsectCollector isects, IIsectFilter filter, Point3d rayBegin, Vector3d rayDirN, double maxDist, ITest<AABox> tester) {
        pickPoints(isects, filter, rayBegin, rayDirN, maxDist, tester, NO_DISP_PROPS);
    }
    
    @Override
    default void pickPoints(IIsectCollector isects, IIsectFilter filter, Point3d rayBegin, Vector3d rayDirN, double maxDist, ITest<AABox> tester, IDisplayProps dprops) {
        // The collector's validate method is passed as the progress callback, whereas box picking
        // below passes a no-op.
        IPickable.pickPoints(this, ()->getPickGeom(dprops, isects::validate), isects, filter, rayBegin, rayDirN, maxDist, tester);
    }
    
    default void pickBox(IBoxCollector result, IIsectFilter filter, ConvexHull region) {
        pickBox(result, filter, region, NO_DISP_PROPS);
    }
    
    @Override
    default void pickBox(IBoxCollector result, IIsectFilter filter, ConvexHull region, IDisplayProps dispProps) {
        IPickable.pickBox(this, ()->getPickGeom(dispProps, ()->{}), result, filter, region);
    }
    
    default void getAll(Consumer<Object> result, IIsectFilter filter) {
        if(filter.acceptPickObject(this))
            result.accept(this);
    }
    
    default void transform(TransformInfo ti) {
        // Identity transforms return early and leave the node untouched.
        if(ti.isIdentity()) return;
        
        IGeomNode geom = getGeom().transform(ti);
        setGeom(geom);
    }
}
