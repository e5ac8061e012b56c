/*
 * Context-menu and double-click action that opens the flow element manager dialog. It is enabled
 * when the selection satisfies isSingleExclusive for FlowElement and FlowElementRoot, rechecked on
 * selection changes, model resets and model loads. Running it delegates to
 * EditFlowElementsMgrOp.showDlg, which starts the dialog on the first selected flow element, or on
 * none.
 */
package evdator.feature.flowpaths;

import java.util.Collection;
import java.util.Collections;

import melvotra.gui.IDomainObject;
import melvotra.util.Events;
import melvotra.util.GroupedSequence;
import melvotra.util.IEventObserver;
import melvotra.util.IEventRecord;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.UIHook;
import evdator.data.EvdatorData;
import evdator.feature.comps.IContextMenuItem;
import evdator.feature.comps.IDefaultAction;

public class EditFlowElementOp extends AMerlinOp implements IContextMenuItem, IDefaultAction, IEventObserver {

  final UIHook uiHook =
      new UIHook(this, Intl.intl("&Edit Flow Element...,-,Edit flow element properties"));
  
  @Override
  public void run(EvdatorApp app, EvdatorData md) {
    EditFlowElementsMgrOp.showDlg(app, md);
  }
  
  @Override
  public void update(Events events) {
    IEventRecord<IDomainObject> changelog = events.getEvents(IDomainObject.class);
    if (changelog.containsChange(EvdatorData.SELECTION_CHANGED) ||
        changelog.containsChange(EvdatorData.MODEL_RESET) ||
        changelog.containsChange(EvdatorData.MODEL_LOADED)) {
      EvdatorData md = EvdatorApp.getAppData();
      assert md != null;
      updateEnabled(md);
    }
  }
  
  private void updateEnabled(EvdatorData md) {
    setEnabled(md.selection.isSingleExclusive(FlowElement.class,
        FlowElementRoot.class));
  }
  
  @Override
  public Collection<UIHook> getDoubleClickActions() {
    // The same hook doubles as the double-click action, so double-clicking runs this op under the
    // same enabled state as the menu item.
    return Collections.singleton(uiHook);
  }
  
  @Override
  public void addContextMenuItem(GroupedSequence root) {
    root.getNode("create").add(uiHook);
  }
}
