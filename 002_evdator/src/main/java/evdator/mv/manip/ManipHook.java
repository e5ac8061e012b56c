package evdator.mv.manip;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import melvotra.geometry.IMutableGeomSrc;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.scene3d.IDisplayMgr;
import melvotra.scene3d.geom.IDisplayableGeomSrc;
import melvotra.scene3d.manip.HandleGroup;
import melvotra.scene3d.manip.IManipListener;
import melvotra.scene3d.manip.ManipEvent;
import melvotra.scene3d.manip.ManipMgr;
import melvotra.scene3d.nativebuffered.ModelScene;
import melvotra.util.Events;
import melvotra.util.IEventRecord;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.FloorSortActions;
import evdator.actions.SubtractAction;
import evdator.actions.UIHook;
import evdator.actions.Undo;
import evdator.data.IRestorable;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.ISchematicComp;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.gui.IPropEditor;
import evdator.gui.PropPanel;
import evdator.mv.ModelView;
import evdator.mv.displays.GlobalDisplayMgr;
import evdator.mv.displays.HandleDispMgr;
import evdator.mv.gui.HandleManipPanel;

/**
 * Binds the handle manipulator functionality to the datamodel. Also bridges the
 * event/interaction API to the UI.
 *
 */
public class ManipHook implements IManipListener {
    private final ModelView d_mv;
    private final ManipMgr d_manipMgr;
    /**
     * Holds the editor shown before a manipulation began, so end() can put it back.
     */
    private IPropEditor d_nullPanel;

    /**
     * Manipulation panel that intentionally replaces the rollout labels of the
     * rest of the UI while in progress.
     */
    private final HandleManipPanel d_handleManipPanel;

    /**
     * @param domain
     *            - Data sent to/from the manipulators.
     * @param mv
     *            - The top-level UI panel.
     * @param dispMgr
     *            - Manages what regular displays are shown.
     * @param handleScene
     *            - The scene used to draw the overlays.
     */
    public ManipHook(final EvdatorData domain, final ModelView mv, final GlobalDisplayMgr dispMgr, final ModelScene handleScene) {
        d_mv = mv;

        // Create the handle mgr.
        HandleDispMgr hdispMgr = new HandleDispMgr(domain, handleScene);

        // Create the manip-mgr
        d_manipMgr = new ManipMgr(domain.getEvents(), EvdatorApp.getApp().getPrefs(), dispMgr, hdispMgr, new ManipMgr.IAppHook() {

            @Override
            public void addSearch(IDisplayableGeomSrc obj) {
                domain.geomLocation.add(obj);
            }

            @Override
            public void removeSearch(IDisplayableGeomSrc obj) {
                domain.geomLocation.remove(obj);
            }

            @Override
            public <T> Set<T> getSelected(Class<T> type) {
                return domain.selection.getSelected(type);
            }

            @Override
            public boolean isResetEvent(Events events) {
                IEventRecord<EvdatorData> merlinEvts = events.getEvents(EvdatorData.class);
                // A model reset or a model load both count as a reset.
                return merlinEvts.containsChange(EvdatorData.MODEL_RESET) || merlinEvts.containsChange(EvdatorData.MODEL_LOADED);
            }

            @Override
            public <T> boolean isSelectionEvent(IEventRecord<T> pevts) {
                return pevts.containsChange(EvdatorData.SELECTION_CHANGED);
            }

            @Override
            public void updateVisibilityIfNeeded(Events events, IDisplayMgr<HandleGroup> handleDispMgr) {
                // Update handle vis if the domain state has been modified.
                ((HandleDispMgr)handleDispMgr).updateVisIfModified(events);
            }
        });

        d_handleManipPanel = new HandleManipPanel(d_manipMgr, d_mv.getRenderComp());

        // Registered last, after d_handleManipPanel and d_mv are set, because the callbacks use
        // both.
        d_manipMgr.addListener(this);
    }

    /**
     * @return The actual manipulation manager itself.
     */
    public ManipMgr getManager() {
        return d_manipMgr;
    }

