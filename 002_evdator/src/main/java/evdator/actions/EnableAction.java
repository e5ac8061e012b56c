package evdator.actions;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

import javax.swing.JOptionPane;

import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.IEventRecord;
import melvotra.util.IFilteredCollection;
import melvotra.util.theUtil;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.data.AMerlinObj;
import evdator.data.Composite;
import evdator.data.ICompElement;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.ASchematicComp;
import evdator.data.schematics.geom.SchematicCorridor;
import evdator.data.schematics.geom.SchematicDoor;
import evdator.data.schematics.geom.SchematicRoom;

/**
 * Enable or disable the selected objects.
 * This also checks for other connected objects that will be enabled or disabled along with them,
 * and asks the user to confirm before changing those.
 */
public class EnableAction extends AMerlinOp implements IEventObserver {
    /**
     * Both hooks are built when the class loads, so two EnableAction instances exist and each
     * registers its own observer.
     */
    public static final UIHook UI_ENABLE_HOOK = new UIHook(
            new EnableAction(true),
            Intl.intl("Enable"));

    public static final UIHook UI_DISABLE_HOOK = new UIHook(
            new EnableAction(false),
            Intl.intl("Disable"));

    /**
     * Is this object an enable operation, or a disable operation?
     */
    private final boolean d_enable;


    /**
     * Create a new EnableAction object.
     * @param enable Is this object an "enable" action? If not, it's a "disable" action.
     */
    public EnableAction(boolean enable) {
        // The flag must be set before updateEnabled runs, because that method reads it.
        d_enable = enable;
        EvdatorApp.getApp().getData().getEvents().addObserver(this);
        updateEnabled();
    }


    @Override
    public void update(Events events) {
        // Update enabled status when the selection or the enabled state changes, or objects are added or removed
        IEventRecord<? extends ICompElement> evts = events.getEvents(ICompElement.class);
        // Only selection, enabled-state, add and remove events can change what updateEnabled
        // computes, so other events are ignored.
        if (evts.hasChangedObjs(EvdatorData.SELECTION_CHANGED, EvdatorData.ENABLED)
                || evts.hasRemovedObjs() || evts.hasAddedObjs()) {
            updateEnabled();
        }
    }


    /**
     * Set this action as enabled or disabled, depending on the contents of the selection.
     */
    private void updateEnabled() {
        EvdatorData md = EvdatorApp.getApp().getData();
        Set<ICompElement> sel = md.selection.getSelected(ICompElement.class);
        Set<Object> sharedProps = Composite.getPropTypes(0, sel);
        if (!sharedProps.contains(EvdatorData.ENABLED)) {
            // None of the selected objects are enableable/disableable
            setEnabled(false);
            return;
        }

        Object val = Composite.getProperty(EvdatorData.ENABLED, sel);
        if (d_enable) {
            // A non-Boolean value means the selection has mixed states, so both actions stay
            // available. Enable is off only when every selected object is already enabled.
            setEnabled(!(val instanceof Boolean) || !((Boolean) val));
        } else {
            // Disable is off only when every selected object is already disabled.
            setEnabled(!(val instanceof Boolean) || ((Boolean) val));
        }
    }


    @Override
    public void run(EvdatorApp app, EvdatorData md) {
        final String undoName = d_enable ? Intl.intl("Enable") : Intl.intl("Disable");
        // Deep selection is used, so members inside selected composites are changed too. The
        // enabled-state check in updateEnabled looks only at the top-level selection.
        Set<ICompElement> sel = md.selection.getDeepSelected(ICompElement.class);

        // This step can wait on a confirmation dialog, so it runs before the write lock is taken,
        // as collectAndValidate requires.
        Optional<Set<ICompElement>> allObjs = collectAndValidate(sel, app, md);

        if (allObjs.isPresent()) {
            try (EvdatorData.WriteLock lock = md.lockWrite()) {
                // Begin and end wrap the change inside the lock, so all selected and connected
                // objects change as one undo step.
                Undo.begin(undoName);
                CompElementActions.setProperty(EvdatorData.ENABLED, allObjs.get(), d_enable);
                Undo.end(md);
            }
        }
    }


