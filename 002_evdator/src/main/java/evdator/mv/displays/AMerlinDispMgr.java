/*
 * Keeps one display per model object of a given type and carries object changes into the scenes
 * that show them. A scene provider lists the candidate scenes and filters which objects belong to
 * each. Displays are created through the subclass hook and kept in a map from object to display,
 * which is the only record of which objects have displays. update narrows an event batch to this
 * type and filter, then adds, removes and refreshes displays, and re-applies visibility to every
 * object if a display filter changed for this type or a supertype.
 */
package evdator.mv.displays;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import melvotra.scene3d.nativebuffered.IDisplayable;
import melvotra.scene3d.nativebuffered.ModelScene;
import melvotra.util.EventChannel;
import melvotra.util.Events;
import melvotra.util.Filters;
import melvotra.util.IEventRecord;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.theUtil;

import evdator.data.DisplayFilter;
import evdator.data.EvdatorData;
import evdator.mv.displays.scenefinders.ISceneProvider;

public abstract class AMerlinDispMgr<MerlinT, DispT extends IMerlinDisplay> implements IMerlinDispMgr<MerlinT> {
    private final EvdatorData d_md;

    private final Class<MerlinT> d_type;
    private final Predicate<MerlinT> d_filter;
    private final ISceneProvider<MerlinT> d_sceneFinder;

    /**
     * Its keys are exactly the objects that currently have a display: addDisplays asserts that an
     * object is absent before creating one, and removeDisplays asserts that it was present.
     */
    private final Map<MerlinT, DispT> d_dispMap;

    public AMerlinDispMgr(EvdatorData md, Class<MerlinT> type, ISceneProvider<MerlinT> sceneFinder) {
        this(md, type, Filters.acceptAll(), sceneFinder);
    }

    public AMerlinDispMgr(EvdatorData md, Class<MerlinT> type, Predicate<MerlinT> filter,
                          ISceneProvider<MerlinT> sceneFinder) {
        d_dispMap = new LinkedIdentityHashMap<>();
        d_md = md;
        d_sceneFinder = sceneFinder;
        d_type = type;
        d_filter = filter;
    }

    public ISceneProvider<MerlinT> getSceneProvider() {
        return d_sceneFinder;
    }

    @Override
    public void getScenes(Consumer<ModelScene> scenes) {
        d_sceneFinder.getPossibleScenes().forEach(scenes);
    }

    @Override
    public void getScenes(MerlinT obj, Consumer<ModelScene> scenes) {
        final ModelScene scene = d_sceneFinder.getScene(obj);
        // A null scene means the object is shown nowhere, and the consumer is not called.
        if (scene != null) scenes.accept(scene);
    }

    public EvdatorData getData() {
        return d_md;
    }

    @Override
    public Class<MerlinT> getType() {
        return d_type;
    }

    protected abstract DispT createDisplay(MerlinT obj, boolean visEnabled, boolean selected);

    @Override
    public Predicate<MerlinT> getFilter() {
        return d_filter;
    }

    /**
     * Flattens every display's renderable objects into one list, since a single display can own
     * several, such as geometry plus a label.
     */
    protected List<IDisplayable> getDisplays(Collection<DispT> disps) {
        java.util.List<IDisplayable> displays = new ArrayList<>(disps.size());
        for (DispT obj : disps) {
            displays.addAll(Arrays.asList(obj.getDisplayObjs()));
        }
        return displays;
    }

    protected void addDisplays(ModelScene scene, Collection<? extends MerlinT> objs, Collection<DispT> disps) {
        scene.addObjects(getDisplays(disps));
    }

    protected void removeDisplays(ModelScene scene, Collection<DispT> disps) {
        scene.removeObjects(getDisplays(disps));
    }

    @Override
    public void updateAll() {
        updateDisplays(getObjs());
    }

    public DispT getDisplay(MerlinT obj) {
        return d_dispMap.get(obj);
    }

    public Collection<DispT> getDisplays() {
        return d_dispMap.values();
    }

    public Collection<MerlinT> getObjs() {
        return d_dispMap.keySet();
    }

    @Override
    public void update(Events events) {
        // Only events for this manager's type that pass its filter are handled, so objects
        // rejected by the filter never get displays here.
        IEventRecord<MerlinT> oevts = events.getEvents(getType()).filter(d_filter);

        // Adds run before removals and refreshes so the later steps find the new displays; removed
        // objects no longer have a display, so updateDisplays skips them.
        addDisplays(oevts.getAddedObjs());
        removeDisplays(oevts.getRemovedObjs());
        updateDisplays(oevts);
        updateVisIfModified(events);
    }

    private boolean testUpdateVis(Events events) {
        // A change counts when a changed key is a Class that the managed type can be assigned to.
        // A change recorded for the managed type or any of its supertypes triggers the pass, while
        // non-Class keys and unrelated classes do not.
        for (EventChannel<? extends DisplayFilter> channel : events.getAffectedChannels(DisplayFilter.class)) {
            Set<Object> changedTypes = channel.getChanges();
            for (Object type : changedTypes)
                if (type instanceof Class && ((Class) type).isAssignableFrom(getType()))
                    return true;
        }
        return false;
    }

    public void updateVisIfModified(Events events) {
        // When triggered, visibility is recomputed for every managed object, not just the changed
        // ones.
        if (testUpdateVis(events))
            updateVisibility(getObjs());
    }

