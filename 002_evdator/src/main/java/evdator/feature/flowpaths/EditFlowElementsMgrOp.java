/*
 * Application menu command under the model group that opens the flow element manager dialog. Both
 * showDlg overloads build a FlowElementManager over the model's flow element root and a dialog
 * owned by the main frame using the model's unit system, then defer init and doModal to the AWT
 * event queue. One overload takes the element to show; the other picks the first selected flow
 * element when the deferred task runs, or null if none is selected.
 */
package evdator.feature.flowpaths;

import java.awt.EventQueue;
import java.util.Set;

import melvotra.util.GroupedSequence;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.UIHook;
import evdator.data.EvdatorData;
import evdator.feature.comps.IAppMenuItem;

public class EditFlowElementsMgrOp extends AMerlinOp implements IAppMenuItem {
  
  private final UIHook uiHook = new UIHook(this, Intl.intl(
      "&Edit Flow Elements...,-,Edit flow elements"), FlowElementData.icon_contrast2_sm);
  
  public static void showDlg(EvdatorApp app, EvdatorData md, FlowElement element) {
    FlowElementManager manager = new FlowElementManager(md, (FlowElementRoot) md
        .getComponentData(FlowElementData.GUID));
    FlowElementMgrDlg dlg =
        new FlowElementMgrDlg(app.getMainFrame(), md.getUnitSystem());
    EventQueue.invokeLater(() -> {
      dlg.init(md, manager, element);
      dlg.doModal();
    });
  }
  
  public static void showDlg(EvdatorApp app, EvdatorData md) {
    FlowElementManager manager = new FlowElementManager(md, (FlowElementRoot) md
        .getComponentData(FlowElementData.GUID));
    FlowElementMgrDlg dlg =
        new FlowElementMgrDlg(app.getMainFrame(), md.getUnitSystem());
    EventQueue.invokeLater(() -> {
      Set<FlowElement> selected = md.selection.getSelected(FlowElement.class);
      // The selection is read inside the deferred task, so it reflects the state when the task
      // runs; with several selected elements the set's iteration order decides which one is shown.
      dlg.init(md, manager, selected.iterator()
          .hasNext() ? selected.iterator()
          .next() : null);
      dlg.doModal();
    });
  }
  
  @Override
  public void run(EvdatorApp app, EvdatorData md) {
    showDlg(app, md);
  }
  
  @Override
  public void addMenuItems(GroupedSequence root) {
    root.getNode("model").add(20, uiHook);
  }
}
