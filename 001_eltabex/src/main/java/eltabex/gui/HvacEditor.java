/*
 * Edits the four kinds of HVAC object in one card panel: HvacEditor holds a sub-editor each for
 * aircoils, fans, filters and leaks. init picks the card from the object's runtime class and then
 * routes preview and commit to that sub-editor. Each sub-editor loads an object's fields into
 * Swing controls in init, checks them in validateData and writes them back in save. preview
 * validates silently and saves into the object it is given, while commit wraps save plus a tag
 * update into one CompositeTask run by a domain's task manager. init should be called with an
 * object before preview or commit so that the routed editor matches that object.
 */
package eltabex.gui;

import java.awt.CardLayout;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.table.TableColumn;

import net.miginfocom.swing.MigLayout;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.domain.TimeBasedValue;
import eltabex.domain.TimeFunction;
import eltabex.domain.geom.Vent;
import eltabex.domain.hvac.HvacAircoil;
import eltabex.domain.hvac.HvacFan;
import eltabex.domain.hvac.HvacFilter;
import eltabex.domain.hvac.HvacLeak;
import eltabex.domain.hvac.IHvacObject;
import eltabex.domain.variant.Variant;
import eltabex.gui.comboboxes.PyroComboBox;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import melvotra.gui.GridBagHelper;
import melvotra.gui.IEditor;
import melvotra.gui.LinkStatus;
import melvotra.gui.TitleSeparator;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.guiButtonGroup;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiRadioButton;
import melvotra.gui.guiTextField;
import melvotra.gui.table.guiDefaultTableModel;
import melvotra.gui.table.guiTable;
import melvotra.gui.table.guiTableEditor;
import melvotra.gui.table.guiTableUtil;
import melvotra.units.UnitDouble;
import melvotra.units.UnitDoubleVR;
import melvotra.util.AOneTimeTask;
import melvotra.util.CompositeTask;

/**
 * Container that switches between sub-editors; d_currentEditor is the one last chosen by init, and
 * it receives every preview and commit call.
 */
public class HvacEditor extends guiPanel implements IEditor<IHvacObject> {

	private static final long serialVersionUID = -6076515160878952939L;

	/**
	 * One editor per HVAC type, built once in the constructor and reused for every object of that
	 * type.
	 */
	private IEditor<IHvacObject> d_aircoilEditor;
	private IEditor<IHvacObject> d_fanEditor;
	private IEditor<IHvacObject> d_filterEditor;
	private IEditor<IHvacObject> d_leakEditor;

	/**
	 * Sub-editor that preview and commit forward to; it is the fan editor until the first init
	 * with a non-null object changes it.
	 */
	private IEditor<IHvacObject> d_currentEditor;

	/**
	 * Shared base for the four sub-editors: it supplies preview on top of each subclass's
	 * validateData and save, so a subclass only has to load, check and write its own fields.
	 */
	public abstract static class AHvacEditor extends guiPanel implements IEditor<IHvacObject>  {

		private static final long serialVersionUID = 5816966357452647969L;

		/**
		 * Checks the fields with warnings and corrections both turned off and returns null when
		 * any check fails; otherwise it writes the fields into previewObj with the preview flag
		 * set and hands back that same object, so a caller can test for null to detect a rejected
		 * preview.
		 */
		@Override
		public IHvacObject preview(IHvacObject previewObj) {

			// don't pop up an error dialog
			if (!this.validateData(false, false)) {
				return null;
			}

			this.save(previewObj, true);

			return previewObj;
		}

		/**
		 * Copies the controls' values into dataObj, which each subclass casts to its own HVAC
		 * type; commit calls it with preview false from inside its edit task.
		 */
		protected abstract void save(IHvacObject dataObj, boolean preview);
	}

	public HvacEditor(PyroMod mod, UnitSystem usys) {

		d_aircoilEditor = new AircoilEditor(mod, usys);
		d_fanEditor = new FanEditor();
		d_filterEditor = new FilterEditor(mod, usys);
		d_leakEditor = new LeakEditor(mod);

		// The fan editor is the default so that the card shown after construction agrees with it.
		d_currentEditor = d_fanEditor;

		// Cards are added in the order aircoil, fan, filter, leak, and CardLayout starts on the
		// first card added; the next() call after the adds moves the view to the fan card,
		// matching d_currentEditor.
		setLayout(new CardLayout());
		add(d_aircoilEditor.getEditorPanel(), "AIRCOIL");
		add(d_fanEditor.getEditorPanel(), "FAN");
		add(d_filterEditor.getEditorPanel(), "FILTER");
		add(d_leakEditor.getEditorPanel(), "LEAK");
		((CardLayout)getLayout()).next(this);

		// The panel starts unmodified and disabled until init receives an object.
		setModified(false);
		setEnabled(false);
	}


	/**
	 * Enables or disables each of the four card panels rather than only this container, so every
	 * card, shown or hidden, follows the same state.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		d_aircoilEditor.getEditorPanel().setEnabled(enabled);
		d_fanEditor.getEditorPanel().setEnabled(enabled);
		d_filterEditor.getEditorPanel().setEnabled(enabled);
		d_leakEditor.getEditorPanel().setEnabled(enabled);
	}

	@Override
	public void init(IHvacObject dataObj) {

		// This runs before the null check, so passing null disables every card and leaves the
		// current editor and visible card unchanged.
		setEnabled(dataObj != null);

		if (dataObj == null) {
			return;
		}

		// Cleared first and then set by the branch matching the object's runtime class; each
		// branch also flips the CardLayout to the card added under the same name in the
		// constructor.
		d_currentEditor = null;

		if (dataObj instanceof HvacAircoil) {

			d_currentEditor = d_aircoilEditor;
			((CardLayout)getLayout()).show(this, "AIRCOIL");

		}
		else if (dataObj instanceof HvacFan) {

			d_currentEditor = d_fanEditor;
			((CardLayout)getLayout()).show(this, "FAN");

		}
		else if (dataObj instanceof HvacFilter) {

			d_currentEditor = d_filterEditor;
			((CardLayout)getLayout()).show(this, "FILTER");

		}
		else if (dataObj instanceof HvacLeak) {
			d_currentEditor = d_leakEditor;
			((CardLayout)getLayout()).show(this, "LEAK");
		}
		else {

			// Reached only for an HVAC type that has no card; with assertions enabled, execution
			// stops here.
			assert(false);

		}

		// The chosen sub-editor loads the object's values, and the container's modified flag is
		// reset afterwards so that loading does not count as an edit.
		d_currentEditor.init(dataObj);

		setModified(false);
	}

	@Override
	public IHvacObject preview(IHvacObject previewObj) {
		// Forwards to the editor picked by the last init, which returns null when its fields fail
		// validation.
		return d_currentEditor.preview(previewObj);
	}

	@Override
	public IHvacObject commit(IHvacObject dataObj) {
		// The sub-editor runs its own edit task and returns the object it was given; the container
		// then clears its own modified flag as well.
		IHvacObject result = d_currentEditor.commit(dataObj);
		setModified(false);
		return result;
	}

	/**
	 * The container itself is the editor panel, and the sub-editor panels are its cards.
	 */
	@Override
	public guiPanel getEditorPanel() {
		return this;
	}



