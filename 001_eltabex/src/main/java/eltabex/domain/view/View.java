/*
 * A property-backed view that holds a camera, a section box, clip planes, a navigation tool and
 * tags. Child properties add themselves to the static CHILD_PROPS list when constructed. Setting
 * or removing such a property, or adding or removing a clip plane, attaches or detaches the object
 * by assigning its domain and parent and firing a children event. The property overrides wrap this
 * work in pauseUpdates/resumeUpdates. Cloning deep-copies each child property value, and
 * isCamChanged inspects a batch of events to decide whether the active camera is affected.
 */
package eltabex.domain.view;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import lombok.SneakyThrows;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.PropertyObject;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.tags.ITaggable;
import eltabex.domain.tags.Tag;

import melvotra.util.EmptyTask;
import melvotra.util.EventChannel;
import melvotra.util.Events;
import melvotra.util.IEventRecord;
import melvotra.util.IPropertySet;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Sets;
import melvotra.util.Task;

public class View extends PropertyObject implements ITaggable {
    static final long serialVersionUID = 1L;

    /**
     * The constructor adds every instance to CHILD_PROPS, which is how clone, getMembers and the
     * set/remove overrides know that a property holds a child object.
     */
    public static class ChildProp<T extends IPyroObject> extends IPropertySet.Prop<T> {
        public ChildProp( Object key, T defVal ) {
            super( key, defVal );
            CHILD_PROPS.add( this );
        }
    }
    
    public static enum NavTool {
        SELECT, PAN, ZOOM, ZOOM_BOX, ORBIT, ROAM;
    }
    
    public static final int MAX_CLIP_PLANES = 4;
    
    /**
     * This must be declared before PROP_CAMERA and PROP_SECTION_BOX: their ChildProp constructors
     * add to it during static initialization and would find it null if it came later.
     */
    public static final List<ChildProp<? extends IPyroObject>> CHILD_PROPS = new ArrayList<>();    
    
    /**
     * This property is private and left out of ALL_PROPS. Its default is the shared empty set,
     * which addClipPlane replaces rather than mutates.
     */
    private static final IPropertySet.Prop<Set<ClipPlane>> PROP_CLIP_PLANES = new IPropertySet.Prop<>( 5002, Collections.emptySet() );
    public static final IPropertySet.Prop<CameraState> PROP_CAMERA = new ChildProp<>( 5004, null );
    public static final IPropertySet.Prop<SectionBox> PROP_SECTION_BOX = new ChildProp<>( 5003, null );
    public static final IPropertySet.Prop<Set<Tag>> PROP_TAGS = new IPropertySet.Prop<>( 5006, Collections.emptySet() );
	public static final IPropertySet.Prop<NavTool> PROP_NAV_TOOL = new IPropertySet.Prop<>( 5005, NavTool.SELECT );

	public static final Set<IPropertySet.Prop<?>> ALL_PROPS = Sets.fromArrayHS( new IPropertySet.Prop<?>[]{
	        PROP_SECTION_BOX, PROP_CAMERA, PROP_NAV_TOOL, PROP_TAGS
	} );
	
	public View( String name ) {
		super( name ); 
	}

	@Override
	@SneakyThrows
	public View clone() {
	    // super.clone leaves the clone sharing each child object; the loop puts a cloned child in
	    // its place.
	    View clone = (View)super.clone();
	    for ( ChildProp<? extends IPyroObject> cprop : CHILD_PROPS ) {
	        IPyroObject cval = get(cprop);
	        if ( cval != null ) {
	            IPyroObject newVal = (IPyroObject)cval.clone();
	            // This goes through the superclass directly, so the original child is not detached
	            // from its own view, and the cloned child is not attached here either.
	            clone.removeFromProps( cprop );
	            // A raw cast is needed because the wildcard type of cprop cannot be matched to
	            // newVal.
	            clone.setToProps( (ChildProp)cprop, newVal );
	        }
	    }
	    return clone;
	}

	/**
	 * These bypass the overrides in this class and change only the stored property, with no
	 * addChild or removeChild.
	 */
	private <T> void removeFromProps( IPropertySet.Prop<T> prop ) {
	    super.remove(prop);
	}

	private <T> void setToProps( IPropertySet.Prop<T> prop, T val ) {
	    super.set( prop, val );
	}

	@Override
    public boolean equals( Object obj ) {
	    return obj == this || (obj instanceof View && super.equals(obj));
	}

    @Override
    public <T> T set( IPropertySet.Prop<T> prop, T value ) {
    	pauseUpdates();
    	T old = super.set(prop,value);
    	// The check is by identity, so setting the same child again fires no child events.
    	// Replacing camera A with camera B detaches A and then attaches B.
    	if ( prop instanceof ChildProp && old != value ) {
    		if ( old != null ) removeChild((IPyroObject)old);
    		if ( value != null ) addChild((IPyroObject)value);
    	}
    	resumeUpdates();
    	return old;
    }