    /*
     * (non-Javadoc)
     * @see melvotra.scene3d.manip.IManipListener#manipChanged(melvotra.scene3d.manip.ManipEvent)
     */
    @Override
    public void manipChanged(ManipEvent evt) {
        ManipEvent.Type type = evt.getType();
        switch (type) {
            case MANIP_STARTED:
                begin();
                break;

            case HANDLES_MODIFIED:
                updateHandles();
                break;

            case MANIP_ENDED:
                // The previous editor comes back whether or not the manipulation is committed.
                // Only a committed one changes the model.
                end();
                if (evt.isCommitted()) {
                    commit(d_manipMgr.getCurrentManipObj(), evt.getNewNode());
                }
                break;

            default:
                break;
        }
    }

    // Update current manipulator panel to reflect the data for the latest node.
    protected void updateHandles() {
        // HANDLES_MODIFIED can arrive when no manipulation is running. The panel refreshes only
        // during one.
        if (d_manipMgr.isManipulating()) {
            d_handleManipPanel.update();
        }
    }

    // Hook UI.
    protected void begin() {
        // Swap out ribbon panel.
        PropPanel toolPropsPanel = d_mv.getToolPropsPanel();
        // begin and end must alternate. A second begin before end would save the handle panel
        // itself, and end would then never restore the original editor.
        d_nullPanel = toolPropsPanel.getEditor();
        // Refreshed before it is installed, so it shows current data from the start.
        d_handleManipPanel.update();
        toolPropsPanel.setEditor(d_handleManipPanel);
    }

    // Restore the previous editor.
    protected void end() {
        PropPanel toolPropsPanel = d_mv.getToolPropsPanel();
        toolPropsPanel.setEditor(d_nullPanel);
    }

    // Commit the change to the domain model.
    protected void commit(IMutableGeomSrc src, IGeomNode newNode) {
        UIHook.run((Component) null, "ManipListener.commit", new CommitTask(src, newNode), 0);
    }

    /**
     * Operation that commits operation state edits when the transform operation is completed.
     *
     */
    private static class CommitTask extends AMerlinOp {
        private final IMutableGeomSrc d_src;
        private final IGeomNode d_newNode;

        public CommitTask(IMutableGeomSrc src, IGeomNode newNode) {
            d_src = src;
            d_newNode = newNode;
        }

        /*
         * (non-Javadoc)
         * @see evdator.actions.AMerlinOp#run(evdator.EvdatorApp, evdator.data.EvdatorData)
         */
        @Override
        public void run(EvdatorApp app, EvdatorData md) {
            // try-with-resources keeps the write lock held across the undo bookkeeping and every
            // model edit, and releases it on exit or exception.
            try (EvdatorData.WriteLock lock = md.lockWrite()) {
                Undo.begin(Intl.intl("Edit"));

                // The undo entry is recorded before setGeom so it captures the old state. Sources
                // that are not IRestorable get insertEntry_breakChain instead.
                if (d_src instanceof IRestorable) {
                    Undo.insertUndoEntry_restore(md, (IRestorable) d_src);
                } else {
                    Undo.insertEntry_breakChain(md);
                }
                d_src.setGeom(d_newNode);

                List<SchematicRoom> toClean = new ArrayList<>();

                // If this is a room, analyze this and any impacted rooms for changes.
                if (d_src instanceof SchematicRoom) {
                    // subtract reports each affected room through toClean::add. The moved room is
                    // then added once if it was not already reported.
                    SubtractAction.subtract(app, md, 0, toClean::add, (SchematicRoom) d_src);
                    if (!toClean.contains(d_src)) {
                        toClean.add((SchematicRoom) d_src);
                    }
                }

                // This might be within the boundary itself, so just run the analysis
                // on this against all objects.
                if (d_src instanceof ISchematicComp) {
                    // These two checks are independent. A source that is both a room and an
                    // ISchematicComp goes through both steps.
                    FloorSortActions.updateComponentFloors(md, Arrays.asList((ISchematicComp) d_src));
                }

                // Always runs. For sources that are not rooms, toClean is empty.
                SchematicRoom.cleanup(md, toClean);

                // Called inside the lock, so the undo group closes before the lock is released.
                Undo.end(md);
            }
        }
    }
}