	/**
	 * Edits an HvacAircoil whose heat transfer follows one of two models chosen by radio buttons:
	 * a fixed heat exchange rate with a time function, or a set of coolant properties with an
	 * exchanger efficiency.
	 */
	private static class AircoilEditor extends AHvacEditor {

		private static final long serialVersionUID = 7453401206554491498L;

		private final guiTextField d_id;
		private final guiTextField d_fyi;
		private final TagEditor d_tags;
		/**
		 * Advanced tab; the three option constants are OR-ed into one mask, the same mask that
		 * every sub-editor here uses.
		 */
		private final CustomFDSPanel d_customPnl = new CustomFDSPanel(CustomFDSPanel.FORCE_WRITE | CustomFDSPanel.TYPE_LABELS | CustomFDSPanel.HELP);

		/**
		 * Time function paired with d_heatRateFld; save combines the two into the aircoil's
		 * TimeBasedValue fixed heat rate.
		 */
		private TimeFunctionEditor d_heatRate;
		private final ValueField<UnitDouble> d_heatRateFld;

		private final ValueField<UnitDouble> d_coolCpFld;
		private final ValueField<UnitDouble> d_coolMassFlowRateFld;
		private final ValueField<UnitDouble> d_coolTempFld;
		private final ValueField<UnitDouble> d_efficiencyFld;
		private final guiRadioButton d_directBtn;
		private final guiRadioButton d_coolantBtn;

		public AircoilEditor(PyroMod mod, UnitSystem usys) {
			// Rows for id, description and tags sit above the tab pane, and the last row grows to
			// give the tabs the remaining height.
			setLayout(new MigLayout("insets 0", "[25][grow]", "[]6[]6[]10[grow]"));

			JTabbedPane tabPane = new JTabbedPane();

			guiPanel props = new guiPanel();
			props.setLayout(new MigLayout("insets 12", "[][grow]", "[]10[][][][]"));
			tabPane.addTab(Intl.intl("Properties"), props);

			tabPane.addTab(Intl.intl("Advanced"), d_customPnl);

			guiLabel id = new guiLabel(Intl.intl("Aircoil Id: "));

			d_id = new guiTextField();
			// The id is shown read-only; none of the save methods here writes a name back.
			d_id.setEditable(false);

			guiLabel fyi = new guiLabel(Intl.intl("Description: "));

			d_fyi = new guiTextField();
			d_fyi.setToolTipText("FYI");

			guiLabel tagLbl = new guiLabel(Intl.intl("Tags: "));
			d_tags = new TagEditor();

			this.add(id, "growx 0"); this.add(d_id, "shrink 0, growx, span"); this.add(fyi, "growx 0"); this.add(d_fyi, "shrink 0, growx, span");
			this.add(tagLbl, "growx 0");
			this.add(d_tags.getEditor(), "shrink 0, growx, span");
			this.add(tabPane, "span, growx, growy");


			d_directBtn = new guiRadioButton(Intl.intl("Direct"));
			d_coolantBtn = new guiRadioButton(Intl.intl("Coolant Properties"));

			// Groups the two model buttons so that selecting one model deselects the other.
			new guiButtonGroup(d_directBtn,d_coolantBtn);

			guiPanel dirPanel = new guiPanel();
			dirPanel.setLayout(new MigLayout("insets 0 8 0 0"));
			guiLabel heatExRate = new guiLabel(Intl.intl("Heat Exchange Rate: "));
			d_heatRate = new TimeFunctionEditor(Intl.intl("Ramp-Up Time"), UnitSystem.RAMP_TIME);
			d_heatRateFld = ValueFields.udFld(UnitSystem.getSource(UnitSystem.HEAT_RATE));
			dirPanel.add(heatExRate); dirPanel.add(d_heatRateFld, "span, wrap");
			dirPanel.add(d_heatRate.getLabel());
			dirPanel.add(d_heatRate.getCombo());
			dirPanel.add(d_heatRate.getEditor());
			// Ties the direct-rate panel to the Direct button through LinkStatus, in the same way
			// the coolant panel is tied to its button below.
			LinkStatus.link(d_directBtn, dirPanel);

			guiPanel coolPanel = new guiPanel();
			coolPanel.setLayout(new MigLayout("insets 0 8 0 0, wrap 2"));
			guiLabel coolCp = new guiLabel(Intl.intl("Coolant Specific Heat: "));
			guiLabel coolMdot = new guiLabel(Intl.intl("Coolant Mass Flow Rate: "));
			guiLabel coolTemp = new guiLabel(Intl.intl("Coolant Temperature: "));
			guiLabel efficiency = new guiLabel(Intl.intl("Heat Exchanger Efficiency: "));
			d_coolCpFld = ValueFields.udFld(UnitSystem.getSource(UnitSystem.SPECIFIC_HEAT));
			d_coolMassFlowRateFld = ValueFields.udFld(UnitSystem.getSource(UnitSystem.MASS_FLOW));
			d_coolTempFld = ValueFields.udFld(UnitSystem.getSource(UnitSystem.TEMPERATURE));
			d_efficiencyFld = ValueFields.udFld(UnitSystem.getSource(UnitSystem.FRACTION));
			coolPanel.add(coolCp); coolPanel.add(d_coolCpFld);
			coolPanel.add(coolMdot); coolPanel.add(d_coolMassFlowRateFld);
			coolPanel.add(coolTemp); coolPanel.add(d_coolTempFld);
			coolPanel.add(efficiency); coolPanel.add(d_efficiencyFld);
			LinkStatus.link(d_coolantBtn, coolPanel);

			props.add(new guiLabel(Intl.intl("Heat Transfer Model")));
			props.add(new JSeparator(), "wrap, growx");
			props.add(d_directBtn, "span 2, wrap");
			props.add(dirPanel, "span, gapleft 10, wrap");
			props.add(d_coolantBtn, "span 2, wrap");
			props.add(coolPanel, "span, gapleft 10, wrap");


		}

