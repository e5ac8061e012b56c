/*
 * Builds a modal OK/Cancel dialog with three tab panels, each copying one group of simulation
 * properties into its widgets and back out. The dialog's load and store hand the same properties
 * object to every panel in tab order, and load clears the modified flag so only later edits count.
 * The Environment tab warns when a changed default temperature will not reach zones that set their
 * own temperature. The Time tab keeps the two method combos consistent and enables the time fields
 * only while either method is transient.
 */
package evdator.feature.simparams;

import static evdator.Intl.intl;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import melvotra.gui.GridBagHelper;
import melvotra.gui.LinkStatus;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiUtil;
import melvotra.units.UnitDouble;
import melvotra.units.UnitDoubleVR;
import melvotra.util.DoubleVR;
import melvotra.util.IntVR;
import melvotra.util.Pair;

import evdator.data.RestorableProperties;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.unitsystem.UnitSystem;

public class EditSimParamsDlg extends guiDialog {
    private static final long serialVersionUID = 1L;

    /**
     * Contract shared by every tab so the dialog can drive all of them the same way through
     * d_tabs: load fills the widgets from the properties and store writes them back.
     */
    private static abstract class EditorPanel extends guiPanel {
        private static final long serialVersionUID = 1L;

        public abstract void load(RestorableProperties dm);

        public abstract void store(RestorableProperties dm);
    }

    /**
     * Keyed by the localized tab title. The LinkedHashMap keeps insertion order, so the tabs
     * appear, load and store in the order Time, Environment, Simulator. Two equal titles would
     * replace the first panel.
     */
    private final Map<String, EditorPanel> d_tabs = new LinkedHashMap<>();

    public EditSimParamsDlg(JFrame owner, final UnitSystem usys, EvdatorData md) {
        super(owner, intl("Simulation Parameters"), guiDialog.OK | guiDialog.CANCEL);
        d_tabs.put(intl("Time"), new TimeEditor());
        d_tabs.put(intl("Environment"), new WeatherEditor(usys, md));
        d_tabs.put(intl("Simulator"), new AirflowNumericEditor());

        final JTabbedPane jtp = new JTabbedPane();
        for (final Map.Entry<String, EditorPanel> e : d_tabs.entrySet()) {
            jtp.addTab(e.getKey(), e.getValue());
        }
        final guiPanel dlgPanel = getDialogPane();
        dlgPanel.setLayout(new BorderLayout());
        dlgPanel.add(jtp, BorderLayout.CENTER);
    }

    /**
     * Fills every panel from dm, then resets the modified flag so the caller's isModified check
     * sees only edits made after loading.
     */
    public void load(RestorableProperties dm) {
        d_tabs.forEach((k, v) -> v.load(dm));
        setModified(false);
    }

    /**
     * Writes every panel's values into dm. The action calls this inside the data write lock and
     * only after OK.
     */
    public void store(RestorableProperties dm) {
        d_tabs.forEach((k, v) -> v.store(dm));
    }

    /**
     * Environment tab: edits the default zone and junction temperature, shown in the project's
     * temperature unit.
     */
    private static class WeatherEditor extends EditorPanel {
        private static final long serialVersionUID = 1L;

        private final ValueField<UnitDouble> defaultZoneTemp;
        private final EvdatorData d_md;

        public WeatherEditor(UnitSystem usys, EvdatorData md) {
            super();
            // Starts at 0.0 with no bounds; load replaces it with the stored value.
            defaultZoneTemp =
                    ValueFields.udFld(0.0, DoubleVR.UNBOUNDED,
                            usys.getTemperature());

            // Kept so validation can scan the project's rooms for locally set temperatures.
            d_md = md;

            final GridBagHelper gb = new GridBagHelper(this, true);
            gb.addRow(new Object[]{intl("Default Zone and Junction Temperature:"),
                    defaultZoneTemp});
            gb.finalizeRows();
        }

        @Override
        public void load(RestorableProperties dm) {
            defaultZoneTemp.setValue(dm.get(SimParamsProps.defaultZoneTemp));
        }

        @Override
        public void store(RestorableProperties dm) {
            dm.set(SimParamsProps.defaultZoneTemp, defaultZoneTemp.getValue());
        }

