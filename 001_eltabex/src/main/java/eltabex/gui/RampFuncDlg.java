package eltabex.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JSeparator;
import javax.swing.table.TableModel;

import net.miginfocom.swing.MigLayout;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.EltaBex;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.measurers.Clock;
import eltabex.domain.ramp.IRampInput;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.ramp.RampInputs;
import eltabex.domain.ramp.SignalInput;
import eltabex.domain.signals.IDoubleOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSource;
import eltabex.unitsystem.UnitSystem;

import melvotra.gui.Application;
import melvotra.gui.GridBagHelper;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.table.guiDefaultTableModel;
import melvotra.gui.table.guiTableEditor;
import melvotra.gui.table.guiTableUtil;
import melvotra.units.UnitDouble;

/**
 * Dialog for editing a ramp as a table of (input, value) rows. A combo box above the table chooses
 * which input drives the function.
 */
public class RampFuncDlg extends guiDialog
{
    private static final long serialVersionUID = 8555427952325986796L;

    private final guiComboBox<IRampInput> d_rampInputs;
    private final IRampInput              d_defRampInput;
    private final RampFuncPnl             d_editorPnl;


    /** 
     * Allocates a new dialog for editing a ramping function of the form y=f(t) or y=f(u, t).
     * 
     * @param defRampInput Time input or clock input
     * @param valUnit      Value unit indexer
     * @param valDesc      Name of value to provide for next several parameters
     * @param rampInputs   Ordered list of potential ramp inputs to attach.  If <code>null</code>, defaults are used.
     */
    public RampFuncDlg(IRampInput defRampInput, int valUnit, String valDesc, Collection<IRampInput> rampInputs)
    {
        this(defRampInput, valUnit, valDesc, rampInputs, UnitSystem.getUndefinedUnit(), "");
    }


    /** 
     * Allocates a new dialog for editing a ramping function of the form y=f(t) or y=f(u, t) along 
     * with an explicit constant value.
     * 
     * @param defRampInput Time input or clock input
     * @param valUnit      Value unit indexer
     * @param valDesc      Name of value to provide for next several parameters
     * @param rampInputs   Ordered list of potential ramp inputs to attach.  If <code>null</code>, defaults are used.
     * @param constUnitType Unit type indexer for constant numerical values
     * @param constDesc     Description of constant numerical values
     */
    public RampFuncDlg(IRampInput defRampInput, int valUnit, String valDesc, Collection<IRampInput> rampInputs, 
                       int constUnitType, String constDesc)
    {
        super(Application.getApp().getActiveFrame(), Intl.intl("Ramping Function Values"), guiDialog.OK | guiDialog.CANCEL);
        
        d_defRampInput = defRampInput;

        // With no caller-supplied list, the choices come from getRampInputs, so the default input
        // is always offered first.
        if (rampInputs == null)
            rampInputs = getRampInputs(d_defRampInput);
        
        d_rampInputs = createInputCombo(rampInputs);
        d_editorPnl  = new RampFuncPnl(valUnit, valDesc, constUnitType, constDesc);
        // Item changes also fire DESELECTED events, so only SELECTED ones update the first column
        // header to the newly chosen input. The listener is registered before the initial
        // setSelectedItem below so that a change made there also reaches the header.
        d_rampInputs.addItemListener(e -> { if (e.getStateChange() == ItemEvent.SELECTED) d_editorPnl.updateInputHeader(d_rampInputs.getSelectedItem()); });

        guiPanel dlgPanel = getDialogPane();
        dlgPanel.setLayout(new MigLayout("insets 0, wrap 2", "[]6[fill]", "[]6[]"));

        dlgPanel.add(new guiLabel(Intl.intl("Function Input:")));
        dlgPanel.add(d_rampInputs, "grow 0");
        
        dlgPanel.add(d_editorPnl, "span 2");
        
        d_rampInputs.setSelectedItem(d_defRampInput);
        
        this.setResizable( true );
        this.setMinimumSizeEnabled( true );
    }