		@Override
		public void init(IHvacObject dataObj) {

			if (dataObj != null) {
				HvacAircoil aircoil = (HvacAircoil)dataObj;

				d_id.setText(dataObj.getName());
				d_fyi.setText(dataObj.getDesc());

				d_tags.initTags(aircoil);

				// The values for both models are loaded whichever model is active, so toggling the
				// radio buttons shows the stored values of the other model rather than blanks.
				d_heatRateFld.setValue(aircoil.getFixedQ().val);
				d_heatRate.loadFunction(aircoil.getFixedQ().func);

				d_coolCpFld.setValue((UnitDouble)dataObj.getProp("COOLANT_SPECIFIC_HEAT"));
				d_coolMassFlowRateFld.setValue((UnitDouble)dataObj.getProp("COOLANT_MASS_FLOW"));
				d_coolTempFld.setValue((UnitDouble)dataObj.getProp("COOLANT_TEMPERATURE"));
				d_efficiencyFld.setValue((UnitDouble)dataObj.getProp("EFFICIENCY"));


				// The stored model decides which radio button starts selected; the switch has no
				// default, so a value without a case leaves the buttons as they were.
				HvacAircoil.Model model = (HvacAircoil.Model)dataObj.getProp("opt_aircoil_model");
				switch (model) {
				case COOLANT:

					d_coolantBtn.setSelected(true);
					break;

				case FIXEDQ:

					d_directBtn.setSelected(true);
					break;
				}

				// Cleared before loading so that the advanced panel holds only this aircoil's
				// properties, together with its force-write state.
				d_customPnl.clear();
				d_customPnl.load(Collections.singleton(aircoil), new CustomFDSPanel.AdvPropWrapper(aircoil.isForceWrite(), 1));
			}
		}

		/**
		 * Passes only when the base checks pass and the heat-rate time function is valid; the &&
		 * skips the time-function check once the base check has failed.
		 */
		@Override
		public boolean validateData(boolean showWarn, boolean allowModify) {

			// object editors
			return super.validateData(showWarn, allowModify) && d_heatRate.validateData(showWarn, allowModify);
		}


		@Override
		protected void save(IHvacObject dataObj, boolean preview) {
			HvacAircoil aircoil = (HvacAircoil)dataObj;

			aircoil.changedEvt();
			aircoil.setDesc(d_fyi.getText());

			// Only the selected model's values are written, along with its model tag; the other
			// model's stored properties are kept, so switching back later shows them again.
			if (d_directBtn.isSelected()) {
				UnitDouble fixedQVal = d_heatRateFld.getValue();
				TimeFunction func = d_heatRate.saveFunction();
				// Example: a rate field holding 100 in the heat-rate unit, together with the ramp
				// function from the editor, becomes one TimeBasedValue that is set as the fixed Q.
				aircoil.setFixedQ(new TimeBasedValue<UnitDouble>(fixedQVal,func));
				aircoil.setProp("opt_aircoil_model",HvacAircoil.Model.FIXEDQ);
			}
			else if (d_coolantBtn.isSelected()) {
				aircoil.setProp("COOLANT_SPECIFIC_HEAT",d_coolCpFld.getValue());
				aircoil.setProp("COOLANT_MASS_FLOW",d_coolMassFlowRateFld.getValue());
				aircoil.setProp("COOLANT_TEMPERATURE",d_coolTempFld.getValue());
				aircoil.setProp("EFFICIENCY",d_efficiencyFld.getValue());
				aircoil.setProp("opt_aircoil_model",HvacAircoil.Model.COOLANT);
			}

			// The advanced panel writes its properties last, after the typed fields.
			d_customPnl.save(Collections.singleton(aircoil));
		}

		/**
		 * Queues save and then the tag update in one CompositeTask on the application's mediator
		 * domain, and runs it through that domain's task manager under the label Edit HVAC
		 * Aircoil.
		 */
		@Override
		public IHvacObject commit(final IHvacObject dataObj) {
			PyroMod domain = EltaBex.getApp().getMediator();

			CompositeTask<PyroMod> editTask = new CompositeTask<PyroMod>(domain);
			// Wrapping save in a one-time task makes it run as the first step of the composite
			// task, ahead of the tag update.
			editTask.addTask(new AOneTimeTask() { @Override public void run() { save(dataObj, false); }});
			editTask.addTask(d_tags.getUpdateTagsTask(domain, (HvacAircoil)dataObj));
			EltaBex.getApp().getMediator().getTaskManager().exec(editTask, Intl.intl("Edit HVAC Aircoil"));

			setModified(false);
			return dataObj;
		}

		@Override
		public guiPanel getEditorPanel() {
			return this;
		}
	}


	/**
	 * Edits an HvacFan: a flow loss, an initial ramp time function, and one of three fan models,
	 * which are quadratic from maximum flow and pressure, constant volume flow, or a user fan
	 * curve held as a Variant.
	 */
	private static class FanEditor extends AHvacEditor {

		private static final long serialVersionUID = 3387938989345252781L;

