/*
 * Adds a menu action that extends the selection to schematic components linked to the selected
 * ones. It observes selection changes and is enabled only while some component is deep-selected.
 * When run, it asks whether to take direct neighbours or the whole reachable graph, computes that
 * set with one of two static helpers, and hands it to the selection model inside an undo block.
 */
package evdator.actions;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.Set;

import javax.swing.JOptionPane;

import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.LinkedIdentityHashSet;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.data.MerlinSelectionModel;
import evdator.data.EvdatorData;
import evdator.data.schematics.ISchematicObj;
import evdator.data.schematics.geom.ISchematicComp;

/**
 * Selects the components connected to the selected components.
 */
public class SelectConnectedComps extends AMerlinOp implements IEventObserver
{
    public static final UIHook UI_HOOK = new UIHook(
        new SelectConnectedComps(),
        Intl.intl("Select Connected Components"));

    private static final String ADJACENT = Intl.intl("Immediately adjacent");
    private static final String ALL = Intl.intl("Entire graph");
    /**
     * Remembers the last confirmed choice so the dialog preselects it next time; a cancelled
     * dialog leaves it unchanged.
     */
    private String d_defOption = ADJACENT;

    public SelectConnectedComps()
    {
        SelectionObserver.add(this, ISchematicComp.class);
        // Sets the initial enabled state, since no selection event has arrived yet.
        update(null);
    }

    @Override
    public void update(Events events)
    {
        EvdatorApp app = EvdatorApp.getApp();
        EvdatorData data = app.getData();
        MerlinSelectionModel sel = data.selection;
        setEnabled(!sel.isDeepEmpty(ISchematicComp.class));
    }

    @Override
    public void run(EvdatorApp app, EvdatorData md)
    {
        String[] optionsList = {ADJACENT, ALL};
        Object selectedOption = JOptionPane.showInputDialog(
            app.getActiveFrame(),
            Intl.intl("Which connected components should be selected?"),
            Intl.intl("Select Connected Components"),
            JOptionPane.QUESTION_MESSAGE,
            null,
            optionsList,
            d_defOption);

        Set<ISchematicComp> comps = md.selection.getDeepSelected(ISchematicComp.class);
        Set<ISchematicComp> connected;
        // Identity comparison works because the dialog returns one of these same constant strings;
        // a cancel returns null and falls to the else branch.
        if (selectedOption == ADJACENT) {
            connected = getAdjacentComps(md, comps);
        } else if (selectedOption == ALL) {
            connected = getConnectedComps(md, comps);
        } else {
            // Cancelled.
            return;
        }
        d_defOption = (String) selectedOption;

        Undo.begin(Intl.intl("Select Connected Components"));
        // Records the current selection before it changes, so undo restores it.
        Undo.insertUndoEntry_restoreSelection(md);
        md.selection.selectAll(connected);
        Undo.end(md);
    }

    public static Set<ISchematicComp> getAdjacentComps(EvdatorData md,
                                                       Collection<? extends ISchematicComp> nodes)
    {
        // Shared neighbours are added once; the seed components appear only if connected to
        // another seed, and non-component connections are skipped.
        Set<ISchematicComp> connected = new LinkedIdentityHashSet<>();
        for (ISchematicComp comp : nodes) {
            Collection<? extends ISchematicObj> x = comp.getConnections();
            for (ISchematicObj y : x) {
                if (y instanceof ISchematicComp) {
                    connected.add((ISchematicComp) y);
                }
            }
        }
        return connected;
    }

    public static Set<ISchematicComp> getConnectedComps(EvdatorData md,
                                                        Collection<? extends ISchematicComp> nodes)
    {
        // Seeding the visited set with the inputs keeps them in the result and stops cycles. With
        // A–B–C and A selected: pop A and add B, pop B and add C (A is already visited), pop C,
        // giving {A, B, C}.
        Set<ISchematicComp> closed = new LinkedIdentityHashSet<>(nodes);
        Deque<ISchematicComp> open = new ArrayDeque<>(nodes);

        while (!open.isEmpty()) {
            ISchematicComp elem = open.pop();
            for (ISchematicObj conn : elem.getConnections()) {
                if (conn instanceof ISchematicComp && closed.add((ISchematicComp) conn)) {
                    open.push((ISchematicComp) conn);
                }
            }
        }
        return closed;
    }
}
