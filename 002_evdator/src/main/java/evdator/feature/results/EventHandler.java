/*
 * Reacts to simulation events by updating the results tree held in app data. Each
 * SimulationBatchBegin, SimulationComplete or SimulationBatchEnd change is handed to the event
 * thread with EventQueue.invokeLater and run there as an operation through UIHook.run, and other
 * event objects are ignored. A batch clears the results root, each completed simulation loads its
 * output and adds it to the root, and the batch end makes the first simulation result visible. All
 * three handlers change the tree while holding the app data write lock, released by
 * try-with-resources.
 */
package evdator.feature.results;

import java.awt.EventQueue;
import java.util.Optional;

import melvotra.util.Events;
import melvotra.util.IEventObserver;

import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.UIHook;
import evdator.data.EvdatorData;
import evdator.feature.EvdatorEvents;
import evdator.feature.results.DataNode.ResultsRoot;
import evdator.feature.results.DataNode.SimulationRoot;

class EventHandler implements IEventObserver {
    /**
     * Held from construction but not read by any handler here; the handlers look the root up
     * through ResultsDataComp.GUID.
     */
    private final ResultsDataComp d_dataComp;

    public EventHandler(ResultsDataComp dataComp) {
        d_dataComp = dataComp;
    }

    @Override
    public void update(Events events) {
        events.getEvents(EvdatorEvents.class).getChanges().forEach(obj -> {
            if(obj instanceof EvdatorEvents.SimulationComplete) {
                final EvdatorEvents.SimulationComplete evt = (EvdatorEvents.SimulationComplete) obj;
                EventQueue.invokeLater(() -> {
                    UIHook.run(
                        null,
                        "results.EventHandler.SimulationComplete",
                        new AMerlinOp() {
                            @Override
                            public void run(EvdatorApp app, EvdatorData md) {
                                handleSimulationComplete(app, md, evt);
                            }
                        },
                        0);
                });
            } else if (obj instanceof EvdatorEvents.SimulationBatchBegin) {
                EventQueue.invokeLater(() -> {
                    UIHook.run(
                        null,
                        "results.EventHandler.SimulationBatchBegin",
                        new AMerlinOp() {
                            @Override
                            public void run(EvdatorApp app, EvdatorData md) {
                                handleBatchBegin(app, md);
                            }
                        },
                        0);
                });
            } else if (obj instanceof EvdatorEvents.SimulationBatchEnd) {
                EventQueue.invokeLater(() -> {
                    UIHook.run(
                        null,
                        "results.EventHandler.BatchEnd",
                        new AMerlinOp() {
                            @Override
                            public void run(EvdatorApp app, EvdatorData md) {
                                handleBatchEnd(app, md);
                            }
                        },
                        0);
                });
            }
        });
    }

    private void handleBatchBegin(EvdatorApp app, EvdatorData data) {
        try (EvdatorData.WriteLock lock = data.lockWrite() ) {
            ResultsRoot root = (ResultsRoot) data.getComponentData(ResultsDataComp.GUID);
            // Clears the previous batch's results so the coming SimulationComplete events fill an
            // empty root.
            root.clear();
        }
    }

    private void handleBatchEnd(EvdatorApp app, EvdatorData data) {
        try (EvdatorData.WriteLock lock = data.lockWrite() ) {
            ResultsRoot root = (ResultsRoot) data.getComponentData(ResultsDataComp.GUID);
            // First in flatten's order; if the batch produced no SimulationRoot nothing is made
            // visible.
            Optional<SimulationRoot> firstResult = root.flatten(SimulationRoot.class).stream().findFirst();
            if (firstResult.isPresent()) {
                firstResult.get().setProperty(EvdatorData.VISIBILITY, true);
            }
        }
    }

    private void handleSimulationComplete(EvdatorApp app, EvdatorData data, EvdatorEvents.SimulationComplete evt) {
        ResultsRoot root = (ResultsRoot) data.getComponentData(ResultsDataComp.GUID);
        try (EvdatorData.WriteLock lock = data.lockWrite()) {
            // The reader gets the event's project data, file and code together with the root's
            // link-path and node-zone-flow nodes, and its result is added under the same lock.
            DataNode output = OutputDataReader.loadSimulationOutput(
                evt.prjData, evt.prjFile, evt.code,
                root.linkPathData, root.nodeZoneFlows);
            root.add(output);
        }
    }
}
