/*
 * Lets the user edit one Reaction through a combo box that picks the reaction type and a tab pane
 * whose tabs depend on that type. A simple reaction shows fuel, fire suppression, byproducts and
 * advanced tabs, and a complex reaction shows the stoichiometry and advanced tabs. init loads a
 * reaction into every sub-panel. saveReaction writes back only from the panels that currently sit
 * on a tab, so hidden panels never overwrite the reaction. preview writes straight into the given
 * object after a silent validation. commit writes through a task run by the application's task
 * manager, which also marks the edited reaction as the active one.
 */
package eltabex.gui.reaction;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.ListCellRenderer;
import javax.swing.table.DefaultTableCellRenderer;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.SimParams;
import eltabex.domain.reaction.Reaction;
import eltabex.domain.tasks.Tasks;
import eltabex.domain.variant.Variant;
import eltabex.gui.CustomFDSPanel;
import eltabex.gui.PyroGuiUtil;
import eltabex.gui.TagEditor;
import eltabex.gui.actions.Actions;
import eltabex.gui.comboboxes.ExSpecComboBox;
import eltabex.gui.comboboxes.PyroComboBox;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import melvotra.gui.Application;
import melvotra.gui.GridBagHelper;
import melvotra.gui.IEditor;
import melvotra.gui.LinkStatus;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiRadioButton;
import melvotra.gui.guiTextField;
import melvotra.gui.table.guiTable;
import melvotra.gui.table.guiTableUtil;
import melvotra.units.UnitDouble;
import melvotra.util.AOneTimeTask;
import melvotra.util.CompositeTask;
import melvotra.util.DoubleVR;
import melvotra.util.Task;

/**
 * A panel for editing Reaction objects.
 *
 */
public class ReactionConfigPanel extends guiPanel implements IEditor<Reaction> {

    private static final long serialVersionUID = 8520540044821832889L;

    /**
     * These tab titles are used both in the constructor and in updateActivePanels, so a tab keeps
     * the same title each time it is rebuilt.
     */
    private static final String FUEL_LABEL = Intl.intl("Fuel");
    private static final String SUPP_LABEL = Intl.intl("Fire Suppression");
    private static final String PROD_LABEL = Intl.intl("Byproducts");
    private static final String COMPLEX_LABEL = Intl.intl("Complex Chemistry");
    
    private static final String ADVANCED_LABEL = Intl.intl("Advanced");
    
    private final guiTextField d_fyiFld;
    private final TagEditor d_tagsFld;
    
    //other UI
    private final guiComboBox<Reaction.ReacType> d_typeCB;
    /**
     * The set of tabs on this pane is what decides which sub-panels saveReaction writes back,
     * through checkShouldSave.
     */
    private final JTabbedPane d_tabs = new JTabbedPane();

    private final FuelPanel d_fuelPanel;
    private final FireSupPanel d_fireSupPanel;
    private final ByproductsPanel d_byproductsPanel;
    private final ComplexReacEditor d_complexReacPanel;
    private final CustomFDSPanel    d_advancedPnl;

