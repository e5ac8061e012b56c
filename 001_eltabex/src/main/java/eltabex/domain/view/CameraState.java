/*
 * Wraps a CameraRecord as a view geometry property that is edited as if it were a single point.
 * Setting a CameraGeom stores its record directly, while setting a plain Point translates the
 * whole camera so that its location lands on that point. Reading goes the other way: the current
 * record is wrapped in a private CameraGeom placed at the camera location, and it displays as a
 * green vertex. Tags live in a field that deserialization resets to an empty set, and the tag
 * dependency hooks hand off to ITaggable's static helpers. The name is a fixed localized string,
 * and setName has no effect.
 */
package eltabex.domain.view;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.Intl;
import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.tags.ITaggable;
import eltabex.domain.tags.Tag;

import melvotra.geometry.Util3D;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.IPointOptimizer;
import melvotra.geometry.objs.Point;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.geometry.objs.transform.ITransform;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.geometry.objs.transform.TransformUtil;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayProps;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.nativebuffered.CameraRecord;
import melvotra.scene3d.nativebuffered.OrthoCamera;
import melvotra.util.EmptyTask;
import melvotra.util.Task;

public class CameraState extends AViewGeomProp<CameraRecord> implements ITaggable, INamed {
    static final long serialVersionUID = 1L;

    /**
     * Starts as the shared immutable empty set, so tags are changed by replacing the whole set
     * through setTags, not by adding to it.
     */
    private Set<Tag> d_tags = Collections.emptySet();

	public CameraState( CameraRecord record ) {
		super( record );
	}

	/**
	 * A stream with no value for d_tags leaves it null after defaultReadObject, so it is reset
	 * here and getTags returns an empty set instead of null.
	 */
	private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException {
	    in.defaultReadObject();
	    if ( d_tags == null ) 
    	    d_tags = Collections.emptySet();
	}

	@Override
	public CameraState clone() {
	    return (CameraState)super.clone();
	}

	@Override
	public String getName() {
		return Intl.intl("Viewpoint");
	}
	
	@Override
	public void setName( String id ) {
		// ignore
	}
	
	@Override
	public void setGeom( IGeomNode geom ) {
	    // Flattens the node and passes its local geometry on to the IGeom overload below.
	    setGeom( geom.flatten().getLocalGeom() );
	}
	
	public void setGeom( IGeom geom ) {
		// Geometry that is neither a CameraGeom nor a Point is ignored and leaves the camera
		// unchanged.
		if ( geom instanceof CameraGeom ) {
			set(((CameraGeom)geom).record);
		} else if ( geom instanceof Point ) {
		    Point p = (Point)geom;
		    // This is the translation from the current camera location to the new point; applying
		    // it to both loc and ref moves the camera without turning it.
		    Vector3d moveDir = Util3D.vector( get().loc, p.loc );
		    ITransform xform = TransformUtil.translate( moveDir.x, moveDir.y, moveDir.z );
		    // The move goes through CameraGeom.transform so that up is rebuilt, and the recursive
		    // call then takes the CameraGeom branch to store the new record.
		    CameraGeom newGeom = getCameraGeom().transform( xform.getInfo(), 1 );
		    setGeom( newGeom );
		}
	}
	
	@Override
	public IGeomNode getGeom() {
		return GeomNodeUtil.newNode( getCameraGeom() );
	}

	private CameraGeom getCameraGeom() {
	    // A new wrapper is built on each call; no geometry is cached between calls.
	    return new CameraGeom( get() );
	}

	public CameraRecord getCameraRecord() {
	    // Returns the stored record itself, reached through the wrapper.
	    return getCameraGeom().record;
	}

	public ViewMode getViewMode() {
	    // An orthographic frustum means a 2D view, and any other frustum type is treated as 3D.
	    return ( get().frustum instanceof OrthoCamera.FrustumRecord ) ? ViewMode.MV_2D : ViewMode.MV_3D;
	}

	@Override
	public DisplayGeom getDisplayGeom( IDisplayProps props ) {
		return new DisplayGeom( getGeom(), new IPrimProps.Vertex( Color.GREEN, 10 ) );
	}

    /**
     * A Point at the camera location that also carries the full record, so that pooling and
     * transforms keep ref, up, zoom and frustum along with the location.
     */
    private static class CameraGeom extends Point {
        private static final long serialVersionUID = -2076150722662797833L;
        
        public final CameraRecord record;
  
        public CameraGeom(CameraRecord record) {
            super(record.loc);
            this.record = record;
        }
        
        @Override
        public CameraGeom optimize( IPointOptimizer pool ) {
            Point3d loc = pool.getExisting( record.loc );
            Point3d ref = pool.getExisting( record.ref );
            // If the pool already holds these exact point objects, no copy is made; otherwise a
            // record is built that shares the pooled points.
            if ( loc == record.loc && ref == record.ref ) return this;
            CameraRecord rec = new CameraRecord( loc, ref, record.up, record.zoom, record.zoomLoc, record.near, record.far, record.frustum );
            return new CameraGeom( rec );
        }
        
        @Override
        public CameraGeom transform( TransformInfo ti, int options ) {
            // Identity transforms return the same instance, so the callers' identity checks still
            // hold.
            if ( ti.isIdentity() ) return this;
            
            ITransform.ITransformer xform = ti.getTransformer();
            
            Point3d loc = xform.transformNew( record.loc );
            Point3d ref = xform.transformNew( record.ref );
            
            Vector3d up = xform.transformNew( record.up );
            Vector3d view = Util3D.vector( loc, ref );
            // right = view × up, and up is then replaced by right × view, which is the part of up
            // perpendicular to view, scaled by |view|². For example, with view (0,0,-1) and up
            // (0,1,1), this gives up (0,1,0).
            Vector3d right = Util3D.cross( view, up );
            up.cross( right, view );
            double upLen = Util3D.safeNormalize( up, 1e-06 );
            
            // null up vector ==> degenerate view direction
            if ( upLen == 0 ) return this;
            
            // Zoom, zoomLoc, near, far and the frustum are copied unchanged; only loc, ref and up
            // are transformed.
            return new CameraGeom( new CameraRecord( loc, ref, up, record.zoom, record.zoomLoc, record.near, record.far, record.frustum ) );
        }
    }

    @Override
    public boolean isEquiv( Object obj ) {
        // Equivalence is object identity only.
        return this == obj;
    }

    @Override
    public void takeDepSnapshot( DepList deps ) {
        ITaggable.addTagsToDepSnapshot(this, deps);
    }

    @Override
    public <T extends IPyroObject> void removeInvalidReplacements( T old, Set<T> objs ) {
        ITaggable.removeInvalidTagReplacements( old, objs );
    }

    @Override
    public Task taskReplaceDep( IPyroObject old, IPyroObject replacement ) {
        return ITaggable.taskReplaceTagDep(old, replacement, this );
    }

    @Override
    public Task taskUpdateDep( IPyroObject dep, Collection<Object> changes ) {
        // Changes to a dependency need no update work, so an empty task is returned.
        return EmptyTask.INSTANCE;
    }

    @Override
    public Set<Tag> getTags() {
        return d_tags;
    }

    @Override
    public void setTags( Set<Tag> tags ) {
       d_tags = tags;
       // The set is replaced first and the change event is fired afterwards, so listeners read the
       // new tags.
       changedEvt();
    }

}
