/*
 * Holds a draft SourceSink that the placement UI edits through this property-set interface while
 * the user picks a room and point. It listens to application events so that the draft's element
 * stays on an existing SourceSinkElement, falling back to the root's default. create clones a
 * valid draft and appends it to the SourceSink.data root inside a write lock and an undo step.
 * Display previews an unnamed, visible clone of the same draft.
 */
package evdator.feature.sourcesink;

import java.awt.Component;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.IEventRecord;
import melvotra.util.IPropertySet;
import melvotra.util.TypedProp;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.AddObject;
import evdator.actions.UIHook;
import evdator.actions.Undo;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.geom.IMerlinGeomSrc;
import evdator.mv.ModelView;
import evdator.mv.displays.APropsDisplay;
import evdator.util.MerlinProps;

public class SourceSinkBuilder extends MerlinProps implements IEventObserver {
    
    /**
     * Marker passed to firePropChanged once create has handed off its operation.
     */
    public static final Object COMPLETED = new Object();
    public static final Object[] VALID_PROPS =
        {SourceSink.ROOM, SourceSink.ELEMENT};
    
    private final SourceSink sourceSink;
    
    public SourceSinkBuilder() {
        // An empty name makes create assign root.nextName().
        sourceSink = new SourceSink("");
        EvdatorApp.getAppData().getEvents().addObserver(this);
    }
    
    private SourceSinkElement getDefaultElement() {
        EvdatorData vd = EvdatorApp.getAppData();
        SourceSinkElementRoot elementRoot = (SourceSinkElementRoot)
            vd.getComponentData("SourceSinkElement.data");
        return elementRoot.getDefault();
    }

    @Override
    public void update(Events events) {
        // When the draft's element is removed, or when elements are added while the draft has
        // none, the default element is taken; e.g. the first element ever added becomes the
        // draft's element.
        IEventRecord<SourceSinkElement> rec = events.getEvents(SourceSinkElement.class);
        if (rec.getRemovedObjs().contains(sourceSink.get(SourceSink.ELEMENT))) {
            //set to default
            sourceSink.set(SourceSink.ELEMENT, getDefaultElement());
        } else if(!rec.getAddedObjs().isEmpty() && sourceSink.get(SourceSink.ELEMENT) == null) {
                sourceSink.set(SourceSink.ELEMENT, getDefaultElement());
        }
    }
    
    public SourceSink getSourceSink() {
        return sourceSink;
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public <T> void set(IPropertySet.Prop<T> prop, T val) {
        // If the lock is not obtained the write is dropped silently; release runs in finally even
        // when set throws.
        if(!lock()) { return; }
        try {
            // The unchecked cast assumes prop is a TypedProp of SourceSink.
            sourceSink.set((TypedProp<T>) prop, val);
            firePropChanged(prop);
        } finally { release(); }
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public <T> T get(IPropertySet.Prop<T> prop) {
        // Properties that SourceSink does not register fall back to MerlinProps.
        if (prop instanceof TypedProp && SourceSink.PROP_TYPES.has((TypedProp<T>) prop)) {
            return sourceSink.get((TypedProp<T>) prop);
        } else {
            return super.get(prop);
        }
    }
    
    public void setLocation(ISchematicRoom room, Vector3d normal, Point3d location) {
        // All three placement values are written between pause and resume.
        pause();
        set(SourceSink.ROOM, room);
        set(SourceSink.LOCATION, location);
        set(SourceSink.ROOM_NORMAL, normal);
        resume();
    }
    
    public boolean isValid() {
        // A draft needs both a room and an element before it can be previewed or created.
        return get(SourceSink.ROOM) != null && get(SourceSink.ELEMENT) != null;
    }
    
    public void reset() {
        // Only the placement is cleared; the element and name are kept.
        pause();
        set(SourceSink.ROOM, SourceSink.ROOM.defVal);
        set(SourceSink.LOCATION, SourceSink.LOCATION.defVal);
        set(SourceSink.ROOM_NORMAL, SourceSink.ROOM_NORMAL.defVal);
        resume();
    }
    
    public void cancel() {
        reset();
    }
    
    public void create(Component c) {
        // Invalid drafts return at once, without firing COMPLETED.
        if (!isValid()) return;
        
        // A clone is added, so later edits to the draft do not touch the created object.
        final SourceSink sourceSink = this.getSourceSink().clone();
        
        AMerlinOp op = new AMerlinOp() {
            @Override
            public void run(EvdatorApp v, EvdatorData md) {
                SourceSinkRoot root = (SourceSinkRoot) md.getComponentData("SourceSink.data");
                // Without a SourceSink.data root the operation does nothing.
                if(root == null) { return; }

                try(EvdatorData.WriteLock l = md.lockWrite()) {
                    
                    Undo.begin(Intl.intl("New Source/Sink"));
                    
                    //Assign default name if necessary
                    String name = (!sourceSink.getName().isEmpty()) ? sourceSink.getName() : root.nextName();
                    sourceSink.setName(name);

                    // Appended at index members.size(), after all existing members.
                    AddObject.add(md, root, root.getMembers().size(),
                            new SourceSink[] {sourceSink});
                    
                    Undo.end(md);
                }
            }
        };
        UIHook.run(c, SourceSinkBuilder.class.getSimpleName() + ".create", op, UIHook.NO_WAIT_CURSOR);
        
        firePropChanged(COMPLETED);
    }
    
    public static class Display extends APropsDisplay<SourceSinkBuilder> {
        public Display(ModelView mv) { super(mv); }
        @Override
        protected IMerlinGeomSrc constructGeom(SourceSinkBuilder builder) {
            // No preview is drawn until the draft is valid.
            if (!builder.isValid()) return null;
            
            final SourceSink sourceSink = builder.getSourceSink().clone();
            // The preview clone has an empty name and is forced visible whatever the draft's flag.
            sourceSink.setName("");
            sourceSink.setVisible(true);
            
            return sourceSink;
        }
        @Override
        protected Object[] getInterestingChanges() {
            // Properties whose changes the preview reacts to; ROOM is not among them.
            return new Object[] {
                SourceSink.LOCATION,
                SourceSink.ROOM_NORMAL,
                SourceSink.ELEMENT,
            };
        }
    }
}
