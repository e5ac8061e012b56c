/*
 * Builds a panel for a time-varying value: an initial-value control on top, a two-column table of
 * time/value rows below it, and optional message lines at the bottom. The constructor picks one of
 * two modes. With a non-empty alias map, the initial value is a combo box and the table cells hold
 * AliasedVal wrappers that show aliases. Otherwise the supplied value field gives the initial
 * value, and the value column takes its editor from that field's format. load fills the controls
 * from a variant, validateData checks table values against the field's filter, and save reads
 * everything back into a new variant.
 */
package evdator.gui.value;

import java.awt.Component;
import java.awt.Dimension;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JOptionPane;

import melvotra.gui.CopyableLabel;
import melvotra.gui.GridBagHelper;
import melvotra.gui.TitleSeparator;
import melvotra.gui.ValueField;
import melvotra.gui.format.IValueFormat;
import melvotra.gui.format.UnitDoubleFormat;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiFormattedFld;
import melvotra.gui.guiPanel;
import melvotra.gui.table.guiDefaultTableModel;
import melvotra.gui.table.guiTable;
import melvotra.gui.table.guiTableEditor;
import melvotra.gui.table.guiTableUtil;
import melvotra.units.IUnitSrc;
import melvotra.units.UnitDouble;
import melvotra.util.Filters;

import evdator.Intl;
import evdator.data.value.DiscreteVariant;
import evdator.data.value.IVariant;
import evdator.data.value.VariantUtil;

/** A panel to edit a discrete variant: an initial value plus a table of timed values. 
 * 
 *   <p>
 *   If discrete values are given, the table and the initial value selector show their aliases 
 *       instead of the raw values.
 *   </p>
 */
public class DefaultVarEditorPnl<ValType> extends guiPanel {
	private static final long serialVersionUID = 1L;
	
	/**
	 * An empty map selects value-field mode, and a non-empty one selects alias mode; the map
	 * itself is never replaced after construction.
	 */
	private final Map<ValType, String> d_discreteVals;
	/**
	 * Exactly one of d_valFld and d_discreteValCB is non-null: the field in value-field mode, the
	 * combo box in alias mode. load, save and isNullAllowed branch on which one is set.
	 */
	private final guiFormattedFld<ValType> d_valFld;
	private final guiComboBox<ValType> d_discreteValCB;
	private final guiTable d_table;
	
	/** Behavior depends on which arguments are specified. If valFld != null, the provided value field 
	 *       is used to supply the initial value. If discreteVals contains values, those values and
	 *       aliases are displayed in the table. 
	 */
	protected DefaultVarEditorPnl(IUnitSrc timeUnit, Class<ValType> valType, ValueField<ValType> valFld, 
			Map<ValType, String> discreteVals, List<String> additionalMessages) {
		
		d_discreteVals = discreteVals;
		 
		String[] headers = {Intl.intl("Time"), Intl.intl("Value")};
		
		// In alias mode the value column is typed as AliasedVal, so a cell displays the alias
		// returned by its toString. Otherwise the column uses the raw value type.
		Class<?> tblValType = discreteVals.size() > 0 ? AliasedVal.class : valType;
		
		guiTableEditor ed = new guiTableEditor(
				guiTableUtil.fixedColumnTable(headers, new Class<?>[] {UnitDouble.class, tblValType}), 30);
		d_table = ed.getTable();
		d_table.setNullValuesAllowed(false);
		d_table.getColumnModel().getColumn(0).setCellEditor(
				new guiTable.UnitDoubleEditor(timeUnit.getUnit()));
		
		if (discreteVals.size() > 0) {
			// Shows each combo item's alias in place of its raw value, and keeps the default text
			// for an item that has no alias in the map.
			DefaultListCellRenderer comboBoxRenderer = new DefaultListCellRenderer() {
				private static final long serialVersionUID = 1L;

				@Override
				public Component getListCellRendererComponent(JList<?> list, Object value, int index,
						boolean isSelected, boolean cellHasFocus) {
					super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
					
					String alias = discreteVals.get(value);
					if (null != alias)
						setText(alias);
					
					return this;
				}
			};
			
			d_table.setColumnOptions(1, toValues(discreteVals));
			d_discreteValCB = new guiComboBox<ValType>(discreteVals.keySet());
			d_discreteValCB.setRenderer(comboBoxRenderer);
			d_valFld = null;
		} else {
			// Value-field mode needs a field; a null one makes setEditor below throw when it calls
			// getValueFormat.
			assert valFld != null;
			
			d_discreteValCB = null;
			d_valFld = valFld;
			
			// A format with aliased values makes the value column format and parse text through
			// it, and the return skips the unit editor. Otherwise a UnitDouble value type gets a
			// unit cell editor built from the unit of the field's format, which is cast to
			// UnitDoubleFormat.
			Runnable setEditor = () -> {
				Optional<IValueFormat<ValType>> format = valFld.getValueFormat();
				if (format.isPresent()) {
					IValueFormat<ValType> fmt = format.get();
					if (fmt.hasAliasedValues()) {
						d_table.setColumnToFormattedNumber(1, v -> fmt.get().format(v), text -> fmt.get().parseObject(text));
						return;
					}
				}
				
				if (UnitDouble.class.isAssignableFrom(valType)) {
					UnitDoubleFormat udFormat = (UnitDoubleFormat)(Object)d_valFld.getFormat();
					d_table.getColumnModel().getColumn(1).setCellEditor(
							new guiTable.UnitDoubleEditor(udFormat.getUnitType().getUnit()));
				}
			};
			
			setEditor.run();
		}
		
		// make the column widths a little more manageable
		d_table.autoSizeColumns(500);
		d_table.getColumnModel().getColumn(0).setPreferredWidth(100);
		d_table.getColumnModel().getColumn(1).setPreferredWidth(100);
		
		
		// set the preferred scrollable size for ed
		d_table.setPreferredScrollableViewportSize(
			new Dimension(d_table.getPreferredSize().width, Math.min(500, d_table.getPreferredSize().height)));
		
		GridBagHelper gb = new GridBagHelper(this);
		// Whichever of the two controls this mode created becomes the initial-value row.
		Component initComp = d_valFld != null ? d_valFld : d_discreteValCB; 
		gb.addRow(Intl.intl("Initial Value:"), initComp, 0);
		gb.addFilledRow(new TitleSeparator(Intl.intl("Timed Values")));
		gb.addRow(ed, new double[] {1.0, 1.0}, new int[] {0, 1});
		for (String message : additionalMessages)
			gb.addRow(new CopyableLabel(message), 1.0, 0);
		gb.finalizeRows();
	}
	
