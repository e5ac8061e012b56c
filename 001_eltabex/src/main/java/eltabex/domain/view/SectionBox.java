/*
 * Holds any IGeom as the section box of a view, together with an edge color and tags. For display,
 * it collects the face outlines of the geometry, splits each outline curve into segments using the
 * display's curve error, and merges all of them into one line-segment mesh drawn in the box color.
 * Color and tags fall back to green and an empty set when deserialization leaves them null. The
 * name is a fixed localized string, and setName has no effect.
 */
package eltabex.domain.view;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.vecmath.Point3d;

import eltabex.Intl;
import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.tags.ITaggable;
import eltabex.domain.tags.Tag;

import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.ICurve;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.Mesh;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayProps;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.util.EmptyTask;
import melvotra.util.Pair;
import melvotra.util.Task;
import melvotra.util.theUtil;

public class SectionBox extends AViewGeomProp<IGeom> implements INamed, ITaggable {
    static final long serialVersionUID = 1L;

    private Color d_color;

    private Set<Tag> d_tags;
    
    public SectionBox( IGeom geom ) {
    	super( geom );
    	// This is only checked when assertions are enabled: getNumPrims(1) of the geometry must be
    	// at most 6.
    	assert geom.getNumPrims( 1 ) <= 6;
    	d_color = Color.GREEN;
		d_tags = Collections.emptySet();
    }
    
    /**
     * Restores the same defaults the constructor sets when the stream leaves a field null.
     */
    private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        if ( d_color == null ) d_color = Color.GREEN;
        if ( d_tags == null ) {
            d_tags = Collections.emptySet();
        }
    }
    
    public Color getColor() {
    	return d_color;
    }
    
    public void setColor( Color color ) {
    	d_color = color;
    	// The color is stored first and the change event is fired afterwards.
    	changedEvt();
    }

	@Override
	public String getName() {
	    return Intl.intl("Section Box");
	}
	
	@Override
	public void setName( String id ) {
		// ignore
	}

	@Override
	public DisplayGeom getDisplayGeom( IDisplayProps props ) {
		// Edge props use the current color, width 2.0 and a fixed pattern; the props argument
		// supplies only the curve error.
		IPrimProps eprops = new IPrimProps.Edge(d_color,2.0,0xf0f0, 0);

		List<Point3d> verts = new ArrayList<>();
		List<Integer> ixes = new ArrayList<>();
		
		for ( Pair<ICurve,Integer> edge : GeomUtil.getFaceOutlines( get() ) ) {
			Mesh segments = edge.v1.getSegments( props.getCurveError() );
			// Each segment mesh numbers its vertices from 0, so its indices are shifted by the
			// number of vertices already gathered. For example, if the first outline has 4
			// vertices, index 0 of the second outline becomes 4.
			int offset = verts.size();
			verts.addAll( Arrays.asList( segments.vertices ) );
			for ( int i : segments.indices )
				ixes.add( i + offset );
		}
		// mesh type 1: line segments
    	Mesh result = new Mesh( theUtil.toArray( verts, Point3d.class ), theUtil.toIntArray( ixes ), (byte)1 );
        
		// All outlines are returned as one node with a single set of edge props.
		return new DisplayGeom( GeomNodeUtil.newNode( result ), eprops );
	}
	
    @Override
	public void setGeom( IGeomNode geom ) {
	    // Flattens the node and stores its local geometry through the IGeom overload.
	    setGeom( geom.flatten().getLocalGeom() );
	}
	
	public void setGeom( IGeom geom ) {
		set( geom );
	}

	@Override
	public IGeomNode getGeom() {
		return GeomNodeUtil.newNode( getBoxGeom() );
	}
	
	public IGeom getBoxGeom() {
		return get();
	}

    @Override
    public boolean isEquiv( Object obj ) {
        // Equivalence is object identity only.
        return this == obj;
    }

    @Override
    public void takeDepSnapshot( DepList deps ) {
        ITaggable.addTagsToDepSnapshot( this, deps );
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