    public ReactionConfigPanel(ExSpecList specMgr) {
        d_fuelPanel = new FuelPanel(specMgr);
        d_fireSupPanel = new FireSupPanel();
        d_byproductsPanel = new ByproductsPanel();
        d_complexReacPanel = new ComplexReacEditor(specMgr);

        // The advanced panel is built with force-write, type-label and help flags, and it sits on
        // the tab list for both reaction types.
        this.d_advancedPnl = new CustomFDSPanel(CustomFDSPanel.FORCE_WRITE | CustomFDSPanel.TYPE_LABELS | CustomFDSPanel.HELP);
        
        d_tabs.addTab(FUEL_LABEL, d_fuelPanel);
        d_tabs.addTab(SUPP_LABEL, d_fireSupPanel);
        d_tabs.addTab(PROD_LABEL, d_byproductsPanel);
        d_tabs.addTab(COMPLEX_LABEL, d_complexReacPanel);
        
        this.d_tabs.addTab( ADVANCED_LABEL, this.d_advancedPnl );
        
        

        // The preferred size is computed from all five panels, so the pane can fit either tab set
        // that updateActivePanels later shows.
        d_tabs.setPreferredSize(PyroGuiUtil.determineMinimumTabbedPaneSize(d_fuelPanel, d_fireSupPanel, d_byproductsPanel, d_complexReacPanel, d_advancedPnl));
        
        //build layout
        setLayout(new GridBagLayout());
        d_fyiFld = new guiTextField();
        d_tagsFld = new TagEditor();
        d_typeCB = new guiComboBox<>();
        // Changing the selected type rebuilds the tab list through updateActivePanels, which also
        // changes which panels are saved.
        d_typeCB.setRenderer(getReacTypeRenderer());
        d_typeCB.addActionListener(e -> updateActivePanels());
        d_typeCB.add(Reaction.ReacType.SIMPLE);
        d_typeCB.add(Reaction.ReacType.COMPLEX);
        d_typeCB.setSelectedItem(Reaction.ReacType.SIMPLE);

        GridBagHelper gb = new GridBagHelper(getEditorPanel());
        gb.addRow(Intl.intl("Description:"),d_fyiFld,1);
        gb.addRow(Intl.intl("Tags:"),d_tagsFld.getEditor(),1);
        gb.addRow(Intl.intl("Reaction Type:"),d_typeCB,1);
        gb.addRow(d_tabs, new double[]{1, 1}, GridBagHelper.REMAINING);
        gb.finalizeRows();

        // The editor starts disabled and unmodified, and it stays disabled until init is given a
        // non-null reaction.
        setEnabled(false);
        setModified(false);
    }