    /**
     * Collect all objects to operate on, and validate that it currently might be ok.
     * This should be called without locks.
     * @param sel Selected objects deeply selected.
     * @param app The Merlin app
     * @param md The data object to operate on
     * @return Objects to operate on, or empty if the op should stop.
     */
    private Optional<Set<ICompElement>> collectAndValidate(Set<ICompElement> sel, EvdatorApp app, EvdatorData md) {

        // Collect objects connected to the selected components.
        Collection<ASchematicComp> selectedComponents = theUtil.filter(sel, ASchematicComp.class);
        // A component can reach an object that another component also reaches. The set keeps each
        // object once, in first-reached order.
        Collection<AMerlinObj> connectedObjs = new LinkedHashSet<>();
        for (ASchematicComp comp : selectedComponents) {
            connectedObjs.addAll(comp.getConnObjectsForEnable(md));
        }

        /*
        Only connected objects that support the enabled property, are not already in the
        requested state and are not selected themselves will be enabled/disabled.
         */
        IFilteredCollection<AMerlinObj> connObjs = theUtil.filter(connectedObjs, o -> {
            if (!(o instanceof ICompElement el)) { return false; }
            if (ICompElement.NOT_SUPPORTED.equals(el.getProperty(EvdatorData.ENABLED))) {
                return false;
            } else if (ICompElement.NON_UNIFORM.equals(el.getProperty(EvdatorData.ENABLED))) {
                return false;
            }
            // With both markers excluded, the property is taken to be a Boolean. Any other value
            // throws ClassCastException here.
            boolean enabled = (Boolean) el.getProperty(EvdatorData.ENABLED);
            if (enabled == d_enable) {
                return false;
            }
            // Selected objects change anyway, so only the extra objects are counted and shown in
            // the prompt.
            return !sel.contains(el);
        });

        // With no extra objects, no dialog is shown and the selection alone is returned.
        if (!connObjs.isEmpty()) {
            Collection<SchematicRoom> rooms = theUtil.filter(connObjs, SchematicRoom.class);
            Collection<SchematicCorridor> corridors = theUtil.filter(connObjs, SchematicCorridor.class);
            Collection<SchematicDoor> doors = theUtil.filter(connObjs, SchematicDoor.class);

            // This builds a comma-separated count list, for example 1 room and 2 doors give "1
            // room, 2 doors". Categories with no objects are left out.
            String connObjMsg = "";
            boolean addSep = false;
            if (!rooms.isEmpty()) {
                if (addSep) {
                    connObjMsg += ", ";
                }
                connObjMsg += String.format((rooms.size() == 1) ? Intl.intl("%d room") : Intl.intl("%d rooms"),
                        rooms.size());
                addSep = true;
            }
            if (!corridors.isEmpty()) {
                if (addSep) {
                    connObjMsg += ", ";
                }
                connObjMsg += String.format((corridors.size() == 1) ? Intl.intl("%d stair/ramp") : Intl.intl("%d stairs/ramps"),
                        corridors.size());
                addSep = true;
            }
            if (!doors.isEmpty()) {
                if (addSep) {
                    connObjMsg += ", ";
                }
                connObjMsg += String.format((doors.size() == 1) ? Intl.intl("%d door") : Intl.intl("%d doors"),
                        doors.size());
                addSep = true;
            }


            String msg = String.format(d_enable
                            ? Intl.intl("Other connected objects (%s) will be enabled.\n Do you still want to enable selected objects?")
                            : Intl.intl("Other connected objects (%s) will be disabled.\n Do you still want to disable selected objects?"),
                    connObjMsg);

            String title = d_enable ? Intl.intl("Enable?") : Intl.intl("Disable?");

            // The confirm dialog has to be shown on the UI thread.
            int choice = (Integer) md.ui(() -> JOptionPane.showConfirmDialog(
                    app.getActiveFrame(),
                    msg,
                    title,
                    JOptionPane.YES_NO_OPTION));

            // Both No and closing the dialog cancel the whole operation.
            if (choice != JOptionPane.YES_OPTION) {
                return Optional.empty();
            }
        }

        // Selected objects come first, then the confirmed connected ones. The set drops
        // duplicates.
        Set<ICompElement> collectedObjs = new LinkedHashSet<>(sel);
        connObjs.forEach(o -> collectedObjs.add((ICompElement) o));
        return Optional.of(collectedObjs);
    }
}