    @Override
    public void addDisplays(Collection<? extends MerlinT> objs) {
        if (objs.isEmpty()) return;

        for (ModelScene scene : d_sceneFinder.getPossibleScenes()) {
            // Each scene receives only the objects its filter accepts. An object accepted by no
            // scene gets no display, and because of the assertion below, each object is expected
            // to pass the filter of at most one scene.
            Collection<MerlinT> sobjs = theUtil.filter(objs, getType(), d_sceneFinder.getFilter(scene));
            java.util.List<DispT> displays = new ArrayList<>(sobjs.size());
            for (MerlinT obj : sobjs) {
                assert !d_dispMap.containsKey(obj);
                // The initial visibility and selection are read from the data when the display is
                // created.
                DispT disp = createDisplay(obj, isVisible(obj), isSelected(obj));
                d_dispMap.put(obj, disp);
                displays.add(disp);
            }
            addDisplays(scene, sobjs, displays);
        }
    }

    @Override
    public void removeDisplays(Collection<? extends MerlinT> objs) {
        if (objs.isEmpty()) return;

        List<DispT> disps = new ArrayList<>(objs.size());
        for (MerlinT obj : objs) {
            // Every object must already have a display, and its entry is dropped from the map
            // before the display leaves the scenes.
            DispT disp = d_dispMap.remove(obj);
            assert disp != null;
            disps.add(disp);
        }
        // Displays are removed from every possible scene, because the map does not record which
        // scene holds each one.
        for (ModelScene scene : d_sceneFinder.getPossibleScenes()) {
            removeDisplays(scene, disps);
        }
    }

    protected void updateDisplays(IEventRecord<? extends MerlinT> events) {
        Set<? extends MerlinT> visObjs = events.getChangedObjs(EvdatorData.VISIBILITY);
        Set<? extends MerlinT> selObjs = events.getChangedObjs(EvdatorData.SELECTION_CHANGED);
        Set<? extends MerlinT> genObjs = events.getChangedNotOfType(EvdatorData.SELECTION_CHANGED, EvdatorData.VISIBILITY);

        // Objects with a general change are refreshed fully by updateDisplay, which also sets
        // selection and visibility, so they are removed from the other two sets to avoid doing
        // that twice. Example: visibility {A,B} and general {B} leave visibility {A}, and B is
        // handled only in the general pass.
        if (!genObjs.isEmpty()) {
            Set<MerlinT> tobjs = new LinkedIdentityHashSet<>(visObjs);
            tobjs.removeAll(genObjs);
            visObjs = tobjs;

            tobjs = new LinkedIdentityHashSet<>(selObjs);
            tobjs.removeAll(genObjs);
            selObjs = tobjs;
        }
        updateVisibility(visObjs);
        updateSelection(selObjs);
        updateDisplays(genObjs);
    }

    @Override
    public void updateDisplays(Collection<? extends MerlinT> objs) {
        for (MerlinT obj : objs) {
            DispT disp = getDisplay(obj);
            // Objects without a display, such as those no scene accepted, are skipped.
            if (disp != null) updateDisplay(obj, disp);
        }
    }

    protected void updateDisplay(MerlinT obj, DispT disp) {
        // The display refreshes its own content first; selection and visibility are applied
        // afterward, so they reflect the current data.
        disp.update();
        updateSelection(obj, disp);
        updateVisibility(obj, disp);
    }

    @Override
    public void updateVisibility(Collection<? extends MerlinT> objs) {
        for (MerlinT obj : objs) {
            DispT display = getDisplay(obj);
            if (display != null) updateVisibility(obj, display);
        }
    }

    protected void updateVisibility(MerlinT obj, DispT display) {
        display.setVisible(isVisible(obj));
    }

    protected boolean isVisible(MerlinT obj) {
        return d_md.isVisible(obj);
    }

    protected void updateSelection(Collection<? extends MerlinT> objs) {
        for (MerlinT obj : objs) {
            DispT display = getDisplay(obj);
            if (display != null) updateSelection(obj, display);
        }
    }

    protected void updateSelection(MerlinT obj, DispT display) {
        display.setSelected(isSelected(obj));
    }

    protected boolean isSelected(MerlinT obj) {
        // An object counts as selected when it is selected directly or through a proxy.
        return d_md.selection.isSelected(obj) || d_md.selection.isProxySelected(obj);
    }

    @Override
    public void removeAll() {
        // The key set is copied because removeDisplays deletes map entries while it loops, which
        // would otherwise change the live key set under it.
        removeDisplays(new ArrayList<>(getObjs()));
    }

    /**
     * Looks up existing displays only for objects this scene's filter accepts; objects without a
     * display are skipped, and nothing is created.
     */
    protected List<DispT> getDisplays(ModelScene scene, Collection<? extends MerlinT> objs) {
        Collection<MerlinT> sobjs = theUtil.filter(objs, getType(), d_sceneFinder.getFilter(scene));
        java.util.List<DispT> displays = new ArrayList<>(sobjs.size());
        for (MerlinT obj : sobjs) {
            DispT disp;
            if ((disp = d_dispMap.get(obj)) != null) {
                displays.add(disp);
            }
        }
        return displays;
    }

    @Override
    public void removeFromScene(Collection<? extends MerlinT> objs) {
        // Displays are detached from the scenes but stay in the map, so addToScene can put the
        // same displays back without recreating them.
        for (ModelScene scene : d_sceneFinder.getPossibleScenes()) {
            removeDisplays(scene, getDisplays(scene, objs));
        }
    }

    @Override
    public void addToScene(Collection<? extends MerlinT> objs) {
        for (ModelScene scene : d_sceneFinder.getPossibleScenes()) {
            addDisplays(scene, objs, getDisplays(scene, objs));
        }
    }
}
