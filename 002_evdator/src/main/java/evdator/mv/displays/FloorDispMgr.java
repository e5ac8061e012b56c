/*
 * Adds per-floor clipping hulls as cull boxes to every import scene. Each floor's hull is computed
 * and cached in an insertion-ordered identity map. A visibility toggle adds or removes just that
 * hull, while a structural change discards and rebuilds all hulls. When no floor is visible, an
 * accept-none hull is pushed as well. The manager creates no displays of its own, so its display
 * and scene hooks have empty bodies.
 */
package evdator.mv.displays;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

import melvotra.geometry.ConvexHull;
import melvotra.scene3d.IDisplayMgr;
import melvotra.scene3d.nativebuffered.ModelScene;
import melvotra.scene3d.transformpreview.EmptyTransformPreview;
import melvotra.scene3d.transformpreview.ITransformPreview;
import melvotra.util.EventChannel;
import melvotra.util.Events;
import melvotra.util.Filters;
import melvotra.util.LinkedIdentityHashMap;

import evdator.data.EvdatorData;
import evdator.data.schematics.Floor;
import evdator.data.schematics.FloorComposite;

/**
 * <p>Manages clipping regions for the currently active floors
 */
public class FloorDispMgr implements IMerlinDispMgr<Floor>
{
	private final EvdatorData d_data;
	private final Collection<ModelScene> d_importScenes;
	/**
	 * Keyed by identity, so a removal gets back the same hull instance that was added to the
	 * scenes.
	 */
	private final Map<Floor,ConvexHull> d_floorCRMap =new LinkedIdentityHashMap<>();
	
	public FloorDispMgr(EvdatorData data, Collection<ModelScene> importScenes)
	{
		d_data=data;
		d_importScenes=importScenes;
		
		// Hulls must exist before events arrive, because the visibility-only path skips floors
		// missing from the map.
		addFloorClipRegions(getAllFloors());
	}

	private Collection<Floor> getAllFloors() {return d_data.floors.getMembers(Floor.class);}
	
	@Override
	public Predicate<Floor> getFilter() {return Filters.acceptAll();}
	@Override
	public Class<Floor> getType() {return Floor.class;}

	@Override
	public void getScenes(Consumer<ModelScene> scenes) {}
	@Override
	public void getScenes(Floor obj, Consumer<ModelScene> scenes) {}
	
	@Override
	public void update(Events events)
	{
		for(EventChannel<? extends Floor> channel : events.getAffectedChannels(Floor.class))
		{
			// Added or removed floors, or any change other than visibility and active-floor, force
			// a full rebuild. A channel with only active-floor changes takes the visibility
			// branch.
			if(channel.hasAddedObjs() || channel.hasRemovedObjs() ||
					!channel.getChangedNotOfType(EvdatorData.VISIBILITY, FloorComposite.ACTIVE_FLOOR_CHANGED).isEmpty())
			{
				updateAll();
			}
			else //the only change is visibility
			{
				updateClipVisibility(channel.getChangedObjs(EvdatorData.VISIBILITY));
			}
		}
	}
	
	@Override
	public void updateVisibility(Collection<? extends Floor> objs) {/*unused, we deal with floor stuff internally*/}

	@Override
	public void updateAll()
	{
		// The keys are copied first because removeFloorClipRegions removes entries from this map
		// as it goes.
		removeFloorClipRegions(new ArrayList<Floor>(d_floorCRMap.keySet()));
		addFloorClipRegions(getAllFloors());
		updateClipVisibility(getAllFloors());
	}
	
	private void addFloorClipRegions(Collection<? extends Floor> floorsSet)
	{
		Floor[] floors=floorsSet.toArray(new Floor[floorsSet.size()]);
		// The loop pairs hulls[i] with floors[i], so it relies on the returned array matching the
		// input order and length.
		ConvexHull[] hulls=d_data.floors.getClippingRegions(floors);
		for(int i=0; i<floors.length; i++) {d_floorCRMap.put(floors[i], hulls[i]);}
		
		updateClipVisibility(floorsSet);
	}
	
	private void removeFloorClipRegions(Collection<? extends Floor> floors)
	{
		for(Floor floor : floors)
		{
			ConvexHull ch=d_floorCRMap.remove(floor);
			// Floors that were never given a hull are skipped.
			if(ch==null) {continue;}
			
			removeCullBox(ch);
		}
	}
	
	private void updateClipVisibility(Collection<? extends Floor> floors)
	{
		for(Floor floor : floors)
		{
			ConvexHull ch=d_floorCRMap.get(floor);
			if(ch==null) {continue;}
			
			if(floor.isVisible()) {addCullBox(ch);}
			else {removeCullBox(ch);} //& therefore it is hidden
		}
		
		// Scans all floors, not just the changed ones. For example, hiding the last visible floor
		// adds ACCEPT_NONE, and showing any floor removes it again.
		boolean anyVis=false;
		for(Floor floor : d_data.floors.getMembers(Floor.class))
		{
			if(floor.isVisible())
			{
				anyVis=true;
				break;
			}
		}
		
		if(!anyVis) {addCullBox(ConvexHull.ACCEPT_NONE);}
		else {removeCullBox(ConvexHull.ACCEPT_NONE);}
	}
	
	private void addCullBox(ConvexHull ch)
	{
		// Every import scene gets the same hull instance, which removeCullBox later passes back to
		// each scene.
		for(ModelScene ms : d_importScenes)
		{
			ms.addCullBox(ch);
		}
	}
	
	private void removeCullBox(ConvexHull ch)
	{
		for(ModelScene ms : d_importScenes)
		{
			ms.removeCullBox(ch);
		}
	}

	@Override
	public void addDisplays(Collection<? extends Floor> objs) {/*unused*/}
	@Override
	public void updateDisplays(Collection<? extends Floor> objs) {/*unused*/}
	@Override
	public void removeDisplays(Collection<? extends Floor> objs) {/*unused*/}
	@Override
	public void removeAll() {/*unused*/}
	
	@Override
	public void addToScene(Collection<? extends Floor> obj) {/*unused*/}
	@Override
	public void removeFromScene(Collection<? extends Floor> obj) {/*unused*/}

	@Override
	public ITransformPreview getTransformPreview(IDisplayMgr<? super Floor> copyMgr,
			Collection<? extends Floor> objs, boolean copyMode)
	{
		// There are no floor displays here to animate, so no preview is given.
		return EmptyTransformPreview.INSTANCE;
	}
}
