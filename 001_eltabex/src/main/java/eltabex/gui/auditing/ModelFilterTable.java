/*
 * Swing table for editing a list of model-check filters, one per row: column 0 is the combining
 * op, 1 the record, 2 the field, 3 the condition and 4 the value. The record specs loaded at
 * construction drive everything: they list the fields offered for a record, give a field's initial
 * value, and decide the editor and renderer used for a value cell. Setting a cell can cascade into
 * other cells, so a record is pushed down through following AND rows and stale field and value
 * cells are cleared. createCheckFilter later turns a finished row into a typed filter using the
 * same specs.
 */
package eltabex.gui.auditing;

import java.awt.Component;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.DefaultCellEditor;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import eltabex.FDSVersion;
import eltabex.EltaBex;
import eltabex.domain.auditing.FilterFactory;
import eltabex.domain.auditing.ModelCheck;
import eltabex.domain.auditing.ModelCheckFilter;
import eltabex.io.fds.FDSRecordSpec;
import eltabex.io.fds.v6.FDS6Const;

import melvotra.Intl;
import melvotra.gui.guiComboBox;
import melvotra.gui.table.guiDefaultTableModel;
import melvotra.gui.table.guiTable;
import melvotra.units.UnitDouble;
import melvotra.util.Global;

class ModelFilterTable extends guiTable {

  /**
   * Record specs keyed by record name; each spec's fields map is keyed by field name and holds the
   * field's class, unit and initial value.
   */
  private final Map<String, FDSRecordSpec> d_recordSpecMap;
  
  
  public ModelFilterTable(guiDefaultTableModel model, String[] columnHeaders, Class[] columnClasses) {
    super(model, 24);
    
    FDSVersion fdsVersion = EltaBex.getApp().getFDSCompability();
    
    if (fdsVersion.major == 7) {
      d_recordSpecMap = FDS6Const.getRecordSpecs();
    } else {
      d_recordSpecMap = FDS6Const.getRecordSpecs();
    }
    
    this.setNullValuesAllowed(true);
    
    // The loop below indexes both arrays in step, so differing lengths are refused before anything
    // is applied; the model must also have at least this many columns.
    if (columnHeaders.length != columnClasses.length) {
      throw new IllegalArgumentException("Must have same number of column headers as column classes.");
    }
    
    this.setModel(model);
    
    TableColumnModel tcm = this.getColumnModel();

    for (int i = 0; i < columnHeaders.length; ++i) {
      tcm.getColumn(i).setHeaderValue(columnHeaders[i]);
      model.setColumnClass(i, columnClasses[i]);
    }
  }
  
  
  @Override
  public boolean isCellEditable(int row, int col) {
    // The first row has no earlier filter to combine with, so its op cell is locked.
    if (row == 0 && col == 0) {
      return false;
    }
      
    // An AND row inherits its record from the row above, so only its record cell is locked; e.g.
    // row 2 set to AND makes (2,1) read-only.
    if (row > 0 && getValueAt(row, 0) == ModelCheck.Op.AND) {
        return col != 1;
      }
    
    return true;
  }
  
  @Override
  public void setValueAt(Object value, int row, int column) {
    
    // Row 0 never stores an op, whatever is passed in.
    if (row == 0 && column == 0) {
      value = null;
    }
    
    // We want the record to propagate down if you're on an AND
    super.setValueAt(value, row, column);
    
    // Choosing AND on a later row copies the record of the row above through this method, so the
    // column-1 handling below also runs for that copy. Since column and value are reassigned here,
    // the column-1 block then runs a second time in this call.
    if (row > 0 && column == 0 && value == ModelCheck.Op.AND) {
      value = getValueAt(row - 1, 1);
      column = 1;
      this.setValueAt(value, row, column);
    }
    
    if (column == 1) {
      if (value != null) {
        // Pushes the new record into each following row until the first non-AND row, and each
        // recursive call clears that row's field and value.
        for (int i = row+1; i < getRowCount() && getValueAt(i, 0) == ModelCheck.Op.AND; ++i) {
          this.setValueAt(value, i, 1);
        }
        
        // A new record makes the old field and value meaningless, so both are reset to empty
        // strings.
        super.setValueAt("", row, 2);
        super.setValueAt("", row, 4);
      }
    }
    
    if (column == 2) {
      if (value != null) {
        // Expects column 1 to already hold a record whose spec contains the chosen field.
        String record = getValueAt(row, 1).toString();
        FDSRecordSpec.Field<?> f = d_recordSpecMap.get(record).fields.get(value.toString());
        
        if (f.initialValue != null) {
          // Using super setValueAt ensures recursive calls not made.
          super.setValueAt(f.initialValue, row, 4);
        }
      }
    }
  }


  @Override
  public TableCellEditor getCellEditor(int row, int column) {
    Object recordVal = getValueAt(row, 1);
    Object fieldVal = getValueAt(row, 2);
    
    // Field choices come from the row's current record, sorted by name; a new editor is built on
    // each call so it reflects that record.
    if (column == 2 && recordVal != null) {
      guiComboBox<String> opBox = new guiComboBox<String>(d_recordSpecMap.get(recordVal).fields.keySet().stream().sorted().collect(Collectors.toList()));
      return new DefaultCellEditor(opBox);
    } else if (column == 4 && recordVal != null && fieldVal != null) {
      // The value editor follows the field's class; an unknown field or any other class uses the
      // default editor.
      FDSRecordSpec.Field<?> f = d_recordSpecMap.get(recordVal).fields.get(fieldVal);
      if (f == null) {
        return super.getCellEditor(row, column);
      }
      if (f.clazz == UnitDouble.class) {
        FDSRecordSpec.UnitDoubleFld udf = (FDSRecordSpec.UnitDoubleFld)f;
        return new guiTable.UnitDoubleEditor(udf.unit);
      } else if (f.clazz == Double.class) {
        return new guiDoubleEditor();
      } else if (f.clazz == Integer.class) {
        return new guiIntegerEditor();
      } else if (f.clazz == Boolean.class) {
        return new guiBooleanEditor();
      }
    }

    return super.getCellEditor(row, column);
  }