    /**
     * Builds the input choices in a fixed order: the default input, then the clock unless the
     * default is excluded by the check below, then every double output pin of every signal-source
     * device. Duplicates are not filtered out. This reads the running application's device list.
     */
    public static Collection<IRampInput> getRampInputs(IRampInput defaultInput)
    {
        List<IRampInput> extraInputs = new ArrayList<>();
        PyroMod domain = EltaBex.getApp().getMediator();
        
        for (IDevice devc : domain.getDevices().flatten())
        {
            if (devc instanceof ISignalSource)
            {
                for (IOutPin pin : ((ISignalSource) devc).getOutputPins())
                {
                    if (pin instanceof IDoubleOutPin)
                    {
                        SignalInput input = new SignalInput((IDoubleOutPin) pin);
                        extraInputs.add(input);
                    }
                }
            }
        }
        
        IRampInput[] inputsArr = extraInputs.toArray(new IRampInput[extraInputs.size()]);
        
        // Only the device inputs are sorted, by name and ignoring case. The default input and
        // clock stay at the top.
        Arrays.sort(inputsArr, new Comparator<IRampInput>()
        {
            @Override
            public int compare(IRampInput o1, IRampInput o2)
            {
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        });
        
        Collection<IRampInput> inputs = new ArrayList<>();
        inputs.add(defaultInput);
        
        // Offer the clock unless the default input is already time based
        if (defaultInput.getUnitType() != 2)
        {
            // Takes the clock's first output pin and casts it. The cast fails if that pin is not
            // an IDoubleOutPin.
            IDoubleOutPin clock = (IDoubleOutPin)Clock.INSTANCE.getOutputPins().get(0);
            inputs.add(new SignalInput(clock));
        }
        
        for (IRampInput input : inputsArr)
            inputs.add(input);
        
        return inputs;
    }
    
    /**
     * Gets the time value unit for the dialog.
     * @return Unit type
     */
    private Unit getTUnit()
    {
        // The first column's unit follows whichever input is currently selected. Changing the
        // selection changes how the entered numbers are read, not the numbers themselves.
        IRampInput input = d_rampInputs.getSelectedItem();
        return getUnit(input.getUnitType());
    }
    
    /**
     * Gets a variable unit by index
     * @param type Unit type indexer
     * @return Unit value
     */
    private Unit getUnit(int type)
    {
        return EltaBex.getApp().getUnitSystem().getUnit(type);
    }
    
    /**
     * Creates a thunderhead combobox capable of rendering input and ramp elements correctly.
     * @param inputs Ordered input-value list to add to the combo
     * @return Non-null combo box
     */
    public static guiComboBox<IRampInput> createInputCombo(Collection<IRampInput> inputs)
    {
        guiComboBox<IRampInput> combo = new guiComboBox<IRampInput>(inputs);
        
        combo.setRenderer(new DefaultListCellRenderer()
        {
            private static final long serialVersionUID = -2828821800298865042L;

            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) 
            {
                // The super call supplies selection colours and focus painting. Only the text is
                // replaced afterwards.
                Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                
                IRampInput input = (IRampInput)value;
                
                String text = input.getName();
                if (input instanceof SignalInput)
                {
                    SignalInput si = (SignalInput)input;
                    
                    // Signal inputs fed by the time input or the clock show the shared time name,
                    // so both look like plain time. All other signal inputs are labelled as
                    // devices.
                    if (si.getUnitType() == 2 && 
                        (si.input.getAttachedSource() instanceof RampInputs.TimeInput ||
                         si.input.getAttachedSource() instanceof Clock))
                    {
                        text = RampInputs.TIME.getName();
                    }
                    else
                        text = String.format(Intl.intl("Device: %s"), input.getName());
                }

                setText(text);
                return c;
            } 
        });
        
        return combo;
    }
    
    /**
     * Allocates a dialog to show or edit a fraction with the function f(t) = s
     * @param r Ramp to edit
     * @return Non-null dialog
     */
    public static RampFuncDlg newTimeFracDlg(Ramp r)
    {
        // Uses the ramp's own default input and the default input list. r must be non-null because
        // its default input is read before loading.
        RampFuncDlg dlg = new RampFuncDlg(r.getDefaultInput(), UnitSystem.FRACTION, Intl.intl("Fraction"), null);
        dlg.loadData(r);
        return dlg;
    }

    @Override
    public int doModal()
    {
        int result = super.doModal();
        // The size is saved whichever button closed the dialog.
        savePreferredSize(PyroPrefs.LastRampDlgSizeX.key.toString(), PyroPrefs.LastRampDlgSizeY.key.toString());
        return result;
    }

    @Override
    public boolean validateData(boolean showWarn, boolean allowModify)
    {
        if (!super.validateData(showWarn, allowModify))
            return false;
        
        // Checks run in order (base validation, empty table, duplicates), and the first failure
        // stops with one message.
        if (d_editorPnl.isEmpty())
        {
            String msg = Intl.intl("Error: At least one point must be entered for the function.");
            showMessageBox(msg);
            requestFocusHack();
            return false;
        }
        
        // A row counts as a duplicate only when both its columns equal those of an earlier row.
        if (d_editorPnl.checkHasDuplicates())
        {
            String msg = Intl.intl("Error: Duplicate function time points are not permitted.");
            showMessageBox(msg);
            requestFocusHack();
            return false;
        }
        
        return true;
    }
    