		private final guiTextField d_idTF;
		private final guiTextField d_fyi;
		private final TagEditor d_tags;
		private final CustomFDSPanel d_customPnl = new CustomFDSPanel(CustomFDSPanel.FORCE_WRITE | CustomFDSPanel.TYPE_LABELS | CustomFDSPanel.HELP);
		private final ValueField<UnitDouble> d_maxFlowFld;
		private final ValueField<UnitDouble> d_maxPressureFld;
		private final ValueField<UnitDouble> d_volFlowFld;
		private final ValueField<UnitDouble> d_lossFld;
		private final guiRadioButton d_quadBtn;
		private final guiRadioButton d_flowBtn;
		private final guiRadioButton d_rampBtn;
		/**
		 * Initial ramp-up time function; it is loaded and saved whichever fan model is selected.
		 */
		private TimeFunctionEditor d_tauFan;
		/**
		 * Fan curve editor linked to the user-defined curve button; it is validated and saved only
		 * while that button is selected.
		 */
		private VariantEditor d_pressureFlowRamp;

		@SuppressWarnings("serial")
		public FanEditor() {

			setLayout(new MigLayout("insets 0", "[25][grow]", "[]6[]6[]10[grow]"));

			JTabbedPane tabs = new JTabbedPane();

			guiPanel props = new guiPanel();
			props.setLayout(new MigLayout("insets 12", "[][grow]", "[]10[]5[]5[]5[]5[]5[]5[]5[]5[]"));
			tabs.addTab(Intl.intl("Properties"), props);
			tabs.addTab(Intl.intl("Advanced"), d_customPnl);

			guiLabel id = new guiLabel(Intl.intl("Fan Id: "));
			d_idTF = new guiTextField();
			d_idTF.setEditable(false);

			guiLabel fyi = new guiLabel(Intl.intl("Description: "));
			d_fyi = new guiTextField(); d_fyi.setToolTipText("FYI");

			guiLabel tagLbl = new guiLabel(Intl.intl("Tags: "));
			d_tags = new TagEditor();

			this.add(id, "growx 0"); this.add(d_idTF, "shrink 0, growx, span"); this.add(fyi, "growx 0"); this.add(d_fyi, "shrink 0, growx, span");
			this.add(tagLbl, "growx 0");
			this.add(d_tags.getEditor(), "shrink 0, growx, span");
			this.add(tabs, "span, growx, growy");

			d_quadBtn = new guiRadioButton(Intl.intl("Quadratic"));
			d_flowBtn = new guiRadioButton(Intl.intl("Constant Flow"));
			d_rampBtn = new guiRadioButton(Intl.intl("User Defined Fan Curve"));
			new guiButtonGroup(d_quadBtn, d_flowBtn, d_rampBtn);

			guiLabel maxFlowRate = new guiLabel(Intl.intl("Maximum Flow Rate: "));
			guiLabel maxPressure = new guiLabel(Intl.intl("Maximum Pressure: "));
			d_maxFlowFld = ValueFields.udFld(UnitSystem.getSource(UnitSystem.VOLUME_FLOW));
			d_maxPressureFld = ValueFields.udFld(UnitSystem.getSource(UnitSystem.PRESSURE));

			// Both maximum-value labels and both fields are linked to the quadratic button, and
			// each other model's controls are linked to their own button the same way below.
			LinkStatus.link(d_quadBtn, maxFlowRate, d_maxFlowFld, maxPressure, d_maxPressureFld);

			guiLabel volFlow = new guiLabel(Intl.intl("Volume Flow Rate: "));
			d_volFlowFld = ValueFields.udFld(UnitSystem.getSource(UnitSystem.VOLUME_FLOW));
			LinkStatus.link(d_flowBtn, volFlow, d_volFlowFld);

			d_pressureFlowRamp = new VariantEditor(Intl.intl("Fan Curve"), Intl.intl("Pressure Drop"), HvacFan.PRESSUREFLOW_PROFILE, false);
			LinkStatus.link(d_rampBtn, d_pressureFlowRamp.getLabel(), d_pressureFlowRamp.getCombo(), d_pressureFlowRamp.getEditor());

			guiLabel loss = new guiLabel(Intl.intl("Flow Loss: "));
			d_lossFld = ValueFields.udFld(UnitSystem.getSource(UnitSystem.FRACTION));

			d_tauFan = new TimeFunctionEditor(Intl.intl("Initial Ramp up time"), UnitSystem.TIME_CONSTANT);

			// The loss field has its own row above the model section because save writes it for
			// every model.
			props.add(loss, "split 2, span"); props.add(d_lossFld, "wrap");

			props.add(new guiLabel(Intl.intl("Fan Model")), "split 2, span");
			props.add(new JSeparator(), "growx, wrap");

			props.add(d_tauFan.getLabel(), "gapleft 10"); props.add(d_tauFan.getCombo(),"split 2, span"); props.add(d_tauFan.getEditor(), "wrap");

			props.add(d_quadBtn, "gapleft 10, span, wrap");
			props.add(maxFlowRate, "gapleft 28"); props.add(d_maxFlowFld, "wrap");
			props.add(maxPressure, "gapleft 28"); props.add(d_maxPressureFld, "wrap");

			props.add(d_flowBtn, "gapleft 10, span, wrap");
			props.add(volFlow, "gapleft 28"); props.add(d_volFlowFld, "wrap");

			props.add(d_rampBtn, "gapleft 10, span, wrap");
			props.add(d_pressureFlowRamp.getLabel(), "gapleft 28"); props.add(d_pressureFlowRamp.getEditor(), "span, wrap");

		}