  @Override
  public TableCellRenderer getCellRenderer(int row, int column) {
    Object recordVal = getValueAt(row, 1);
    Object fieldVal = getValueAt(row, 2);
    
    if (column == 4 && recordVal != null && fieldVal != null) {
      FDSRecordSpec.Field<?> f = d_recordSpecMap.get(recordVal).fields.get(fieldVal);
      if (f == null) {
        return super.getCellRenderer(row, column);
      }
      DefaultTableCellRenderer renderer;
      
      // Same class dispatch as getCellEditor, with every value renderer aligned left.
      if (f.clazz == UnitDouble.class) {
        FDSRecordSpec.UnitDoubleFld udf = (FDSRecordSpec.UnitDoubleFld)f;
        renderer = new guiTable.UnitDoubleRenderer(udf.unit);
      } else if (f.clazz == Double.class) {
        renderer = new guiDoubleRenderer();
      } else if (f.clazz == Integer.class) {
        renderer = new guiIntegerRenderer();
      } else if (f.clazz == Boolean.class) {
        renderer = new guiBooleanRenderer();
      } else {
        renderer = new DefaultTableCellRenderer();
      }
      
      renderer.setHorizontalAlignment(SwingConstants.LEFT);
      return renderer;
    }

    return super.getCellRenderer(row, column);
  }
  
  
  public ModelCheckFilter<?> createCheckFilter(int row) {
    ModelCheck.Op op = (ModelCheck.Op) getValueAt(row, 0);
    // Row 0 has a null op, so the first filter is treated as an AND.
    op = (op == null) ? ModelCheck.Op.AND : op; // Default to an AND

    String record = (String) getValueAt(row, 1);
    String field = (String) getValueAt(row, 2);
    ModelCheck.Condition condition = (ModelCheck.Condition) getValueAt(row, 3);
    Object value = getValueAt(row, 4);

    FDSRecordSpec.Field<?> f = d_recordSpecMap.get(record).fields.get(field);
    // The text in the value cell is parsed to the field's class, e.g. "12" for an Integer field
    // becomes 12. Double and Integer text that does not parse throws NumberFormatException.
    if (f.clazz == UnitDouble.class) {
      UnitDouble ud = parseUnitDoubleVal(value, f);
      return FilterFactory.create(op, record, field, condition, ud);
    } else if (f.clazz == Double.class) {
      Double d = Double.parseDouble(value.toString());
      return FilterFactory.create(op, record, field, condition, d);
    } else if (f.clazz == Integer.class) {
      int i = Integer.parseInt(value.toString());
      return FilterFactory.create(op, record, field, condition, i);
    } else if (f.clazz == Boolean.class) {
      boolean b = Boolean.parseBoolean(value.toString());
      return FilterFactory.create(op, record, field, condition, b);
    } else {
      return FilterFactory.create(op, record, field, condition, value.toString());
    }
  }
  
  
  /**
   * Any failure in the cast or the parse gives null rather than an exception, so a bad unit value
   * produces a filter with a null value.
   */
  private UnitDouble parseUnitDoubleVal(Object value, FDSRecordSpec.Field<?> f) {
    try {
      FDSRecordSpec.UnitDoubleFld udf = (FDSRecordSpec.UnitDoubleFld)f;
      return Global.parseUnitDouble(value.toString(), udf.unit);
    } catch (Throwable t) {
      return null;
    }
  }
  
  
  @Override
  public boolean validateData(boolean showWarn, boolean allowModify) {
    boolean valid = super.validateData(showWarn, allowModify);
    
    if (!valid) {
      return false;
    }
    
    TableModel model = getModel();
    
    // Traverse cells outside the first column for emptiness
    for (int row = 0; row < model.getRowCount(); ++row) {
      for (int col = 0; col < model.getColumnCount(); ++col) {
        Object value = model.getValueAt(row, col);
        if ((value == null || "".equals(value)) &&
            col != 0) {
          String msg = String.format(Intl.intl("Error: Blank value in cell, [%s]."), 
                                     formatCellName(row, col));
          flagInvalidCell(row, col, showWarn, allowModify, msg);
          return false;
        }
      }
    }
    
    return true;
  }
  
  
  @Override
  public Component prepareRenderer (TableCellRenderer renderer, int row, int column) {
    
    Component  c =  super.prepareRenderer(renderer, row, column);
    // Locked cells, such as the first op and the record cells of AND rows, are drawn disabled so
    // users can see they can't be edited.
    c.setEnabled(isCellEditable(row, column));
    
    return c;
  }
  
  
  /**
   * Returns the table's own map, which is used to fill the record chooser.
   */
  public Map<String, FDSRecordSpec> getRecordSpec() {
    return d_recordSpecMap;
  }
}