    /***
     * Loads a ramp into the dialog
     * @param ramp Ramp
     */
    public void loadData(Ramp ramp)
    {
        // With a null ramp, the current input selection is kept and the table is left untouched.
        if (ramp != null)
            d_rampInputs.setSelectedItem(ramp.getInput());
        
        // The input is selected first so that getTUnit returns the ramp input's unit when the
        // stored times are converted for display.
        d_editorPnl.loadData(getTUnit(), ramp);
    }
    
    /**
     * Gets a ramp as it was keyed into the dialog. 
     * @return Ramp or null if no points were entered
     */
    public Ramp getRamp()
    {
        // Returns null when the table has no rows.
        return d_editorPnl.getRamp(d_defRampInput, d_rampInputs.getSelectedItem(), getTUnit());
    }
    
    /**
     * Loads a constant value into the dialog (for those dialogs with single/constant fields)
     * @param constVal Value to load
     */
    public void loadData(UnitDouble constVal)
    {
        d_editorPnl.loadData(constVal);
    }
    
    /**
     * Gets the constant value from the dialog (for those dialogs with single/constant fields)
     * @return Value to load
     */
    public UnitDouble getConstVal()
    {
        return d_editorPnl.getConstVal();
    }
    
    /**
     * Panel to edit (t,f) values.
     */
    public static class RampFuncPnl extends guiPanel
    {
        static final long serialVersionUID = 1L;

        private final guiTableEditor       d_editor;

        private final int                  d_fUnitType;
        
        private ValueField<UnitDouble>     d_constEditor;
        

        /**
         * Allocates a panel for editing a ramp with an undefined constant value unit type.
         * 
         * @param valUnit    Unit type index
         * @param valDesc    Name of value to be edited
         */
        public RampFuncPnl(int valUnit, String valDesc)
        {
            this(valUnit, valDesc, UnitSystem.getUndefinedUnit(), "");
        }


        /**
         * Allocates a panel for editing a ramp with a constant value.
         * 
         * @param valUnit    Unit type index
         * @param valDesc    Name of value to be edited
         * @param constUnitType Constant value type indexer
         * @param constDesc     Constant value descriptor
         */
        public RampFuncPnl(int valUnit, String valDesc, int constUnitType, String constDesc)
        {
            d_fUnitType = valUnit;

            // The first header stays blank until updateInputHeader names the input.
            String[] headers = { "", formatColHeader(valDesc, valUnit) };
            
            d_editor = new guiTableEditor(guiTableUtil.fixedColumnTable(headers, new Class[] { Double.class, Double.class }), 30);
            // Null cells are refused because getRamp casts every cell to Double.
            d_editor.getTable().setNullValuesAllowed(false);
            d_editor.setPreferredSize(new Dimension(410, 250));
            
            GridBagHelper gbh = new GridBagHelper(this);
            // The constant editor exists only for a valid constant unit type. Otherwise it stays
            // null, and both constant accessors hit their assertion.
            if (UnitSystem.isValidUnit(constUnitType))
            {
                guiLabel constLbl = new guiLabel(constDesc);
                d_constEditor = ValueFields.udFld(UnitSystem.getSource(constUnitType));
                
                gbh.addRow(constLbl, d_constEditor);
                gbh.addFilledRow(new JSeparator());
            }
            
            else
                d_constEditor = null;
            
            gbh.addRow(d_editor, new double[] { 1.0, 1.0 }, GridBagHelper.REMAINING);
            
            d_editor.getTable().autoSizeColumns(200);
        }

        
        /**
         * Updates the header of the first column after a change to the input
         * @param input An input
         */
        private void updateInputHeader(IRampInput input)
        {
            String desc = formatColHeader(input.getName(), input.getUnitType());

            d_editor.getTable().getColumnModel().getColumn(0).setHeaderValue(desc);
            repaint();
        }
        
        /**
         * Gets the value unit for the dialog.
         * @return Unit type.
         */
        private Unit getFUnit()
        {
            return EltaBex.getApp().getUnitSystem().getUnit(d_fUnitType);
        }
        