		@Override
		public void init(IHvacObject dataObj) {
			if (dataObj != null) {

				HvacFan fan = (HvacFan)dataObj;

				d_idTF.setText(dataObj.getName());
				d_fyi.setText(dataObj.getDesc());

				d_tags.initTags(fan);

				// The time function and the fan curve load whichever model is stored, so the curve
				// editor holds the saved curve even while another model is active.
				d_tauFan.loadFunction(fan.getTauFunc());

				d_pressureFlowRamp.init(fan.getPressureFlow(), true);

				// All three model fields are loaded, so switching models in the form shows the
				// stored values.
				d_maxFlowFld.setValue((UnitDouble)dataObj.getProp("MAX_FLOW"));
				d_maxPressureFld.setValue((UnitDouble)dataObj.getProp("MAX_PRESSURE"));
				d_volFlowFld.setValue((UnitDouble)dataObj.getProp("VOLUME_FLOW"));


				// Compares the stored model against the three model constants in turn; a value
				// matching none of them leaves the radio buttons unchanged.
				if (dataObj.getProp("opt_fan_model").equals(HvacFan.FAN_MODEL_QUADRATIC)) {
					d_quadBtn.setSelected(true);
				}
				else if (dataObj.getProp("opt_fan_model").equals(HvacFan.FAN_MODEL_PRESDROP)) {
					d_rampBtn.setSelected(true);
				}
				else if (dataObj.getProp("opt_fan_model").equals(HvacFan.FAN_MODEL_VOLFLOW)) {
					d_flowBtn.setSelected(true);
				}


				// LOSS is stored as a list, but the form edits only its first element, and an
				// empty list shows as 0 unitless; for example, a stored [0.2, 0.3] shows 0.2, and
				// a later save writes back [0.2].
				@SuppressWarnings("unchecked")
				List<UnitDouble> loss = (List<UnitDouble>)dataObj.getProp("LOSS");
				if (!loss.isEmpty())
					d_lossFld.setValue(loss.get(0));
				else {
					d_lossFld.setValue(new UnitDouble(0.0, Unit.ONE));
				}

				d_customPnl.clear();
				d_customPnl.load(Collections.singleton(fan), new CustomFDSPanel.AdvPropWrapper(fan.isForceWrite(), 1));
			}
		}

		/**
		 * Returns false when the base checks fail; the fan curve is checked only when the
		 * user-defined curve model is selected, so a curve left behind under another model does
		 * not block saving.
		 */
		@Override
		public boolean validateData(boolean showWarn, boolean allowModify) {

			// basic validation
			if (!super.validateData(showWarn, allowModify))
				return false;

			// if we aren't using the ramp then OK
			if (!d_rampBtn.isSelected())
				return true;

			return d_pressureFlowRamp.validateData(showWarn, allowModify);
		}


		@Override
		protected void save(IHvacObject dataObj, boolean preview) {

			HvacFan fanObj = (HvacFan)dataObj;

			// LOSS is rewritten as a one-element list on every save, whatever the model.
			fanObj.setProp("LOSS", Arrays.asList(d_lossFld.getValue()));

			String fyi = d_fyi.getText();
			fanObj.setDesc(fyi);

			TimeFunction tauFunc = d_tauFan.saveFunction();
			fanObj.setTauFunc(tauFunc);

			// Each selected model writes its tag and its own values; the fields of the other
			// models are left as stored.
			if (d_quadBtn.isSelected()) {
				fanObj.setProp("opt_fan_model",HvacFan.FAN_MODEL_QUADRATIC);
				fanObj.setProp("MAX_FLOW",d_maxFlowFld.getValue());
				fanObj.setProp("MAX_PRESSURE",d_maxPressureFld.getValue());
			}
			if (d_flowBtn.isSelected()) {
				fanObj.setProp("opt_fan_model",HvacFan.FAN_MODEL_VOLFLOW);
				fanObj.setProp("VOLUME_FLOW",d_volFlowFld.getValue());
			}
			if (d_rampBtn.isSelected()) {
				fanObj.setProp("opt_fan_model",HvacFan.FAN_MODEL_PRESDROP);

				Variant rampFunc = d_pressureFlowRamp.getValue();
				fanObj.setPressureFlow(rampFunc);
			}

			d_customPnl.save(Collections.singleton(fanObj));
		}

		/**
		 * Uses the fan's own domain both for the composite task and for the task manager that runs
		 * save and then the tag update under Edit HVAC Fan.
		 */
		@Override
		public IHvacObject commit(final IHvacObject dataObj) {

			PyroMod domain = dataObj.getDomain();

			CompositeTask<PyroMod> editTask = new CompositeTask<PyroMod>(domain);
			editTask.addTask(new AOneTimeTask() { @Override public void run() { save(dataObj, false); }});
			editTask.addTask(d_tags.getUpdateTagsTask(domain, (HvacFan)dataObj));
			dataObj.getDomain().getTaskManager().exec(editTask, Intl.intl("Edit HVAC Fan"));

			setModified(false);
			return dataObj;
		}

		@Override
		public guiPanel getEditorPanel() {
			return this;
		}
	}


	/**
	 * Edits an HvacLeak that joins two vents, with a leak area, a flow loss and an enthalpy flag.
	 */
	private static class LeakEditor extends AHvacEditor {

		private static final long serialVersionUID = 1L;
		private final guiTextField d_id;
		private final guiTextField d_fyi;
		private final TagEditor d_tags;
		private final guiComboBox<Vent> d_vent1Editor;
		private final guiComboBox<Vent> d_vent2Editor;
		private final ValueField<UnitDouble> d_leakArea;
		private final ValueField<UnitDouble> d_loss;
		private final guiCheckBox d_enthalpy;
		private final CustomFDSPanel d_customPnl;
		/**
		 * Domain from the constructor; it supplies the vent lists and the task manager that commit
		 * uses.
		 */
		private PyroMod d_domain;