        @Override
        public boolean validateData(boolean showWarn, boolean allowModify) {
            // Captured before the base validation runs. If the base validation fails, the method
            // returns false and shows no custom-zone warning.
            final boolean modified = defaultZoneTemp.isModified();
            if (!super.validateData(showWarn, allowModify))
                return false;

            final List<SchematicRoom> localpropList = new ArrayList<>();
            // The scan runs only when the temperature field was edited. It never blocks the
            // dialog: once the base validation passes, the result is true whether or not a warning
            // is shown.
            if (modified) {
                // check custom zone temperatures
                for (final SchematicRoom obj : d_md.floors.flattenRooms(SchematicRoom.class,
                        ISchematicRoom.Type.ZONE)) {
                    if (obj.getTempDefinedLocally()) {
                        localpropList.add(obj);
                    }
                }
                if (!localpropList.isEmpty()) {
                    String message;
                    // One zone is named in the message; more are counted instead. For example,
                    // three such zones give "3 zones have a custom zone temperature defined…".
                    if (localpropList.size() == 1) {
                        message =
                                String.format(
                                        intl("Zone <b>%1$s</b> has "
                                                + "a custom zone temperature defined and will not be<br>affected by the "
                                                + "default temp change."
                                        ), localpropList.get(0).getName());
                    } else {
                        message =
                                String.format(
                                        intl("%1$d zones have a custom "
                                                + "zone temperature defined and will not be<br>affected by the default "
                                                + "temp change."
                                        ), localpropList.size());
                    }
                    // The html wrapper makes Swing render the <b> and <br> markup in the localized
                    // text instead of showing it literally.
                    message = "<html>" + message + "</html>";

                    final guiPanel panel = new guiPanel();
                    final GridBagHelper gb = new GridBagHelper(panel);
                    gb.addFilledRow(message);
                    gb.finalizeRows();
                    // This is information only: it is shown modally over the tab, and validation
                    // continues to succeed.
                    JOptionPane.showMessageDialog(this, panel,
                            intl("Custom Zones"),
                            JOptionPane.WARNING_MESSAGE);
                }
            }
            return true;
        }
    }

    /**
     * Simulator tab: density control options for the airflow solver, plus a non-negative iteration
     * limit.
     */
    private static class AirflowNumericEditor extends EditorPanel {
        private static final long serialVersionUID = 1L;

        private final guiCheckBox d_ckRunSteady;
        private final guiCheckBox d_ckVaryDensity;
        private final ValueField<Integer> maxField;

        public AirflowNumericEditor() {
            super();
            d_ckRunSteady = new guiCheckBox(intl("Run steady state " +
                    "initialization to convergence"));
            d_ckRunSteady.setToolTipText(intl("We need some tool tip text here."));
            d_ckVaryDensity = new guiCheckBox(intl("Vary density during time step"));
            d_ckVaryDensity.setToolTipText(intl("We need some tool tip text here."));

            final guiLabel maxIterationPerStep = new guiLabel(intl("Max iterations per time step:"));
            maxIterationPerStep.setToolTipText(intl("We need some tool tip text here."));
            // Accepts whole numbers of zero or more.
            maxField = ValueFields.intFld(IntVR.ge(0));
            // Ties the iteration label and field to the vary-density checkbox, whose setting also
            // drives the extra density flags at export.
            LinkStatus.link(d_ckVaryDensity, maxIterationPerStep, maxField);


            final GridBagHelper gb = new GridBagHelper(this, true);
            gb.addTitle(intl("Density Control Parameters"));
            gb.indent();
            gb.addRow(d_ckRunSteady, 0);
            gb.addRow(d_ckVaryDensity, 0);
            gb.addIdentRow(maxIterationPerStep, maxField);
            gb.unindent();
            gb.finalizeRows();
        }

        @Override
        public void load(RestorableProperties dm) {
            // Each widget takes its stored value. With nothing stored, SimParamsProps gives true,
            // false and 20.
            d_ckRunSteady.setSelected(dm.get(SimParamsProps.runSteady));
            d_ckVaryDensity.setSelected(dm.get(SimParamsProps.varyDensity));
            maxField.setValue(dm.get(SimParamsProps.maxIteration));
        }

        @Override
        public void store(RestorableProperties dm) {
            dm.set(SimParamsProps.runSteady, d_ckRunSteady.isSelected());
            dm.set(SimParamsProps.varyDensity, d_ckVaryDensity.isSelected());
            dm.set(SimParamsProps.maxIteration, maxField.getValue());
        }
    }

    /**
     * Time tab: chooses steady or transient methods for airflow and contaminants, and sets the run
     * length and timestep.
     */
    private static class TimeEditor extends EditorPanel {
        private static final long serialVersionUID = 1L;

        private final guiComboBox<SimParamsProps.AirflowSimMethod> d_cbAirflowSimMethod;
        private final guiComboBox<SimParamsProps.ContaminantSimMethod> d_cbContaminantSimMethod;

        private final ValueField<UnitDouble> d_simTime;
        private final ValueField<UnitDouble> d_simTimestep;