	/** Returns all key-value pairs from the given map as AliasedVals. */
	private List<AliasedVal<ValType>> toValues(Map<ValType, String> map) {
		// The list follows the map's iteration order, so a LinkedHashMap yields the options in
		// insertion order.
		List<AliasedVal<ValType>> values = new ArrayList<>(map.size());
		
		for (Map.Entry<ValType, String> entry : map.entrySet())
			values.add(new AliasedVal<ValType>(entry.getKey(), entry.getValue()));
		
		return values;
	}
	
	
	/** Creates a new pnl by inferring the value type from the keys of discreteVals. */
	@SuppressWarnings("unchecked")
	public static <ValType> DefaultVarEditorPnl<ValType> newPnl(IUnitSrc timeUnit, Map<ValType, String> discreteVals,
			List<String> additionalMessages) {
		
		// The value type comes from the first non-null key; for keys null, 1, 2 it is
		// Integer.class, and a map holding only null gives Object.class. An empty map would drop
		// into value-field mode with no field.
		assert !discreteVals.isEmpty();
		Class<ValType> valType = (Class<ValType>)discreteVals.keySet().stream().filter(Objects::nonNull)
				.findFirst().<Class<?>>map(Object::getClass).orElse(Object.class);
		return new DefaultVarEditorPnl<ValType>(timeUnit, valType, null, discreteVals, additionalMessages);
	}
	
	/** Creates a new pnl based on the given value type and editor. */
	public static <ValType> DefaultVarEditorPnl<ValType> newPnl(IUnitSrc timeUnit, Class<ValType> valType,
			ValueField<ValType> initValEditor, List<String> additionalMessages) {
		
		// Passing an empty alias map forces value-field mode.
		return new DefaultVarEditorPnl<ValType>(timeUnit, valType, initValEditor, 
												Collections.<ValType, String>emptyMap(), additionalMessages);
	}

	
	/** Returns the value in the given row of the table. */
	@SuppressWarnings("unchecked")
	private ValType getValue(int row) {
		// Cells in alias mode hold AliasedVal wrappers, which are unwrapped here; plain cells are
		// returned as they are.
		guiDefaultTableModel model = (guiDefaultTableModel)d_table.getModel();

		Object val = model.getValueAt(row, 1);
		
		return val instanceof AliasedVal
				? ((AliasedVal<ValType>)val).value : (ValType)val;
	}
	
	/** Sets the value in the given row of the table */
	private void setValue(int row, ValType value) {
		guiDefaultTableModel model = (guiDefaultTableModel)d_table.getModel();
		
		// A value missing from the alias map gets a null alias, so its cell's toString yields
		// null.
		Object val = !d_discreteVals.isEmpty() 
				? new AliasedVal<ValType>(value, d_discreteVals.get(value)) : value;
		model.setValueAt(val, row, 1);
	}
	
