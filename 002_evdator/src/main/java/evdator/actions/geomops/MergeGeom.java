package evdator.actions.geomops;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.function.Consumer;

import melvotra.util.LinkedIdentityHashSet;

import evdator.Intl;
import evdator.actions.ConvertToRoom;
import evdator.actions.ConvertToRoom.ConvertedRoom;
import evdator.actions.UIHook;
import evdator.data.schematics.geom.ISchematicComp;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.geom.Geometry;

public class MergeGeom extends ANewGeomBoolOp {
	public static final UIHook UI_HOOK = new UIHook(
		new MergeGeom(),
		Intl.intl("&Merge Rooms,M,Merge Selected Rooms,Merge the selected, touching rooms together.")
	);
	
	@Override
	protected String getOpName() {
		return Intl.intl("Merge");
	}
    
    @Override
    protected boolean performOp(
    	Set<? extends ISchematicRoom> selGeom,
    	Collection<ISchematicComp> resultToAdd,
    	Collection<ISchematicRoom> resultToRemove,
    	Consumer<SchematicRoom> toClean
    ) {
    	// note: data retrieval, merging, and model updates are done in 3 separate phases.
    	Set<ConvertedRoom> open = new LinkedIdentityHashSet<>();
    	
    	for( ISchematicRoom room : selGeom ) {
    		// Conversion is given the whole selection. A null result means the room takes no part
    		// in the merge.
    		ConvertedRoom cr = ConvertToRoom.convertToRoom( room, true, selGeom );
    		if( cr != null )
    			open.add( cr );
    	}
    	
    	// At least two converted rooms are needed for any merge to happen.
    	if( open.size() <= 1 )
    		return false;
    	
    	boolean overallModified = false;
    	
    	// run the merge operation... this has to be split into sets of rooms that
    	// are merged together
    	while( !open.isEmpty() ) {
    		// The first remaining room seeds a group that absorbs every other room it can be
    		// merged with.
    		ConvertedRoom mergeRoom = open.iterator().next();
    		open.remove( mergeRoom );
    		
    		Set<ConvertedRoom> merged = new LinkedIdentityHashSet<>();
    		merged.add( mergeRoom );
    		
    		// if operations were successful, see if we can merge other rooms...
    		boolean modified = true;
    		// Passes repeat until nothing more merges. For example, with seed A and open rooms C
    		// and B, where C touches only B: the first pass fails on C and merges B, and the
    		// second pass then merges C.
    		while( modified ) {
    			modified = false;
    			
    			Iterator<ConvertedRoom> mergeIt = open.iterator();
    			while( mergeIt.hasNext() ) {
    				ConvertedRoom nextMergeRoom = mergeIt.next();
    				
    				// A seed that disallows modifications absorbs nothing and ends up as a group
    				// of one.
    				if( mergeRoom.room.getModificationsAllowed() ) {
    					if( mergeRoom.room.add(nextMergeRoom.room) ) {
    						modified = true;
    			
    						// room is merged -- remove from queue, add to merged list
    						mergeIt.remove();
    						merged.add( nextMergeRoom );
    					}
    				}
    			}
    		}
    		
    		// merged rooms
    		if( merged.size() > 1 ) {
    			overallModified = true;
    			applyProps( mergeRoom.room, merged );
    		
    			resultToAdd.add( mergeRoom.room );
    			toClean.accept( mergeRoom.room );
    			
    			for( ConvertedRoom mergedRoom : merged ) {
    				// The sources of all rooms in the group are removed, including the seed's. The
    				// seed's converted room takes their place.
    				resultToRemove.add( mergedRoom.source );
    				// Doors from every room in the group are added, not only the seed's doors.
    				resultToAdd.addAll( mergedRoom.doors );
    			}
    		}
    	}
    	
    	return overallModified;
    }
    
    /**
     * Applies properties from one of the source rooms to the merged room.
     */
    private static void applyProps( ISchematicRoom room, Collection<ConvertedRoom> merged ) {
    	ISchematicRoom baseGeom = getBaseGeom( merged );
    	room.setName( baseGeom.getName() );
    	room.setColor( baseGeom.getColor() );
    	room.setOpacity( baseGeom.getOpacity() );
    	room.setVisible( baseGeom.isVisible() );
    }
    
    /**
     * Picks the source SchematicRoom with the largest area. Sources of other types are skipped,
     * and maxArea starts below zero so even a zero-area room can be picked. If no source
     * qualifies, the group's first entry is used.
     */
    private static ISchematicRoom getBaseGeom( Collection<ConvertedRoom> mergedGeoms ) {
    	// returns the largest geom
    	ISchematicRoom largest = null;
    	double maxArea = -Double.MAX_VALUE;
    	
    	for( ConvertedRoom cr : mergedGeoms ) {
    		if( !(cr.source instanceof SchematicRoom) ) continue;
    		
    		double area = ((SchematicRoom )cr.source).getArea().getValue( Geometry.AREA_UNIT );
    		if( area > maxArea ) {
    			maxArea = area;
    			largest = cr.source;
    		}
    	}
    	if( largest != null ) return largest;
    	
    	// fallback, use first entry
    	return mergedGeoms.iterator().next().source;
    }
}