        public TimeEditor() {
            super();
            final guiLabel airflowSimLbl = guiUtil.lbl(intl("Airflow Simulation Method:"),
                    intl("Whether to run a steady-state or transient simulation of airflows."));
            // Each enum constant is shown through its localized name and description pair, not
            // through its identifier.
            d_cbAirflowSimMethod = guiUtil.newCombo(
                    (i) -> new Pair<>(i.name, i.desc),
                    SimParamsProps.AirflowSimMethod.values()
            );
            final guiLabel contaminantSimLbl = guiUtil.lbl(intl("Contaminant Simulation Method:"),
                    intl("Whether to run a steady-state or transient simulation of contaminants."));
            d_cbContaminantSimMethod = guiUtil.newCombo(
                    (i) -> new Pair<>(i.name, i.desc),
                    SimParamsProps.ContaminantSimMethod.values()
            );

            final guiLabel simulationTimeLbl = guiUtil.lbl(intl("Simulation Time:"),
                    intl("Length of a transient simulation."));
            // The value starts at 0 s until load runs. The range is 0 to 24 hours, with both ends
            // included.
            d_simTime = ValueFields.udFld(new UnitDouble(0.0, SI.SECOND),
                    UnitDoubleVR.between(0.0, 24.0, NonSI.HOUR, true, true));

            final guiLabel simulationTimestepLbl = guiUtil.lbl(intl("Timestep:"),
                    intl("Time between each calculation in a transient simulation."));
            // The step must be from 1 s to 24 h, both ends included. The initial 0 s is replaced
            // by load.
            d_simTimestep = ValueFields.udFld(new UnitDouble(0.0, SI.SECOND),
                    UnitDoubleVR.between(
                            new UnitDouble(1.0, SI.SECOND),
                            new UnitDouble(24.0, NonSI.HOUR), true, true));

            // Run length and step matter only for a transient run, so both fields are enabled when
            // either combo is TRANSIENT and disabled when both are STEADY.
            final Runnable updateTimesEnabled = () -> {
                final boolean enabled = d_cbAirflowSimMethod.getSelectedItem() == SimParamsProps.AirflowSimMethod.TRANSIENT || d_cbContaminantSimMethod.getSelectedItem() == SimParamsProps.ContaminantSimMethod.TRANSIENT;
                d_simTime.setEnabled(enabled);
                d_simTimestep.setEnabled(enabled);
            };
            // Transient airflow forces transient contaminants, and the listener below forces
            // steady airflow when contaminants go steady. Together they keep the user from ending
            // with transient airflow and steady contaminants; the allowed pairs are steady/steady,
            // steady/transient and transient/transient.
            d_cbAirflowSimMethod.addActionListener(e -> {
                if (d_cbAirflowSimMethod.getSelectedItem() == SimParamsProps.AirflowSimMethod.TRANSIENT) {
                    d_cbContaminantSimMethod.setSelectedItem(SimParamsProps.ContaminantSimMethod.TRANSIENT);
                }
                updateTimesEnabled.run();
            });
            // Setting the other combo inside a listener can fire that combo's listener in turn,
            // and each listener ends by refreshing the enabled state of the time fields.
            d_cbContaminantSimMethod.addActionListener(e -> {
                if (d_cbContaminantSimMethod.getSelectedItem() == SimParamsProps.ContaminantSimMethod.STEADY) {
                    d_cbAirflowSimMethod.setSelectedItem(SimParamsProps.AirflowSimMethod.STEADY);
                }
                updateTimesEnabled.run();
            });

            final GridBagHelper gb = new GridBagHelper(this, true);
            gb.addTitle(intl("Simulation Method"));
            gb.indent();
            gb.addRow(airflowSimLbl, d_cbAirflowSimMethod);
            gb.addRow(contaminantSimLbl, d_cbContaminantSimMethod);
            gb.unindent();
            gb.addTitle(intl("Simulation Time"));
            gb.indent();
            gb.addRow(simulationTimeLbl, d_simTime);
            gb.addRow(simulationTimestepLbl, d_simTimestep);
            gb.unindent();
            gb.finalizeRows();
        }

        @Override
        public void load(RestorableProperties dm) {
            // Airflow is loaded before the contaminant method. Because the listeners above may
            // change the other combo, the order in which values are set decides which coupling
            // rule applies last.
            d_cbAirflowSimMethod.setSelectedItem(dm.get(SimParamsProps.airflowSimMethod));
            d_cbContaminantSimMethod.setSelectedItem(dm.get(SimParamsProps.contaminantSimMethod));
            // Durations keep the unit they were stored in; the fields' ranges are expressed in
            // hours and seconds.
            d_simTime.setValue(dm.get(SimParamsProps.simulationTime));
            d_simTimestep.setValue(dm.get(SimParamsProps.simulationTimestep));


        }

        @Override
        public void store(RestorableProperties dm) {
            // The casts are needed because getSelectedItem returns Object. The coupling listeners
            // ensure the stored pair is one that the user could select.
            dm.set(SimParamsProps.airflowSimMethod, (SimParamsProps.AirflowSimMethod) d_cbAirflowSimMethod.getSelectedItem());
            dm.set(SimParamsProps.contaminantSimMethod, (SimParamsProps.ContaminantSimMethod) d_cbContaminantSimMethod.getSelectedItem());
            dm.set(SimParamsProps.simulationTime, d_simTime.getValue());
            dm.set(SimParamsProps.simulationTimestep, d_simTimestep.getValue());


        }
    }
}