		public LeakEditor(PyroMod pymod) {
			super();

			d_domain = pymod;
			d_customPnl = new CustomFDSPanel(CustomFDSPanel.FORCE_WRITE | CustomFDSPanel.TYPE_LABELS | CustomFDSPanel.HELP);

			setLayout(new MigLayout("insets 0", "[25][grow]", "[]6[]6[]10[grow]"));

			JTabbedPane tabs = new JTabbedPane();

			guiPanel props = new guiPanel(new GridBagLayout());
			tabs.addTab(Intl.intl("Properties"), props);
			tabs.addTab(Intl.intl("Advanced"), d_customPnl);

			guiLabel id = new guiLabel(Intl.intl("Leak Id: "));

			d_id = new guiTextField();
			d_id.setEditable(false);

			guiLabel fyi = new guiLabel(Intl.intl("Description: "));

			d_fyi = new guiTextField();
			d_fyi.setToolTipText("FYI");

			guiLabel tagLbl = new guiLabel(Intl.intl("Tags: "));
			d_tags = new TagEditor();

			this.add(id, "growx 0"); this.add(d_id, "shrink 0, growx, span"); this.add(fyi, "growx 0"); this.add(d_fyi, "shrink 0, growx, span");
			this.add(tagLbl, "growx 0");
			this.add(d_tags.getEditor(), "shrink 0, growx, span");
			this.add(tabs, "span, growx, growy");

			// Label both vent combos show for their empty selection.
			String emptySel = Intl.intl("Ambient");

			guiLabel v1Lbl = new guiLabel(Intl.intl("Vent 1: "));
			// Both combos list the obstructions of the constructor's domain, restricted to the
			// Vent class.
			d_vent1Editor = new PyroComboBox<Vent>(d_domain.getObstructions(), emptySel, Vent.class);

			guiLabel v2Lbl = new guiLabel(Intl.intl("Vent 2: "));
			d_vent2Editor = new PyroComboBox<Vent>(d_domain.getObstructions(), emptySel, Vent.class);

			guiLabel leakLbl = new guiLabel(Intl.intl("Leak Area: "));
			// Leak area is built on the SI source unit with a range validator whose lower bound is
			// zero square metres.
			d_leakArea = ValueFields.udFld(SIUS.getSource(UnitSystem.AREA), UnitDoubleVR.above(0.0, SI.METER.multiply(SI.METER), true));

			guiLabel lossLbl = new guiLabel(Intl.intl("Flow Loss: "));
			d_loss = ValueFields.udFld(UnitSystem.getSource(UnitSystem.FRACTION));

			d_enthalpy = new guiCheckBox(Intl.intl("Enable Leak Enthalpy"));

			// Rows are laid out on the GridBagLayout panel through GridBagHelper, in the order of
			// the addRow calls.
			GridBagHelper gbh = new GridBagHelper(props, true);
			gbh.addRow(v1Lbl,d_vent1Editor);
			gbh.addRow(v2Lbl,d_vent2Editor);
			gbh.addRow(leakLbl,d_leakArea);
			gbh.addRow(lossLbl,d_loss);
			gbh.addRow(d_enthalpy);
			gbh.finalizeRows();



		}

		@Override
		public void init(IHvacObject dataObj) {
			if (dataObj != null) {

				HvacLeak leak = (HvacLeak)dataObj;

				d_id.setText(dataObj.getName());
				d_fyi.setText(dataObj.getDesc());

				d_tags.initTags(leak);

				assert(dataObj instanceof HvacLeak);

				// Vent selections, area, loss and enthalpy flag are copied straight from the
				// leak's getters, and save writes them back through the matching setters.
				d_vent1Editor.setSelectedItem(leak.getVent1());
				d_vent2Editor.setSelectedItem(leak.getVent2());
				d_leakArea.setValue(leak.getLeakArea());
				d_loss.setValue(leak.getLoss());
				d_enthalpy.setSelected(leak.isEnthalpyCalc());

				d_customPnl.clear();
				d_customPnl.load(Collections.singleton(leak), new CustomFDSPanel.AdvPropWrapper(leak.isForceWrite(), 1));
			}
		}

		/**
		 * Adds no checks of its own to the base validation.
		 */
		@Override
		public boolean validateData(boolean showWarn, boolean allowModify) {

			return super.validateData(showWarn, allowModify);
		}


		@Override
		protected void save(IHvacObject dataObj, boolean preview) {

			HvacLeak leakObj = (HvacLeak)dataObj;


			String fyi = d_fyi.getText();
			leakObj.setDesc(fyi);

			// Whatever each combo reports as selected is written as the leak's vent.
			leakObj.setVent1(d_vent1Editor.getSelectedItem());
			leakObj.setVent2(d_vent2Editor.getSelectedItem());
			leakObj.setLeakArea(d_leakArea.getValue());
			leakObj.setLoss(d_loss.getValue());
			leakObj.setEnthalpy(d_enthalpy.isSelected());

			d_customPnl.save(Collections.singleton(leakObj));
		}

		@Override
		public IHvacObject commit(final IHvacObject dataObj) {


			// Runs save and then the tag update in one composite task on the constructor's domain,
			// labelled Edit HVAC Leak.
			CompositeTask<PyroMod> editTask = new CompositeTask<PyroMod>(d_domain);
			editTask.addTask(new AOneTimeTask() { @Override public void run() { save(dataObj, false); }});
			editTask.addTask(d_tags.getUpdateTagsTask(d_domain, (HvacLeak)dataObj));
			d_domain.getTaskManager().exec(editTask, Intl.intl("Edit HVAC Leak"));

			setModified(false);
			return dataObj;
		}

		@Override
		public guiPanel getEditorPanel() {
			return this;
		}

	}



	/**
	 * Edits an HvacFilter: a flow loss model that is either linear, from a clean loss and a loss,
	 * or a custom Variant curve, plus a species filtration table with one row per species holding
	 * efficiency, initial loading and loading multiplier.
	 */
	private static class FilterEditor extends AHvacEditor {

		private static final long serialVersionUID = 1946930149280272514L;

		private final guiTextField d_idTF;
		private final guiTextField d_fyi;
		private final TagEditor d_tags;
		private final guiRadioButton d_lossRB;
		private final guiRadioButton d_rampRB;
		private final ValueField<UnitDouble> d_cleanLoss;
		private final ValueField<UnitDouble> d_loss;
		private guiTableEditor d_tableEditor;
		private guiTable d_table;
		private final VariantEditor d_ramp;
		private final CustomFDSPanel d_customPnl;
		/**
		 * Domain from the constructor; it is used to resolve species names in validateData and
		 * save and to run commit's task.
		 */
		private PyroMod d_domain;