	@Override
	public boolean validateData(boolean showWarn, boolean allowModify) {
		if (!super.validateData(showWarn, allowModify))
			return false;
		// value field takes care of its own stuff
		
		// need to validate the table ourself
		Predicate<ValType> filter = Filters.acceptAll();
		// Only value-field mode supplies a filter, so in alias mode the table check below is
		// skipped.
		if (null != d_valFld && null != d_valFld.getFilter())
			filter = d_valFld.getFilter();
	
		// The table is scanned only when the filter is a different object from the one
		// Filters.acceptAll() returns.
		if (filter != Filters.<ValType>acceptAll()) {
			// Index 1 is the value column. The warning reports 1-based positions, so a failure at
			// m = 0 reads row 1, col 2.
			int col = 1;
			
			int numRows = d_table.getModel().getRowCount();
			for (int m = 0; m < numRows; ++m) {
				ValType val = getValue(m);
				if (!filter.test(val)) {
					if (showWarn) {
						String msg = String.format(Intl.intl("Error in table at row %d, col %d:%n%s"), 
								m+1, col+1, filter.toString());
						JOptionPane.showMessageDialog(this, msg, Intl.intl("Invalid Value"), 
								JOptionPane.WARNING_MESSAGE);
					}
					// Validation stops at the first failing row.
					return false;
				}
			}
		}
		
		return true;
	}
	
	
	
	/**
	 * A null variant clears only the initial-value control. Otherwise entries are written from row
	 * 0 in order, and setValue adds aliases in alias mode.
	 */
	public void load(IVariant<ValType> var) {
		if (var == null) {
			if (null != d_valFld)
				d_valFld.setValue(null);
			else
				d_discreteValCB.setSelectedIndex(-1);
		} else {
			ValType initValue = VariantUtil.getInitialValue(var);
			List<DiscreteVariant.Entry<ValType>> entries = VariantUtil.getDiscreteValues(var, false);
			
			if (null != d_valFld)
				d_valFld.setValue(initValue);
			else
				d_discreteValCB.setSelectedItem(initValue);

			guiDefaultTableModel model = (guiDefaultTableModel)d_table.getModel();

			for (int i = 0; i < entries.size(); ++i) {
				DiscreteVariant.Entry<ValType> scriptEvent = entries.get(i);
				model.setValueAt(scriptEvent.t, i, 0);
				setValue(i, scriptEvent.val);
			}
		}
		
		// Marks the panel unmodified so that filling it from a variant does not count as a user
		// edit.
		setModified(false);
	}
	
	@SuppressWarnings("unchecked")
	public IVariant<ValType> save() {
		ValType initVal;
		if (null != d_valFld)
			initVal = (ValType)d_valFld.getValue();
		else
			initVal = (ValType)d_discreteValCB.getSelectedItem();
		
		// A missing initial value yields null unless null is one of the allowed discrete values.
		if (null == initVal && !isNullAllowed())
			return null;
	
		guiDefaultTableModel model = (guiDefaultTableModel)d_table.getModel();
		
		int rows = model.getRowCount();
		List<DiscreteVariant.Entry<ValType>> scriptEvents = new ArrayList<>(rows);

		for (int i = 0; i < rows; ++i) {
			UnitDouble t = (UnitDouble)model.getValueAt(i, 0);
			// Rows with no time are dropped, and null values are kept only when null is allowed.
			if (null != t) {
				ValType val = getValue(i);
				if (null != val || isNullAllowed()) {
					scriptEvents.add(new DiscreteVariant.Entry<ValType>(t, val));
				}
			}
		}

		return VariantUtil.newVariant(initVal, scriptEvents);
	}
	
	/**
	 * True only in alias mode with a null key; for example, the map {null: "None", 1: "On"} allows
	 * null.
	 */
	private boolean isNullAllowed() {
		return null == d_valFld && d_discreteVals.containsKey(null); 
	}
	
	/** A value paired with its display alias; equality depends on the value only. */
	private static class AliasedVal<ValType> implements Serializable {
		private static final long serialVersionUID = 1L;
		
		public final ValType value;
	    public final String alias;
	    
	    public AliasedVal(ValType value, String alias) {
	        this.value = value;
	        this.alias = alias;
	    }

	    @Override
	    public String toString() {
	        // The alias is what table cells and option lists display for this wrapper.
	        return alias;
	    }

	    @Override
	    public boolean equals(Object obj) {
	        // Two wrappers of the same value are equal whatever their aliases, so (1, "On") equals
	        // (1, null).
	        return obj == this || (obj instanceof AliasedVal) && Objects.equals(((AliasedVal)obj).value, value);
	    }
	}
	
}
