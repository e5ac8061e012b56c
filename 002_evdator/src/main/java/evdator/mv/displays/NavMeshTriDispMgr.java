/*
 * Shows the navigation mesh as a single actor added to the scene at construction, not as one
 * display per object; its filter rejects everything and its per-object hooks do nothing. Events
 * set a dirty flag, and update rebuilds the mesh only when it is both dirty and visible. While
 * hidden it clears the actor's data but stays dirty, so showing it again triggers a rebuild.
 */
package evdator.mv.displays;

import java.util.Collection;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import melvotra.scene3d.IDisplayMgr;
import melvotra.scene3d.nativebuffered.IRenderable;
import melvotra.scene3d.nativebuffered.ModelScene;
import melvotra.scene3d.transformpreview.EmptyTransformPreview;
import melvotra.scene3d.transformpreview.ITransformPreview;
import melvotra.util.EventChannel;
import melvotra.util.Events;
import melvotra.util.Filters;
import melvotra.util.Sets;

import evdator.data.EvdatorData;
import evdator.data.schematics.geom.ISchematicComp;

public class NavMeshTriDispMgr implements IMerlinDispMgr<Object> {
	private final EvdatorData d_data;
	private final NavMeshTriDisplay d_display;
	private boolean d_visible = false;
	private boolean d_dirty = true;

	public NavMeshTriDispMgr(EvdatorData data, ModelScene scene) {
		d_data = data;
		d_display = new NavMeshTriDisplay();
		d_display.setVisible(d_visible);
		scene.addRenderableObjects(new IRenderable[] {d_display});
	}

	/**
	 * The stored flag changes and update runs before the actor is shown, so a dirty mesh is
	 * rebuilt before it becomes visible; a call with the current value does nothing.
	 */
	public void setVisible(boolean b) {
		if (b == d_visible) return;

		d_visible = b;
		update();

		d_display.setVisible(d_visible);
	}

	public void setSelected(boolean b) {
	}

	@Override
	public void update(Events evts) {
		// One MESH_CHANGED on any data channel is enough, so the loop stops at the first one.
		for (EventChannel<? extends EvdatorData> channel : evts.getAffectedChannels(EvdatorData.class)) {
			if (((EventChannel) channel).containsChange(EvdatorData.MESH_CHANGED)) {
				d_dirty = true;
				break;
			}
		}
		
		for (EventChannel<? extends ISchematicComp> channel : evts.getAffectedChannels(ISchematicComp.class)) {
			// A component channel with adds or removes always dirties the mesh; otherwise it does
			// so only when areChangesExclusiveTo rejects the selection-change set.
			if (channel.getAddedObjs().isEmpty() && channel.getRemovedObjs().isEmpty()) {
				// selection changes alone do not affect the mesh
				Set<Object> irrChanges = Sets.fromArrayIHS(EvdatorData.SELECTION_CHANGED);
				if (!channel.areChangesExclusiveTo(new Object[] {irrChanges})) {
					d_dirty = true;
				}
			} else {
				d_dirty = true;
			}
		}
		
		update();
	}

	@Override
	public void updateVisibility(Collection<?> selection) {
	}

	/**
	 * Forces a rebuild regardless of events, still subject to visibility as in update.
	 */
	@Override
	public void updateAll() {
		d_dirty = true;
		update();
	}

	public void update() {
		if (d_dirty) {
			if (d_visible) {
				regenerateDisplay();			
			} else {
				d_display.resetData();
			}
		}
	}

	private void regenerateDisplay() {
		d_display.regenerateDisplay(d_data);
		
		// Cleared only here, after a rebuild; the resetData path in update leaves the flag set.
		d_dirty = false;
	}
	
	public Object getSelectionObj() {
		return null;
	}

	@Override
	@SuppressWarnings("unchecked")
	public Predicate<Object> getFilter() {
		// With type Object and a reject-all filter, isManaged is false for every object.
		return Filters.rejectAll();
	}

	@Override
	@SuppressWarnings("unchecked")
	public Class<Object> getType() {
		return Object.class;
	}

	@Override
	public void getScenes(Consumer<ModelScene> addScenes) {
	}

	@Override
	public void getScenes(Object obj, Consumer<ModelScene> addScenes) {
	}

	@Override
	public void removeAll() {
	}

	@Override
	public void addDisplays(Collection<?> newObjs) {
	}

	@Override
	public void updateDisplays(Collection<?> objs) {
	}

	@Override
	public void removeDisplays(Collection<?> remObjs) {
	}

	@Override
	public void removeFromScene(Collection<?> obj) {
	}

	@Override
	public void addToScene(Collection<?> obj) {
	}

	@Override
	public ITransformPreview getTransformPreview(IDisplayMgr<? super Object> newMgr, Collection<?> copyObjs, boolean keepOriginal) {
		return EmptyTransformPreview.INSTANCE;
	}
}
