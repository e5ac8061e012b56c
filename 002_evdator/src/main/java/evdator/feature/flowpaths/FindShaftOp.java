/*
 * Context-menu command that starts from one selected schematic room, asks for an optional
 * connecting flow element and an optional filter element, then replaces the selection with the
 * matching flow paths. It is enabled when isSingleExclusive holds for ISchematicRoom, rechecked on
 * selection change, model reset and model load. After OK, FlowPathUtil finds zones connected to
 * the room through the connection types, then the flow paths of the include types among those
 * zones, all inside one undo step that records the prior selection.
 */
package evdator.feature.flowpaths;

import java.awt.GridBagLayout;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import melvotra.gui.GridBagHelper;
import melvotra.gui.IDomainObject;
import melvotra.gui.guiDialog;
import melvotra.gui.guiPanel;
import melvotra.gui.guiTextField;
import melvotra.util.Events;
import melvotra.util.GroupedSequence;
import melvotra.util.IEventObserver;
import melvotra.util.IEventRecord;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.UIHook;
import evdator.actions.Undo;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.feature.comps.IContextMenuItem;
import evdator.gui.MerlinComboBox;

public class FindShaftOp extends AMerlinOp implements IContextMenuItem, IEventObserver {
  
  final UIHook uiHook = new UIHook(this, Intl.intl(
      "&Select Connected...,-,Select Connected Flowpaths"));
  
  @Override
  public void update(Events events) {
    IEventRecord<IDomainObject> changelog = events.getEvents(IDomainObject.class);
    if(changelog.containsChange(EvdatorData.SELECTION_CHANGED) ||
        changelog.containsChange(EvdatorData.MODEL_RESET) ||
        changelog.containsChange(EvdatorData.MODEL_LOADED)) {
      EvdatorData md = EvdatorApp.getAppData();
      assert md != null;
      updateEnabled(md);
    }
  }
  
  private void updateEnabled(EvdatorData vd) {
    setEnabled(vd.selection.isSingleExclusive(ISchematicRoom.class));
  }
  
  @Override
  public void addContextMenuItem(GroupedSequence root) {
    root.getNode("create").add(uiHook);
  }
  
  @Override
  public void run(EvdatorApp app, EvdatorData vd) {
    // Write and read locks are held for the whole run, including while the modal dialog is open;
    // try-with-resources releases the read lock first, then the write lock.
    try(EvdatorData.WriteLock rl = vd.lockWrite();
        EvdatorData.ReadLock ul = vd.lockRead()) {
      // orElseThrow raises NoSuchElementException if no room is selected; the enabled check
      // normally keeps run from being reached in that state.
      ISchematicRoom selectedRoom = (ISchematicRoom) vd.selection.flatten(ISchematicRoom.class).stream().findFirst().orElseThrow();
      ShaftSelectionWindow shaftChooser = new ShaftSelectionWindow(app, vd, selectedRoom);
      // 1 is the dialog's OK result
      if(shaftChooser.doModal() == guiDialog.OK) {
        // The undo step records the current selection before it is cleared, so undoing brings back
        // what was selected.
        Undo.begin(Intl.intl("Select Connected Flowpaths"));
        Undo.insertUndoEntry_restoreSelection(vd);
        vd.selection.clear();
        
        FlowElementRoot elementRoot =
            (FlowElementRoot) vd.getComponentData(FlowElementData.GUID);
        FlowElement userSpecifiedConnection = shaftChooser.getChosenConnection();
        FlowElement userSpecifiedInclude = shaftChooser.getChosenSearchItem();
        
        // With <None> chosen the connection set is empty rather than null.
        Set<FlowElement> connectionTypes = userSpecifiedConnection != null ?
            Collections.singleton(userSpecifiedConnection) : Collections.emptySet();
        // With <Any> chosen, every flow element under the root becomes an include type, copied
        // into a new HashSet.
        Set<FlowElement> includeTypes = userSpecifiedInclude != null ?
            Collections.singleton(userSpecifiedInclude) : new HashSet<>(elementRoot.flatten(FlowElement.class));
        
        Set<ISchematicRoom> connectedZones = FlowPathUtil.findConnectedZones(selectedRoom, connectionTypes);
        Set<FlowPath> shaftPaths = FlowPathUtil.findConnectedFlowPathsOfTypes(connectedZones, includeTypes);
        // Because the selection was cleared above, only the found paths end up selected.
        vd.selection.selectAll(shaftPaths);
        
        Undo.end(vd);
      }
    }
  }
  
  /**
   * Dialog with a read-only zone name and two flow element combos whose null entries display as
   * <None> and <Any>; run treats a null connection as no connection types and a null filter as all
   * flow elements.
   */
  private static class ShaftSelectionWindow extends guiDialog {
    
    private final guiTextField zoneName;
    private final MerlinComboBox<FlowElement> connectionCombo;
    private final MerlinComboBox<FlowElement> searchCombo;
    
    public ShaftSelectionWindow(EvdatorApp app, EvdatorData data, ISchematicRoom searchRoot) {
      super(app.getMainFrame(), Intl.intl(
          "Select Flowpaths"), guiDialog.OK | guiDialog.CANCEL);
      final guiPanel mainPanel = getDialogPane();
      mainPanel.setLayout(new GridBagLayout());
  
      // Read-only, showing which room the search starts from.
      zoneName = new guiTextField(searchRoot.getName());
      zoneName.setEditable(false);
      
      connectionCombo = new MerlinComboBox<>(data,
          FlowElement.class, (FlowElement) null);
      connectionCombo.setNullName(Intl.intl("<None>"));
      
      searchCombo = new MerlinComboBox<>(data,
          FlowElement.class, (FlowElement) null);
      searchCombo.setNullName(Intl.intl("<Any>"));
      
      // Now build the layout
      GridBagHelper builder = new GridBagHelper(mainPanel);
      builder.addRow(Intl.intl("Zone:"), 1.0d, zoneName, 1.0d);
      builder.addRow(Intl.intl("Connected By:"), 1.0d, connectionCombo, 1.0d);
      builder.addRow(Intl.intl("Filter By:"), 1.0d, searchCombo, 1.0d);
      builder.finalizeRows();
    }
    
    public FlowElement getChosenConnection() {
      return (FlowElement) connectionCombo.getSelectedItem();
    }
    
    public FlowElement getChosenSearchItem() {
      return (FlowElement) searchCombo.getSelectedItem();
    }
  }
}
