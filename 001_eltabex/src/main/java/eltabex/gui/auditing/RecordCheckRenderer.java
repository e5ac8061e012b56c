/*
 * Editor section for record-based model checks: a pair of radio buttons chooses whether matching
 * records mean pass or fail, and a ModelFilterTable holds the filters. render adds the components
 * to a ModelCheckEditor, init copies a check's condition and filters into them, and updateCheck
 * writes the edited state back. The record list for the table comes from the table's own record
 * specs.
 */
package eltabex.gui.auditing;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.stream.Collectors;

import javax.swing.DefaultCellEditor;

import eltabex.Intl;
import eltabex.domain.auditing.ModelCheck;
import eltabex.domain.auditing.ModelCheckFilter;
import eltabex.domain.auditing.RecordCheckDesc;
import eltabex.domain.auditing.ResultContainsCondition;
import eltabex.domain.auditing.ResultsEmptyCondition;

import melvotra.gui.guiButtonGroup;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiLabel;
import melvotra.gui.guiRadioButton;
import melvotra.gui.table.guiDefaultTableModel;
import melvotra.gui.table.guiTableEditor;

public class RecordCheckRenderer implements ICheckRenderer {
  
  /**
   * Selected when matching records mean failure; its label is the empty-results condition ID.
   */
  private final guiRadioButton d_matchingRecordsFail;
  private final guiRadioButton d_matchingRecordsPass;
  private final guiLabel d_checkConditionLabel = 
      new guiLabel(Intl.intl("Check Condition:"));
  private final guiLabel d_tableLabel;
  private final ModelFilterTable d_table;
  private final guiTableEditor d_tableEditor;
  
  RecordCheckRenderer() {
    d_checkConditionLabel.setToolTipText(
        Intl.intl("Defines whether the test will pass with at least one "
            + "record found or if none are found"));
    
    d_matchingRecordsFail = new guiRadioButton(
        ResultsEmptyCondition.RESULTS_EMPTY);
    d_matchingRecordsFail.setToolTipText(Intl.intl("Records matching the "
        + "filters indicate the check failed. "
        + "Model objects associated with matching records can be selected from the check results."));
    
    d_matchingRecordsPass = new guiRadioButton(
        ResultContainsCondition.RESULTS_CONTAIN);
    d_matchingRecordsPass.setToolTipText("Records matching the "
        + "filters indicate the check passed. If no records match, "
        + "a failure will be reported in check results.");
    
    // Links the two radio buttons; the group itself is not kept.
    new guiButtonGroup(d_matchingRecordsFail,
        d_matchingRecordsPass);
    
    d_tableLabel = new guiLabel(Intl.intl("Filters:"));
    d_tableLabel.setToolTipText(
        Intl.intl("Model records will be filtered by this criteria."));
    
    // Starts with no rows and five columns, matching the five headers and classes passed to the
    // table.
    guiDefaultTableModel model = new guiDefaultTableModel(0, 5, true,
        Integer.MAX_VALUE, false, 5);
    d_table = new ModelFilterTable(model, new String[] { Intl.intl("Op"),
        Intl.intl("Record"), Intl.intl("Field"), Intl.intl("Condition"),
        Intl.intl("Value")}, new Class[] { ModelCheck.Op.class, String.class,
            String.class, ModelCheck.Condition.class, String.class });
    guiComboBox<ModelCheck.Op> opBox = new guiComboBox<ModelCheck.Op>(
        ModelCheck.Op.values());
    // Op, Record and Condition get fixed combo editors here; Field and Value editors are chosen
    // per row by ModelFilterTable.getCellEditor.
    d_table.getColumnModel().getColumn(0).setCellEditor(
        new DefaultCellEditor(opBox));
    guiComboBox<String> recordBox = new guiComboBox<String>(d_table
        .getRecordSpec().keySet().stream().sorted()
        .collect(Collectors.toList()));
    d_table.getColumnModel().getColumn(1).setCellEditor(
        new DefaultCellEditor(recordBox));
    guiComboBox<ModelCheck.Condition> conBox = new guiComboBox<
        ModelCheck.Condition>(
        ModelCheck.Condition.values());
    d_table.getColumnModel().getColumn(3).setCellEditor(
        new DefaultCellEditor(conBox));

    d_tableEditor = new guiTableEditor(d_table, 22);
    d_table.setPreferredScrollableViewportSize(new Dimension(400,
        d_tableEditor.getPreferredSize().height));
  }
  