		public FilterEditor(PyroMod pymod, UnitSystem usys) {
			super();

			d_domain = pymod;
			d_customPnl = new CustomFDSPanel(CustomFDSPanel.FORCE_WRITE | CustomFDSPanel.TYPE_LABELS | CustomFDSPanel.HELP);

			setLayout(new MigLayout("insets 0, gap 6", "[25][grow]", "[]6[]6[]10[grow]"));

			JTabbedPane tabs = new JTabbedPane();

			guiPanel props = new guiPanel();
			tabs.addTab(Intl.intl("Properties"), props);
			tabs.addTab(Intl.intl("Advanced"), d_customPnl);

			guiLabel id = new guiLabel(Intl.intl("Filter Id: "));
			d_idTF = new guiTextField();
			d_idTF.setEditable(false);

			guiLabel fyi = new guiLabel(Intl.intl("Description: "));
			d_fyi = new guiTextField();
			d_fyi.setToolTipText("FYI");

			guiLabel tagLbl = new guiLabel(Intl.intl("Tags: "));
			d_tags = new TagEditor();


			this.add(id, "growx 0"); this.add(d_idTF, "shrink 0, growx, span"); this.add(fyi, "grow 0"); this.add(d_fyi, "shrink 0, growx, span");
			this.add(tagLbl, "grow 0"); this.add(d_tags.getEditor(), "shrink 0, growx, span");
			this.add(tabs, "span, growx, growy");

			d_lossRB = new guiRadioButton(Intl.intl("Linear"));
			d_rampRB = new guiRadioButton(Intl.intl("Custom"));

			new guiButtonGroup(d_lossRB, d_rampRB);

			guiPanel lossPnl = new guiPanel();
			lossPnl.setLayout(new MigLayout("insets 0, gap 6"));

			guiLabel cleanLoss = new guiLabel(Intl.intl("Clean Loss: "));
			guiLabel loss = new guiLabel(Intl.intl("Loss: "));
			d_cleanLoss = ValueFields.udFld(UnitSystem.getSource(UnitSystem.FRACTION));
			d_loss = ValueFields.udFld(UnitSystem.getSource(UnitSystem.FRACTION));

			String[] columnHeaders = { Intl.intl("Species"), Intl.intl("Efficiency"), Intl.intl("Initial Loading"), Intl.intl("Loading Multiplier") };

			d_tableEditor = new guiTableEditor(guiTableUtil.fixedColumnTable(columnHeaders, new Class<?>[] {
					String.class, UnitDouble.class, UnitDouble.class, UnitDouble.class}), 0);

			d_table = d_tableEditor.getTable();

			// Initial loading is edited in the application's mass unit, while efficiency and the
			// loading multiplier share one unitless editor instance.
			guiTable.UnitDoubleEditor loadEditor = new guiTable.UnitDoubleEditor(EltaBex.getApp().getUnitSystem().getMass());
			guiTable.UnitDoubleEditor multEditor = new guiTable.UnitDoubleEditor(EltaBex.getApp().getUnitSystem().getUnitlessUnit());
			d_table.getColumnModel().getColumn(1).setCellEditor(multEditor);
			d_table.getColumnModel().getColumn(2).setCellEditor(loadEditor);
			d_table.getColumnModel().getColumn(3).setCellEditor(multEditor);

			d_table.setNullValuesAllowed(false);

			d_table.autoSizeColumns(120);

			TableColumn specColumn = d_table.getColumnModel().getColumn(0);

			// The species column edits through a combo of species names read once here, from the
			// species list as it stands at construction; cells hold the name as a String, and
			// validateData and save resolve it back to an ExSpec.
			guiComboBox cb = new guiComboBox();
			ExSpecList specs = pymod.getExSpecList();
			for (ExSpec s : specs.getMembers(ExSpec.class)) {
				cb.addItem(s.getName());
			}

			specColumn.setCellEditor(new DefaultCellEditor(cb));

			lossPnl.add(cleanLoss); lossPnl.add(d_cleanLoss, "wrap");
			lossPnl.add(loss); lossPnl.add(d_loss, "wrap");

			LinkStatus.link(d_lossRB, lossPnl);

			guiPanel rampPnl = new guiPanel();
			rampPnl.setLayout(new MigLayout("insets 0, gap 6"));

			d_ramp = new VariantEditor(Intl.intl("Loss"), Intl.intl("Pressure Drop"), HvacFilter.FUNC_PROF, false);
			rampPnl.add(d_ramp.getLabel(), "grow"); rampPnl.add(d_ramp.getEditor(), "grow 0, wrap");

			LinkStatus.link(d_rampRB, rampPnl);


			props.setLayout(new MigLayout("insets 12, gap 6", "[][grow]", "[]5[]5[]5[]5[]10[]10[]5[]"));
			props.add(new TitleSeparator(Intl.intl("Flow Loss Model")), "wrap, growx, span");

			props.add(d_lossRB, "span, wrap");
			props.add(lossPnl, "gapleft 10, span, wrap");

			props.add(d_rampRB, "span, wrap");
			props.add(rampPnl, "gapleft 10, span, wrap");

			props.add(new TitleSeparator(Intl.intl("Species Filtration")), "wrap, growx, span");

			props.add(d_tableEditor, "grow, gapleft 10, span");

		}