    /**
     * Renders each ReacType by its id field instead of its default text, and leaves any other
     * value with the default rendering.
     */
    private static ListCellRenderer getReacTypeRenderer() {
        return new DefaultListCellRenderer() {

            private static final long serialVersionUID = 1L;

            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if (value instanceof Reaction.ReacType) {
                    Reaction.ReacType reacType = (Reaction.ReacType) value;
                    this.setText(reacType.id);
                }
                return this;
            }
        };
    }

    /**
     * Removes every tab and adds back only those for the selected type. Because saving is keyed on
     * tab membership, this is the step that decides which panels contribute data.
     */
    private void updateActivePanels() {
        d_tabs.removeAll();
        // SIMPLE gets fuel, suppression, byproducts and advanced tabs. Any other type, here
        // COMPLEX, gets only the complex chemistry and advanced tabs.
        if (d_typeCB.getSelectedItem().equals(Reaction.ReacType.SIMPLE)) {
            d_tabs.addTab(FUEL_LABEL, d_fuelPanel);
            d_tabs.addTab(SUPP_LABEL, d_fireSupPanel);
            d_tabs.addTab(PROD_LABEL, d_byproductsPanel);
            d_tabs.addTab(ADVANCED_LABEL, d_advancedPnl);
        } else {
            d_tabs.addTab(COMPLEX_LABEL, d_complexReacPanel);
            d_tabs.addTab(ADVANCED_LABEL, d_advancedPnl);
        }
    }

    /**
     * Passes the enabled state down to the text field, the tag editor and all five sub-panels,
     * since disabling this panel alone does not reach them.
     */
    @Override
    public void setEnabled(boolean enable) {
        super.setEnabled(enable);
        d_fyiFld.setEnabled(enable);
        d_tagsFld.getEditor().setEnabled(enable);
        d_byproductsPanel.setEnabled(enable);
        d_fireSupPanel.setEnabled(enable);
        d_fuelPanel.setEnabled(enable);
        d_complexReacPanel.setEnabled(enable);
        d_advancedPnl.setEnabled(enable);
    }

    /**
     * Writes the editor into dataObj inside one composite task, so the fuel replacement group, the
     * save and the tag update run as one execution of the task manager. The editor is marked
     * unmodified after the task is handed over.
     */
    @Override
    public Reaction commit(final Reaction dataObj) {
        PyroMod pm = EltaBex.getApp().getMediator();
        CompositeTask<PyroMod> tasks = new CompositeTask<>(pm);
        // When shouldReplaceFuel is true, the replacement group goes in before the save task.
        if (shouldReplaceFuel(dataObj)) {
            tasks.addTask(handleFuelReplacement(pm, dataObj));
        }
        // Saves in non-preview mode, then walks every reaction in the model and sets active only
        // the one that is the same object as dataObj, so exactly that reaction ends up active.
        tasks.addTask(new AOneTimeTask() {
            @Override
            public void run() {
                saveReaction(dataObj, false);
                // the reaction edited is the one the model's FDS input uses
                pm.getReactions().flatten().forEach(r -> r.setActive(r == dataObj));
            }
        });
        // The tag editor supplies its own task for dataObj, and it is added after the save task.
        tasks.addTask(d_tagsFld.getUpdateTagsTask(pm, dataObj));
        // The composite is run under the label "Edit Reaction".
        pm.getTaskManager().exec(tasks, Intl.intl("Edit Reaction"));
        setModified(false);
        return dataObj;
    }

    /**
     * Builds one task per replacement from the reaction's current fuel to the species chosen in
     * the fuel panel, then adds a delete of the old fuel after all of them.
     */
    private CompositeTask<PyroMod> handleFuelReplacement(PyroMod pm, Reaction dataObj) {
        CompositeTask<PyroMod> taskGroup = new CompositeTask<>(pm);
        // create replace task(s)
        for (Task replaceTask : Actions.getReplaceTasks(pm, dataObj.getFuel(), d_fuelPanel.d_specCombo.getSelectedItem())) {
            taskGroup.addTask(replaceTask);
        }
        taskGroup.addTask(Tasks.delete(dataObj.getFuel()));
        return taskGroup;
    }

    // fuel replacement is currently disabled
    @Deprecated
    private boolean shouldReplaceFuel(Reaction r) {
        // Returning false means commit never adds the replacement group.
        return false;
    }

    @Override
    public guiPanel getEditorPanel() {
        return this;
    }

    /**
     * A null reaction only disables the editor and leaves the old field contents in place. A
     * non-null one is loaded, and then the tabs are rebuilt for its type.
     */
    @Override
    public void init(Reaction dataObj) {
        setEnabled(dataObj != null);
        if (dataObj != null) {
            loadReactions(dataObj);
            updateActivePanels();
        }
        setModified(false);
    }

    /**
     * Validates with no warnings and no changes to the panels. On failure it returns null and
     * leaves dataObj untouched. On success it writes the fields into dataObj itself, in preview
     * mode, and returns it.
     */
    @Override
    public Reaction preview(Reaction dataObj) {
        if (!validateData(false, false)) {
            return null;
        }
        saveReaction(dataObj, true);
        return dataObj;
    }
    
    /**
     * The type is selected before the panels load, so the combo's listener sees the reaction's own
     * type. Every sub-panel is loaded whatever the type, so switching type later shows the
     * reaction's values.
     */
    public void loadReactions(Reaction reac) {
        d_fyiFld.setText(reac.getFYI());
        d_tagsFld.initTags(reac);
        d_typeCB.setSelectedItem(reac.getReacType());
        d_fuelPanel.loadData(reac);
        d_fireSupPanel.loadData(reac);
        d_byproductsPanel.loadData(reac);
        d_complexReacPanel.loadData(reac);
        
        // The advanced panel is cleared first so nothing from the previously loaded reaction
        // stays. It then loads this single reaction with a wrapper built from its force-write flag
        // and the value 1.
        this.d_advancedPnl.clear();
        this.d_advancedPnl.load( Collections.singleton( reac ), new CustomFDSPanel.AdvPropWrapper( Boolean.valueOf( reac.isForceWrite() ), 1 ) );
    }

    /**
     * Description and type are always written. Each typed sub-panel writes only if it is on a tab.
     * For example, with COMPLEX selected, the fuel, suppression and byproduct settings of the
     * reaction are left as they were. The advanced panel is always saved.
     */
    public void saveReaction(Reaction reac, boolean isPreview) {
        reac.setFYI(d_fyiFld.getText());
        reac.setReacType(d_typeCB.getSelectedItem());
        if (checkShouldSave(d_fuelPanel)) {
            d_fuelPanel.saveData(reac,isPreview);
        }
        if (checkShouldSave(d_fireSupPanel)) {
            d_fireSupPanel.saveData(reac);
        }
        if (checkShouldSave(d_byproductsPanel)) {
            d_byproductsPanel.saveData(reac);
        }
        if (checkShouldSave(d_complexReacPanel)) {
            d_complexReacPanel.saveData(reac);
        }
        
        this.d_advancedPnl.save( Collections.singleton( reac ) );
    }

    /**
     * A panel counts as active exactly when the tab pane holds it. indexOfComponent returns -1 for
     * a panel that is not on a tab.
     */
    private boolean checkShouldSave(guiPanel pnl) {
        return d_tabs.indexOfComponent(pnl) != -1;
    }

    /**
     * Panel to control the Fuel settings.
     *
     */
    private class FuelPanel extends guiPanel {

        private static final long serialVersionUID = 177924900571047191L;

        private PyroComboBox<ExSpec> d_specCombo;

        /**
         * Opens the species editor for whichever species is selected at the moment of the click.
         */
        private final JButton d_editSpecs;

        /** The fuel the reaction was read with when it is no species of the model: offered too, and kept. */
        private ExSpec d_readFuel;

        /**
         * The combo lists the model's species except those flagged as reaction fuel. The fixed
         * width of 100 keeps long species names from widening the layout.
         */
        public FuelPanel(ExSpecList specMgr) {
            setLayout(new GridBagLayout());

            guiLabel fuelSelectLbl = new guiLabel(Intl.intl("Fuel Species:"));
            d_specCombo = new ExSpecComboBox(specMgr);
            d_specCombo.setPreferredSize(new Dimension(100, d_specCombo.getPreferredSize().height));
            d_specCombo.setFilter((s) -> !s.isReacFuel());

            d_editSpecs = new JButton(Intl.intl("Edit Species..."));
            d_editSpecs.addActionListener((e) -> Actions.editSpecies(d_specCombo.getSelectedItem()));

            GridBagHelper gbh = new GridBagHelper(this, true);
            gbh.addRow(fuelSelectLbl, d_specCombo, 1, d_editSpecs);
            gbh.finalizeRows();
        }

        /**
         * Removes the extra entry added for the previous reaction, which is null on the first
         * load. It then adds the new reaction's fuel only if the combo lacks it, so the current
         * fuel can always be shown and selected.
         */
        public void loadData(Reaction reac) {
            d_specCombo.removeItem(d_readFuel);
            d_readFuel = reac.getFuel() != null && !d_specCombo.contains(reac.getFuel()) ? reac.getFuel() : null;
            if (d_readFuel != null) {
                d_specCombo.add(d_readFuel);
            }
            d_specCombo.setSelectedItem(reac.getFuel());
        }

        /**
         * isPreview has no effect here, so preview and commit set the fuel in the same way.
         */
        public void saveData(Reaction reac, boolean isPreview) {
            reac.setFuel(d_specCombo.getSelectedItem());
        }

        /**
         * With warnings on, the chosen species passes if it is the same object as the fuel read
         * from the reaction, or if Actions.isValidSpecies accepts it. A failure shows a message
         * and returns false. With warnings off, the species check is skipped, and only the base
         * panel validation decides.
         */
        @Override
        public boolean validateData(boolean showWarn, boolean allowModify) {
            boolean validSpec = true;
            if (showWarn) {
                validSpec = d_specCombo.getSelectedItem() == d_readFuel || Actions.isValidSpecies(d_specCombo.getSelectedItem());
                if (!validSpec) {
                    guiDialog.showInvalidEntryMessage(this, Intl.intl("Must select a valid Species."));
                    return false;
                }
            }
            return validSpec && super.validateData(showWarn, allowModify);
        }
    }

    /**
     * Panel to control the Fire Suppression settings.
     *
     */
    private class FireSupPanel extends guiPanel {

        private static final long serialVersionUID = 7271780612622304827L;

        private guiCheckBox d_fireSupCB;
        private final ValueField<UnitDouble> d_critFlameTemp;
        private final ValueField<UnitDouble> d_autoIgnitionTemp;

        /**
         * Both temperature fields use the unit system's temperature source unit, and both accept
         * an empty value.
         */
        public FireSupPanel() {
            setLayout(new GridBagLayout());

            d_fireSupCB = new guiCheckBox(Intl.intl("Enable Fire Suppression"));
            d_critFlameTemp = ValueFields.udFld(UnitSystem.getSource(UnitSystem.TEMPERATURE));
            d_autoIgnitionTemp = ValueFields.udFld(UnitSystem.getSource(UnitSystem.TEMPERATURE));

            guiLabel critFlameLab = new guiLabel(Intl.intl("Critical Flame Temperature:"));
            guiLabel autoIgnitLab = new guiLabel(Intl.intl("Autoignition Temperature:"));
            d_critFlameTemp.setNullAllowed(true);
            d_autoIgnitionTemp.setNullAllowed(true);

            //layout for GUI
            GridBagHelper gbh = new GridBagHelper(this, true);
            gbh.addCol(d_fireSupCB, 0);
            gbh.addSeparator();
            gbh.addIdentRow(critFlameLab, d_critFlameTemp);
            gbh.addIdentRow(autoIgnitLab, d_autoIgnitionTemp);
            gbh.finalizeRows();

            // The two temperature fields and their labels are linked to the suppression checkbox.
            LinkStatus.link(d_fireSupCB, d_critFlameTemp);
            LinkStatus.link(d_fireSupCB, d_autoIgnitionTemp);
            LinkStatus.link(d_fireSupCB, critFlameLab);
            LinkStatus.link(d_fireSupCB, autoIgnitLab);
        }

        /**
         * A constant autoignition temperature is shown as its value. Any other variant type is
         * shown as a fixed -273 in the temperature unit, and saveData then writes that shown value
         * back.
         */
        public void loadData(Reaction reac) {
            d_fireSupCB.setSelected(reac.allowSuppression());
            d_critFlameTemp.setValue(reac.getCritFlameTemp());
            if (reac.getAutoIgnitionTemp().getType() == Variant.Type.CONSTANT) {
                d_autoIgnitionTemp.setValue((UnitDouble) reac.getAutoIgnitionTemp().val);
            } else {
                d_autoIgnitionTemp.setValue(SIUS.newud(-273, UnitSystem.TEMPERATURE));
            }
        }

        /**
         * Both temperatures are written whether or not suppression is enabled, so values typed
         * while the box is cleared are still stored.
         */
        public void saveData(Reaction reac) {
            reac.setSuppression(d_fireSupCB.isSelected());
            reac.setCritFlameTemp(d_critFlameTemp.getValue());
            reac.setAutoIgnitionTemp(d_autoIgnitionTemp.getValue());
        }
    }

    /**
     * Panel to control the Byproducts Settings.
     *
     */
    private class ByproductsPanel extends guiPanel {

        private static final long serialVersionUID = 1217278318223851207L;

        /**
         * The two radio buttons share a ButtonGroup, so at most one energy mode is selected at a
         * time. Each one is linked to the field holding that mode's value.
         */
        private final guiRadioButton d_epumRB;
        private final guiRadioButton d_hocRB;
        private final guiCheckBox d_ideal;
        private final ValueField<UnitDouble> d_epum;
        private final ValueField<UnitDouble> d_hoc;

        private final guiCheckBox d_radFracCB;
        private final ValueField<Double> d_radFrac;
        private final ValueField<Double> d_coYield, d_sootYield, d_hcnYield;

        public ByproductsPanel() {
            setLayout(new GridBagLayout());

            d_epumRB = new guiRadioButton(Intl.intl("Specify release per unit mass oxygen:"));
            d_hocRB = new guiRadioButton(Intl.intl("Specify heat of combustion:"));

            d_epum = ValueFields.udFld(UnitSystem.getSource(UnitSystem.ENERGY_PER_MASS));
            d_hoc = ValueFields.udFld(UnitSystem.getSource(UnitSystem.ENERGY_PER_MASS));
            // Only the heat of combustion may be empty. The energy per unit mass of oxygen field
            // does not accept empty.
            d_hoc.setNullAllowed(true);

            d_radFracCB = new guiCheckBox(Intl.intl("Radiative Fraction:"));
            // The radiative fraction is limited to the simulation's radiative fraction range. Each
            // yield field is limited to 0 to 1, with both ends included.
            d_radFrac = ValueFields.doubleFld(SimParams.RadiationTransport.RADIATIVE_FRACTION_RANGE);
            d_ideal = new guiCheckBox(Intl.intl("<html>Energy is Ideal (does not account for yields of CO, H<sub>2</sub>, or Soot)</html>"));
            d_coYield = ValueFields.doubleFld(DoubleVR.between(0,1,true,true));
            d_sootYield = ValueFields.doubleFld(DoubleVR.between(0,1,true,true));
            d_hcnYield = ValueFields.doubleFld(DoubleVR.between(0,1,true,true));
            
            
            //layout for GUI
            GridBagHelper gbh = new GridBagHelper(this, true);
            gbh.addRow(Intl.intl("Energy Released:"),0);
            gbh.addIdentRow(d_epumRB, d_epum,0);
            gbh.addIdentRow(d_hocRB, d_hoc,0);
            gbh.addIdentRow(d_radFracCB,d_radFrac,0);
            gbh.addIdentRow(d_ideal,0);
            guiPanel subPanel = new guiPanel(new GridBagLayout());
            GridBagHelper sgbh = new GridBagHelper(subPanel);
            sgbh.addRow(Intl.intl("<html>CO Yield (Y<sub>co</sub>):</html>"),d_coYield,0);
            sgbh.addRow(Intl.intl("<html>Soot Yield (Y<sub>s</sub>):</html>"),d_sootYield,0);
            sgbh.addRow(Intl.intl("<html>HCN Yield (Y<sub>hcn</sub>):</html>"),d_hcnYield,0);
            sgbh.finalizeRows();
            gbh.addFilledRow(subPanel);
            gbh.finalizeRows();

            ButtonGroup group = new ButtonGroup();
            group.add(d_epumRB);
            group.add(d_hocRB);

            LinkStatus.link(d_epumRB, d_epum);
            LinkStatus.link(d_hocRB, d_hoc);
            LinkStatus.link(d_radFracCB, d_radFrac);
        }

        /**
         * A heat of combustion that is not constant loads as an empty field. Any energy type other
         * than EPUMO2 selects the heat of combustion button.
         */
        private void loadData(Reaction reac) {
            d_epum.setValue(reac.getEpumo2());
            if (reac.getHeatOfCombustion().getType() == Variant.Type.CONSTANT) {
                d_hoc.setValue((UnitDouble) reac.getHeatOfCombustion().val);
            } else {
                d_hoc.setValue(null);
            }
            if (reac.getEnergyType() == Reaction.EnergyRelease.EPUMO2) {
                d_epumRB.setSelected(true);
            } else {
                d_hocRB.setSelected(true);
            }
            d_ideal.setSelected(reac.isIdeal());
            Variant radFrac = reac.getRadiativeFraction();
            // A DEFAULT radiative fraction clears the checkbox and fills in 0.35. Otherwise the
            // stored value's raw number is shown with the box checked.
            if(radFrac.getType() == Variant.Type.DEFAULT){
                d_radFracCB.setSelected(false);
                d_radFrac.setValue(0.35);
            } else {
                d_radFracCB.setSelected(true);
                d_radFrac.setValue(((UnitDouble) radFrac.val).getRawValue());
            }
            
            d_coYield.setValue(reac.getCOYield());
            d_sootYield.setValue(reac.getSootYield());
            d_hcnYield.setValue(reac.getHCNYield());
        }

        /**
         * Both energy values are stored whichever button is selected, and the energy type records
         * which one applies.
         */
        public void saveData(Reaction reac) {
            reac.setHeatOfCombustion(d_hoc.getValue());
            reac.setEpumo2(d_epum.getValue());
            if (d_epumRB.isSelected()) {
                reac.setEnergyType(Reaction.EnergyRelease.EPUMO2);
            } else {
                reac.setEnergyType(Reaction.EnergyRelease.HEAT_OF_COMBUSTION);
            }
            // When the checkbox is cleared, null is stored, so the 0.35 placeholder shown on load
            // is never written.
            if(d_radFracCB.isSelected()){
                reac.setRadiativeFraction(SIUS.newud(d_radFrac.getValue(), UnitSystem.FRACTION));
            } else {
                reac.setRadiativeFraction(null);
            }
            
            reac.setCOYield(d_coYield.getValue());
            reac.setSootYield(d_sootYield.getValue());
            reac.setHCNYield(d_hcnYield.getValue());
            reac.setIdeal(d_ideal.isSelected());
        }

        /**
         * Runs the base validation first, then rejects yields that sum to more than 1. For
         * example, CO 0.5, soot 0.4 and HCN 0.2 sum to 1.1 and fail, while 0.25, 0.25 and 0.5 sum
         * to exactly 1.0 and pass.
         */
        @Override
        public boolean validateData(boolean showWarn, boolean allowModify) {
            if (!super.validateData(showWarn, allowModify)) {
                return false;
            }
            //check to make sure all yields don't add up to more than 1.0
            if(d_coYield.getValue() + d_sootYield.getValue() + d_hcnYield.getValue() > 1.0){
                if(showWarn){
                    guiDialog.showInvalidEntryMessage(this, Intl.intl("Yield values must add up to one or less."));
                }
                // With modification allowed, the byproducts tab is brought forward so the user
                // sees the fields to correct.
                if(allowModify) d_tabs.setSelectedComponent(d_byproductsPanel);
                return false;
            }
            
            
            return true;
        }
    }
    
    /**
     * Edits a complex reaction's stoichiometry as a table with one row per species. The table
     * holds the species, a Reactant or Product choice, and a non-negative coefficient. The sign is
     * kept in the Type column instead of in the number.
     */
    private static class ComplexReacEditor extends guiPanel {

        private static final long serialVersionUID = 1L;

        private final ExSpecList d_specList;
        private final guiComboBox<ExSpec> d_fuelCombo;
        private final guiTable d_chemTable;
        private final guiCheckBox d_heatOfCombustionCB;
        private final ValueField<UnitDouble> d_heatOfCombustionVF;

        /**
         * loadData and saveData use these strings to turn the sign of a coefficient into the Type
         * column and back.
         */
        private final static String OPT_REACTANT = Intl.intl("Reactant");
        private final static String OPT_PRODUCT = Intl.intl("Product");

        public ComplexReacEditor(ExSpecList specList) {
            d_specList = specList;
            d_fuelCombo = new ExSpecComboBox(specList);
            d_heatOfCombustionCB = new guiCheckBox(Intl.intl("Heat of Combustion:"));
            d_heatOfCombustionVF = ValueFields.udFld(UnitSystem.getSource(UnitSystem.ENERGY_PER_MASS));
            d_chemTable = guiTableUtil.fixedColumnTable(new String[]{Intl.intl("Species"), Intl.intl("Type"),
                Intl.intl("NU")}, new Class[]{ExSpec.class, String.class, Double.class},
                    16);
            // The species column shows each species by its name, or empty text for null, and it
            // cannot be edited. Only the type and coefficient columns can be changed.
            d_chemTable.getColumnModel().getColumn(0).setCellRenderer(new DefaultTableCellRenderer() {

                private static final long serialVersionUID = 1L;

                @Override
                public void setValue(Object value) {
                    this.setText(value == null ? "" : ((ExSpec) value).getName());
                }
            });

            d_chemTable.setColumnEditable(0, false);
            d_chemTable.setColumnOptions(1, new String[]{OPT_REACTANT, OPT_PRODUCT});
            // The table is built with 16 fixed rows. loadData later limits the rows to the number
            // of species.
            d_chemTable.setPreferredScrollableViewportSize(new Dimension(150, 200));

            GridBagHelper gbh = new GridBagHelper(this, true);
            // The heat of combustion field is linked to its checkbox, which marks whether a value
            // is given or the default is kept.
            gbh.addRow(d_heatOfCombustionCB, d_heatOfCombustionVF, 1);
            gbh.addRow(Intl.intl("Fuel Species:"), d_fuelCombo, 1);
            gbh.addRow(Intl.intl("Stoichiometric Coefficients:"));
            gbh.addRow(new JScrollPane(d_chemTable), new double[]{1, 1}, new int[]{0, 0});
            gbh.finalizeRows();
            LinkStatus.link(d_heatOfCombustionCB, d_heatOfCombustionVF);
        }

        /**
         * A DEFAULT heat of combustion clears the checkbox and shows 0 in the application unit
         * system's heat of combustion unit. A CONSTANT one checks the box and shows the value. Any
         * other type leaves both fields as they were.
         */
        public void loadData(Reaction reac) {
            Variant hoc = reac.getHeatOfCombustion();
            if (hoc.getType().equals(Variant.Type.DEFAULT)) {
                Unit hocUnit = ((EltaBex) Application.getApp()).getUnitSystem().getHeatOfCombustion();
                d_heatOfCombustionCB.setSelected(false);
                d_heatOfCombustionVF.setValue(new UnitDouble(0, hocUnit));
            } else if (hoc.getType().equals(Variant.Type.CONSTANT)) {
                d_heatOfCombustionCB.setSelected(true);
                d_heatOfCombustionVF.setValue((UnitDouble) hoc.val);
            }
            d_fuelCombo.setSelectedItem(reac.getFuel());

            //sort the list of species by name
            List<ExSpec> sortedSpecs = d_specList.flatten().stream().sorted(Comparator.comparing(NamedPyroObject::getName)).collect(Collectors.toList());

            // The table is cleared and then refilled with one row per species in the model, sorted
            // by name, so the row order depends only on the names.
            d_chemTable.clearRows();
            int row = 0;
            //get the reaction's complex stoichiometry map and seek values if specie found
            Map<ExSpec, Double> reactionChem = reac.getComplexStoichiometry();

            // A species missing from the reaction's map, or mapped to null, gets a Reactant row
            // with coefficient 0. A stored value goes in as its sign and absolute value, so -2.0
            // shows as Reactant 2.0 and 1.5 shows as Product 1.5.
            for (ExSpec spec : sortedSpecs) {
                d_chemTable.getModel().setValueAt(spec, row, 0);
                if (reactionChem.containsKey(spec)) {
                    Double specLookup = reactionChem.get(spec);
                    if (specLookup != null) {
                        //if the value is negative then it's a reactant otherwise it's a product
                        String sign = specLookup < 0 ? OPT_REACTANT : OPT_PRODUCT;
                        double abs = Math.abs(specLookup);
                        d_chemTable.getModel().setValueAt(sign, row, 1);
                        d_chemTable.getModel().setValueAt(abs, row, 2);
                    } else {
                        //by default set up reactant with value of 0
                        d_chemTable.getModel().setValueAt(OPT_REACTANT, row, 1);
                        d_chemTable.getModel().setValueAt(0.0, row, 2);
                    }
                } else {
                    //by default set up reactant with value of 0
                    d_chemTable.getModel().setValueAt(OPT_REACTANT, row, 1);
                    d_chemTable.getModel().setValueAt(0.0, row, 2);
                }
                ++row;
            }

            // The row limit is set to the number of species, with a floor of 1 when the model has
            // none.
            if (row > 0) {
                d_chemTable.setRowLimit(row);
            } else {
                d_chemTable.setRowLimit(1);
            }

            // Filling the table counts as loading, not editing, so the panel is marked unmodified.
            setModified(false);
        }

        /**
         * An unchecked heat of combustion is stored as null. The fuel is taken from this panel's
         * own combo, not from the fuel tab.
         */
        public void saveData(Reaction reac) {
            if (d_heatOfCombustionCB.isSelected()) {
                reac.setHeatOfCombustion(d_heatOfCombustionVF.getValue());
            } else {
                reac.setHeatOfCombustion(null);
            }
            reac.setFuel(d_fuelCombo.getSelectedItem());

            // The map keeps the table's name order. Rows with a null or zero coefficient, or with
            // no type, are left out, so only real contributions are stored.
            Map<ExSpec, Double> newCompMap = new LinkedHashMap<>();
            int numRows = d_chemTable.getRowCount();
            if(numRows > 0){
                for(int row = 0; row < numRows; ++row){
                    Double tableVal = (Double)d_chemTable.getValueAt(row, 2);
                    //don't bother storing 0, null, or blank entries
                    if(tableVal == null || tableVal == 0) continue;
                    double val = tableVal;
                    String sign = (String)d_chemTable.getValueAt(row, 1);
                    if(sign == null) continue;
                    // Reactant rows get their sign back, so Reactant 2.0 is stored as -2.0, which
                    // is the reverse of loadData.
                    if(sign.equals(OPT_REACTANT)) val *= -1;
                    newCompMap.put((ExSpec)d_chemTable.getValueAt(row, 0), val);
                }
            }
            reac.setComplexStoichiometry(newCompMap);
        }
    }
}