  @Override
  public void render(ModelCheckEditor modelCheckEditor) {
    modelCheckEditor.add(d_checkConditionLabel, "wrap");
    modelCheckEditor.add(d_matchingRecordsFail, "span 2, wrap");
    modelCheckEditor.add(d_matchingRecordsPass, "span 2, wrap");
    
    modelCheckEditor.add(d_tableLabel, "wrap");
    modelCheckEditor.add(d_tableEditor, "span 3, grow, wrap");
  }

  @Override
  public void init(ModelCheck modelCheck) {
    final String resultCondition = modelCheck.getResultCondition().getID();
    
    // Selection follows the stored condition ID; an ID matching neither constant leaves the
    // buttons as they were.
    if (resultCondition.equals(ResultContainsCondition.RESULTS_CONTAIN)) {
      d_matchingRecordsPass.setSelected(true);
    }
    if (resultCondition.equals(ResultsEmptyCondition.RESULTS_EMPTY)) {
      d_matchingRecordsFail.setSelected(true);
    }
    
    if (modelCheck.getCheckDesc() instanceof RecordCheckDesc rcd) {
      d_table.clearRows();
      
      ArrayList<ModelCheckFilter<?>> filters = rcd.getFilters();
      if (filters.size() > 0) {
        ((guiDefaultTableModel) d_table.getModel()).setRowCount(
            filters.size());
        
        // Cells are written left to right through the table's cascading setValueAt, and that order
        // matters. Writing the record clears field and value, writing the field presets the value
        // from its initial value, and writing the stored value last overwrites that preset.
        for(int i = 0; i < filters.size(); ++i) {
          ModelCheckFilter<?> f = filters.get(i);
          d_table.setValueAt(f.getOp(), i, 0);
          d_table.setValueAt(f.getRecord(), i, 1);
          d_table.setValueAt(f.getField(), i, 2);
          d_table.setValueAt(f.getCondition(), i, 3);
          d_table.setValueAt(f.getValue(), i, 4);
        }
      }
    }
  }
  
  public void clearRows() {
    d_table.clearRows();
  }

  @Override
  public void updateCheck(ModelCheck modelCheck) {
    // Empty-results is the default unless the pass button is selected.
    String condition = ResultsEmptyCondition.RESULTS_EMPTY;
    if (d_matchingRecordsPass.isSelected()) {
      condition = ResultContainsCondition.RESULTS_CONTAIN;
    }
    
    if (condition.equals(ResultsEmptyCondition.RESULTS_EMPTY)) {
      modelCheck.setResultCondition(new ResultsEmptyCondition());
    } else if (condition.equals(ResultContainsCondition.RESULTS_CONTAIN)) {
      modelCheck.setResultCondition(new ResultContainsCondition());
    }
    
    if (modelCheck.getCheckDesc() instanceof RecordCheckDesc checkDesc) {
      // The last table row is left out of the filters, e.g. 3 rows give filters from rows 0 and 1.
      // With no rows, max keeps the count at 0.
      int numRows = Math.max(d_table.getRowCount() - 1, 0);
      
      if (numRows >= 0) {
        ArrayList<ModelCheckFilter<?>> checkFilters = new ArrayList<>();
        for (int row = 0; row < numRows; ++row) {
          ModelCheckFilter<?> mcf = d_table.createCheckFilter(row);
          
          checkFilters.add(mcf);
        }
        
        // Replaces the whole filter list, even with an empty one.
        checkDesc.setFilters(checkFilters);
      }
    }
  }
  
  @Override
  public void setVisible(boolean visible) {
    // All five components added by render are shown or hidden together.
    d_checkConditionLabel.setVisible(visible);
    d_matchingRecordsFail.setVisible(visible);
    d_matchingRecordsPass.setVisible(visible);
    d_tableLabel.setVisible(visible);
    d_tableEditor.setVisible(visible);
  }

}