        /**
         * True if no entries are specified
         * 
         * @return True if the table has no rows.
         */
        public boolean isEmpty()
        {
            return d_editor.getTable().getModel().getRowCount() <= 0;
        }
        
        /**
         * Checks for points at the same location.
         * 
         * @return True if duplicates exist, false if not.
         */
        public boolean checkHasDuplicates()
        {
            TableModel model    = d_editor.getTable().getModel();
            int        numLines = model.getRowCount(); 

            // Compares every row with each earlier row, so the cost grows with the square of the
            // row count.
            for (int i = 0; i < numLines; ++i)
            {
                for (int j = 0; j < i; ++j)
                {
                    if (guiTableUtil.getDouble(model, i, 0) == guiTableUtil.getDouble(model, j, 0))
                    {
                        if (guiTableUtil.getDouble(model, i, 1) == guiTableUtil.getDouble(model, j, 1))
                            return true;
                    }
                }
            }
            
            return false;
        }

        
        /***
         * Loads a ramp into the dialog
         * 
         * @param tUnit Unit of the 't' column
         * @param ramp Ramp
         */
        public void loadData(Unit tUnit, Ramp ramp)
        {
            guiDefaultTableModel        model    = (guiDefaultTableModel)d_editor.getTable().getModel();
            
            if (ramp != null)
            {
                Unit fUnit = getFUnit();

                // Rows are written by index in the ramp's record order. Rows already present
                // beyond the ramp's record count are not cleared here.
                int numRecsAdded = 0;
                Collection<Ramp.Entry> entries = ramp.getRecords();
                
                for (Ramp.Entry rampRec : entries)
                {
                    UnitDouble t = rampRec.t;
                    UnitDouble f = rampRec.f;
                    // Stored values are expressed in the column units: t in the selected input's
                    // unit, f in this panel's value unit.
                    model.setValueAt(t.getValue(tUnit), numRecsAdded, 0);
                    model.setValueAt(f.getValue(fUnit), numRecsAdded, 1);

                    ++numRecsAdded;
                }

                // The header follows the ramp's input rather than the combo selection.
                updateInputHeader(ramp.getInput());
            }
        }


        /***
         * Gets the ramp entered in the dialog
         * 
         * @return Ramp or null
         */
        public Ramp getRamp(IRampInput defInput, IRampInput selectedInput, Unit tUnit)
        {
            TableModel model = d_editor.getTable().getModel();
            int        numRows = model.getRowCount();
            
            if (numRows > 0)
            {
                Vector<Ramp.Entry>      recs  = new Vector<>(numRows);
                Unit                    fUnit = getFUnit();
                
                for (int i = 0; i < numRows; ++i)
                {
                    // Cells are tagged with the units currently in effect. Switching the input
                    // after loading reinterprets the numbers rather than converting them.
                    UnitDouble t = new UnitDouble((Double)model.getValueAt(i, 0), tUnit);
                    UnitDouble f = new UnitDouble((Double)model.getValueAt(i, 1), fUnit);
                    Ramp.Entry rampRec = new Ramp.Entry(t,f);
                    recs.add(rampRec);
                }

                // Both the dialog's default input and the chosen input go into the ramp.
                Ramp r = new Ramp(recs, defInput, selectedInput, d_fUnitType);
                return r;
            }
            
            return null;
        }
        

        /**
         * Loads a constant value into the dialog (for those dialogs with single/constant fields)
         * @param constVal Value to load
         */
        public void loadData(UnitDouble constVal)
        {
            if (d_constEditor == null)
            {
                // The assertion only trips when assertions are enabled. Otherwise the call does
                // nothing.
                assert(false): "No editor specified for constant fields.";
                return;
            }
            
            d_constEditor.setValue(constVal);
        }
        
        /**
         * Gets the constant value from the dialog (for those dialogs with single/constant fields)
         * @return Value to load
         */
        public UnitDouble getConstVal()
        {
            if (d_constEditor == null)
            {
                assert(false): "No editor specified for constant fields.";
                // Without assertions enabled, a panel lacking a constant field returns null.
                return null;
            }
            
            return d_constEditor.getValue();
        }
    }
    
    public static String formatColHeader(String header, int unitType)
    {
        Unit unit = EltaBex.getApp().getUnitSystem().getUnit(unitType);
        String unitStr = unit.toString();
        // A unit with an empty name leaves the header bare. For example, header "Time" with unit
        // "s" gives "Time (s)", while an empty unit gives "Time".
        return unitStr.isEmpty() ? header : String.format("%s (%s)", header, unitStr);
    }
}