		@Override
		public void init(IHvacObject dataObj) {

			if (dataObj != null) {

				HvacFilter filter = (HvacFilter)dataObj;

				d_idTF.setText(dataObj.getName());
				d_fyi.setText(dataObj.getDesc());

				d_tags.initTags(filter);

				// The custom curve loads whichever model is stored, as do the linear fields below.
				d_ramp.init(filter.getCustomLoss(), true);

				d_cleanLoss.setValue((UnitDouble)dataObj.getProp("CLEAN_LOSS"));

				@SuppressWarnings("unchecked")
				List<UnitDouble> loss = (List<UnitDouble>)dataObj.getProp("LOSS");

				// As with the fan, only the first LOSS entry is edited, and an empty list shows 0
				// unitless.
				if (!loss.isEmpty())
					d_loss.setValue((UnitDouble)loss.get(0));
				else {
					d_loss.setValue(new UnitDouble(0.0, Unit.ONE));
				}

				@SuppressWarnings("unchecked")
				List<ExSpec> spec_id = (List<ExSpec>)dataObj.getProp("SPEC_ID");
				@SuppressWarnings("unchecked")
				List<UnitDouble> efficiency = (List<UnitDouble>)dataObj.getProp("EFFICIENCY");
				@SuppressWarnings("unchecked")
				List<UnitDouble> loading = (List<UnitDouble>)dataObj.getProp("LOADING");
				@SuppressWarnings("unchecked")
				List<UnitDouble> loadingMult = (List<UnitDouble>)dataObj.getProp("LOADING_MULTIPLIER");

				// The model is resized to one row per species, and row i takes entry i of the four
				// lists, so SPEC_ID, EFFICIENCY, LOADING and LOADING_MULTIPLIER are expected to
				// have equal length; for example, two species give two rows, each showing the
				// species name.
				guiDefaultTableModel mod = (guiDefaultTableModel)d_table.getModel();
				mod.setNumRows(spec_id.size());
				if (!spec_id.isEmpty()) {
					for (int i = 0; i < spec_id.size(); i++) {

						mod.setValueAt(spec_id.get(i).getName(), i, 0);
						mod.setValueAt(efficiency.get(i), i, 1);
						mod.setValueAt(loading.get(i), i, 2);
						mod.setValueAt(loadingMult.get(i), i, 3);
					}
				}

				// The stored loss model selects its radio button; there is no default case, so any
				// other value leaves the buttons untouched.
				switch ((HvacFilter.LossModel)dataObj.getProp("opt_loss_ramp")) {
				case CUSTOM:

					d_rampRB.setSelected(true);
					break;

				case LINEAR:

					d_lossRB.setSelected(true);
					break;

				}

				d_customPnl.clear();
				d_customPnl.load(Collections.singleton(filter), new CustomFDSPanel.AdvPropWrapper(filter.isForceWrite(), 1));
			}
		}

		@Override
		public boolean isModified() {

			return super.isModified();
		}

		/**
		 * Fails on the base checks, on an invalid custom curve when Custom is selected, or on the
		 * first row whose species name does not resolve; rows with an empty species cell are
		 * skipped.
		 */
		@Override
		public boolean validateData(boolean showWarn, boolean allowModify) {

			// basic validation
			if (!super.validateData(showWarn, allowModify))
				return false;

			if (d_rampRB.isSelected()) {

				if (!d_ramp.validateData(showWarn, allowModify))
					return false;
			}

			ExSpecList exSpecs = d_domain.getExSpecList();

			for (int i = 0; i < d_table.getRowCount(); i++) {

				if (d_table.getValueAt(i, 0) == null) {
					continue;
				}

				String specName = d_table.getValueAt(i, 0).toString();
				// The lookup here and the one in save pass the same arguments, so any row accepted
				// here is also kept by save.
				ExSpec spec = exSpecs.find(specName, ExSpec.class, true);

				if (spec == null) {

					// Only the first unknown species is flagged before returning; for example, a
					// table with a known species in row 0 and an unknown one in row 1 flags row 1
					// and returns false.
					d_table.flagInvalidCell(i, 0, showWarn, allowModify, String.format(Intl.intl("Unknown species: %s"), specName));
					return false;
				}
			}

			return true;
		}


		@Override
		protected void save(IHvacObject dataObj, boolean preview) {

			String fyi = d_fyi.getText();
			dataObj.setDesc(fyi);

			ExSpecList exSpecs = d_domain.getExSpecList();

			// Four parallel lists are rebuilt from the table so that index i of each list belongs
			// to the same species.
			List<Object> specList = new ArrayList<Object>();
			List<UnitDouble> efficiency = new ArrayList<UnitDouble>();
			List<UnitDouble> loading = new ArrayList<UnitDouble>();
			List<UnitDouble> loadingMult = new ArrayList<UnitDouble>();

			for (int i = 0; i < d_table.getRowCount(); i++) {

				// Rows without a species are skipped, as are names that do not resolve, so no list
				// gets an entry that the others lack.
				if (d_table.getValueAt(i, 0) == null) {
					continue;
				}


				String specName = d_table.getValueAt(i, 0).toString();
				ExSpec spec = exSpecs.find(specName, ExSpec.class, true);

				if (spec != null) {

					specList.add(spec);
					efficiency.add((UnitDouble)d_table.getValueAt(i, 1));
					loading.add((UnitDouble)d_table.getValueAt(i, 2));
					loadingMult.add((UnitDouble)d_table.getValueAt(i, 3));
				}
			}

			// The species lists are written whatever loss model is selected.
			dataObj.setProp("SPEC_ID", specList);
			dataObj.setProp("EFFICIENCY", efficiency);
			dataObj.setProp("LOADING", loading);
			dataObj.setProp("LOADING_MULTIPLIER", loadingMult);

			// Linear writes its tag, LOSS as a one-element list and CLEAN_LOSS, while Custom
			// writes its tag and the curve; the other model's stored values stay as they were.
			if (d_lossRB.isSelected()) {
				dataObj.setProp("opt_loss_ramp", HvacFilter.LossModel.LINEAR);
				dataObj.setProp("LOSS", Arrays.asList(d_loss.getValue()));
				dataObj.setProp("CLEAN_LOSS", d_cleanLoss.getValue());
			}

			if (d_rampRB.isSelected()) {
				dataObj.setProp("opt_loss_ramp",HvacFilter.LossModel.CUSTOM);
				((HvacFilter)dataObj).setCustomLoss(d_ramp.getValue());
			}


			d_customPnl.save(Collections.singleton((HvacFilter)dataObj));
		}


		@Override
		public IHvacObject commit(final IHvacObject dataObj) {


			// Runs save and then the tag update in one composite task on the constructor's domain,
			// labelled Edit HVAC Filter.
			CompositeTask<PyroMod> editTask = new CompositeTask<PyroMod>(d_domain);
			editTask.addTask(new AOneTimeTask() { @Override public void run() { save(dataObj, false); }});
			editTask.addTask(d_tags.getUpdateTagsTask(d_domain, (HvacFilter)dataObj));
			d_domain.getTaskManager().exec(editTask, Intl.intl("Edit HVAC Filter"));

			setModified(false);
			return dataObj;
		}

		@Override
		public guiPanel getEditorPanel() {
			return this;
		}
	}

}