    @Override
    public <T> T remove( IPropertySet.Prop<T> prop ) {
    	pauseUpdates();
    	T old = super.remove( prop );
		// Removing an unset child property finds old null and detaches nothing.
		if ( prop instanceof ChildProp && old != null ) {
			removeChild((IPyroObject)old);
		}
    	resumeUpdates();
    	return old;
    }
    
    protected void addChild( IPyroObject obj ) {
        // The child takes this view's current domain and has this view as its parent.
        obj.setDomain( getDomain(), this );
        changedEvt( PyroMod.EVT_CHILDREN_ADDED );
    }

    protected void removeChild( IPyroObject obj ) {
        obj.setDomain( null, this );
        changedEvt( PyroMod.EVT_CHILDREN_REMOVED );
    }
    
	public boolean isDefinedClipPlanes() {
		return isDefined( PROP_CLIP_PLANES );
	}
	
	public void addClipPlane( ClipPlane plane ) {
	    Set<ClipPlane> planes = get( PROP_CLIP_PLANES );
	    // A plane that is already present is ignored, so it is not attached twice.
	    if ( planes.contains( plane ) ) return;
	    if ( planes.isEmpty() ) {
	    	// The default value is the shared empty set, so the first plane creates an
	    	// identity-based, insertion-ordered set and stores it. Later planes are added to that
	    	// set in place.
	    	planes = new LinkedIdentityHashSet<>();
	    	planes.add( plane );
	    	set( PROP_CLIP_PLANES, planes );
	    } else planes.add( plane );
	    addChild( plane );
	}

	public void removeClipPlane( ClipPlane plane ) {
	    Set<ClipPlane> planes = get( PROP_CLIP_PLANES );
	    if ( !planes.remove( plane ) ) return;
		// Removing the last plane drops the property, so get falls back to the empty default and
		// the next addClipPlane creates a new set.
		if ( planes.isEmpty() ) remove( PROP_CLIP_PLANES );
		removeChild( plane );
	}

	public Set<ClipPlane> getClipPlanes() {
		return get( PROP_CLIP_PLANES );
	}
	
	 @Override
    public Collection<? extends IPyroObject> getMembers() {
	        Set<ClipPlane> clipPlanes = getClipPlanes();
	    // Clip planes come first, followed by the non-null child property values in CHILD_PROPS
	    // order.
	    List<IPyroObject> members = new ArrayList<>( clipPlanes.size() );
	    members.addAll( clipPlanes );
	    for ( ChildProp<? extends IPyroObject> cprop : CHILD_PROPS ) {
	        IPyroObject child = get(cprop);
	        if ( child != null ) members.add( child );
	    }
	    return members;
    }

	private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
	}
	
	public Optional<ViewMode> getViewMode() {
	    CameraState cs = get( PROP_CAMERA );
	    // Without a camera the view mode is unknown, so the result is empty.
	    if ( cs == null ) return Optional.empty();
	    return Optional.of( cs.getViewMode() );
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
        return EmptyTask.INSTANCE;
    }

    @Override
    public Set<Tag> getTags() {
        return get( PROP_TAGS );
    }

    @Override
    public void setTags( Set<Tag> tags ) {
       set( PROP_TAGS, tags );
    }

    /**
     * Returns true on the first match, checking in turn for a model or active view change, a
     * replaced camera on the active view, and then events on cameras whose parent is the active
     * view.
     */
    public static boolean isCamChanged( PyroMod mediator, Events events ) {
        // model or active view changed
        if ( events.getEvents( PyroMod.class )
                .hasChangedObjs( PyroMod.EVT_MODEL_CHANGED ) ||
             events.getEvents( ViewMgr.class )
                .hasChangedObjs( ViewMgr.EVT_ACTIVE_VIEW ) ) return true;
        
        View aview = mediator.getViews().getActiveView();
        
        // camera replaced    
        if ( events.getEvents( View.class )
                .getChangedObjs( View.PROP_CAMERA ).contains( aview ) )
                return true;
        
        // camera's parent replaced
        // camera added (a camera's parent is not assigned until added)
        IEventRecord<CameraState> activeCamEvts = 
                events.getEvents( CameraState.class )
                .filter( cs -> cs.getParent() == aview );
        // A camera counts if it has a general change, has had its parent changed, or has been
        // newly added under the active view.
        if ( activeCamEvts.hasChangedObjs( EventChannel.EVT_GENERAL,
                PyroMod.EVT_PARENT_CHANGED ) ||
                activeCamEvts.hasAddedObjs() ) return true;
        // If none of the event groups mention the active camera, no camera refresh is needed.
        return false;
    }
}
