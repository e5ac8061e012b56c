/*
 * Provides a Swing panel that edits a control whose value comes from a math operation: the user
 * picks the function type, its input signals or constant values, any function-specific parameters
 * and the alarm settings. A combo box holds one function editor per operation class, and each
 * editor builds its operation through a shared component provider. One provider uses two combos
 * for one- and two-input functions; the other uses a checkbox table for functions with many
 * inputs. init loads the bridge's current op into the matching editor, validateData rejects inputs
 * that would form a cycle, and preview or commit replace the bridge's op with a newly built one.
 * Every selector draws its sources from a cached, sorted list kept by SourcePinHelper, minus the
 * edited control's own output pin.
 */
package eltabex.gui.controls;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.INamed;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.controls.IControl;
import eltabex.domain.controls.MathOps.ADualInputMathOp;
import eltabex.domain.controls.MathOps.AManyInputMathOp;
import eltabex.domain.controls.MathOps.AMathOp;
import eltabex.domain.controls.MathOps.ASingleInputMathOp;
import eltabex.domain.controls.MathOps.ArcCosOp;
import eltabex.domain.controls.MathOps.ArcSinOp;
import eltabex.domain.controls.MathOps.ArcTanOp;
import eltabex.domain.controls.MathOps.ConstantMathSource;
import eltabex.domain.controls.MathOps.CosOp;
import eltabex.domain.controls.MathOps.DivideOp;
import eltabex.domain.controls.MathOps.ExpOp;
import eltabex.domain.controls.MathOps.LogOp;
import eltabex.domain.controls.MathOps.MaxOp;
import eltabex.domain.controls.MathOps.MinOp;
import eltabex.domain.controls.MathOps.MultiplyOp;
import eltabex.domain.controls.MathOps.PIDControllerOp;
import eltabex.domain.controls.MathOps.PercentileOp;
import eltabex.domain.controls.MathOps.PowerOp;
import eltabex.domain.controls.MathOps.SinOp;
import eltabex.domain.controls.MathOps.SubtractOp;
import eltabex.domain.controls.MathOps.SumOp;
import eltabex.domain.devices.AlarmInfo;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.measurers.Clock;
import eltabex.domain.signals.IDoubleOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSink;
import eltabex.domain.signals.ISignalSource;
import eltabex.domain.signals.Util;
import eltabex.gui.devices.AlarmInfoPanel;
import eltabex.unitsystem.UnitSystem;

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
import melvotra.gui.table.guiTable;
import melvotra.gui.table.guiTableEditor;
import melvotra.util.AOneTimeTask;
import melvotra.util.DoubleVR;
import melvotra.util.SortCache;
import melvotra.util.Task;

/**
 * All editors share the same three component providers. The providers' components are laid out
 * only once, and switching the function type changes only which of them are visible and how they
 * are labelled.
 */
public class MathematicControlEditorPnl extends guiPanel implements IEditor<ControlBridge> {
	static final long serialVersionUID = 1L;

	//Placeholder source whose output pin stands for a constant input in the selectors
	public static ConstantMathSource s_constMathSource;
	static {
	    // Combos recognise the "constant" entry by this source's single output pin. The 0.0 it
	    // holds is never saved, because getSelectedPins builds a fresh ConstantMathSource from the
	    // entered value.
	    s_constMathSource = new ConstantMathSource(0.0);
	}

	private final PyroMod d_pyMod;
	private final ControlPnl d_parent;

	private final SourcePinHelper d_sourceHelper;
	private final SingleInputMathCompProvider d_singleInputComps;
	private final DualInputMathCompProvider d_dualInputComps;
	private final ManyInputMathCompProvider d_manyInputComps;

	private final guiComboBox<IControlFuncEditor> d_funcTypeCB;
	/**
	 * Keyed by exact runtime class, because load looks editors up with op.getClass(). An op of any
	 * class not put here finds no editor.
	 */
	private final Map<Class<?>, IControlFuncEditor> d_opToEditorMap;
	private IControlFuncEditor d_lastSelectedEditor; //Tracked so the user's selections carry over when switching editors
	
	/**
	 * Alarm settings for the op's measure info, edited in fraction units.
	 */
	private final AlarmInfoPanel.AlarmInfoPanelModel d_alarmInfo;

	/**
	 * Op being edited. It is null until init loads one, and while it is null validateData skips
	 * the cycle check.
	 */
	private AMathOp d_currOp;

	public MathematicControlEditorPnl(PyroMod pyMod, ControlPnl parent) {
		setLayout(new GridBagLayout());

		d_pyMod = pyMod;
		d_parent = parent;
		d_alarmInfo = new AlarmInfoPanel.AlarmInfoPanelModel(UnitSystem.FRACTION);

		// Construction order matters. The single-input provider wraps the dual one and reuses its
		// first row, and both the combo and table providers draw from this one SourcePinHelper.
		d_sourceHelper = new SourcePinHelper(d_parent);
		d_dualInputComps = new DualInputMathCompProvider(d_sourceHelper);
		d_singleInputComps = new SingleInputMathCompProvider(d_dualInputComps);
		d_manyInputComps = new ManyInputMathCompProvider(d_sourceHelper);
		d_opToEditorMap = new HashMap<>();
		d_opToEditorMap.put(DivideOp.class,
				new DivideFuncEditor(d_dualInputComps));
		d_opToEditorMap.put(SubtractOp.class,
				new SubtractFuncEditor(d_dualInputComps));
		d_opToEditorMap.put(PowerOp.class,
				new PowerFuncEditor(d_dualInputComps));
		d_opToEditorMap.put(ExpOp.class,
				new ExpFuncEditor(d_singleInputComps));
		d_opToEditorMap.put(LogOp.class,
				new LogFuncEditor(d_singleInputComps));
		d_opToEditorMap.put(CosOp.class, new CosFuncEditor(d_singleInputComps));
		d_opToEditorMap.put(ArcCosOp.class,
				new ArcCosFuncEditor(d_singleInputComps));
		d_opToEditorMap.put(SinOp.class, new SinFuncEditor(d_singleInputComps));
		d_opToEditorMap.put(ArcSinOp.class,
				new ArcSinFuncEditor(d_singleInputComps));
		d_opToEditorMap.put(ArcTanOp.class,
				new ArcTanFuncEditor(d_singleInputComps));
		d_opToEditorMap.put(PercentileOp.class,
				new PercentileFuncEditor(d_singleInputComps));
		d_opToEditorMap.put(PIDControllerOp.class,
				new PIDControlEditor(d_singleInputComps));
		d_opToEditorMap.put(MultiplyOp.class,
				new MultiplyFuncEditor(d_manyInputComps));
		d_opToEditorMap.put(SumOp.class, new SumFuncEditor(d_manyInputComps));
		d_opToEditorMap.put(MaxOp.class, new MaxFuncEditor(d_manyInputComps));
		d_opToEditorMap.put(MinOp.class, new MinFuncEditor(d_manyInputComps));
		// Sorted case-insensitively by display name, so the combo lists functions alphabetically
		// rather than in the map's hash order.
		List<IControlFuncEditor> editors = new ArrayList<>(d_opToEditorMap.values());
		editors.sort((func1, func2) -> func1.getDisplayName().compareToIgnoreCase(func2.getDisplayName()));
		d_funcTypeCB = new guiComboBox<>(editors);
		// Shows each editor by its display name instead of its toString.
		d_funcTypeCB.setRenderer(new DefaultListCellRenderer() {
			static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(JList list,
					Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				super.getListCellRendererComponent(list, value, index,
						isSelected, cellHasFocus);
				setText(((IControlFuncEditor) value).getDisplayName());
				return this;
			}});
		// Every action on the combo moves the current input selections over to the newly chosen
		// editor.
		d_funcTypeCB.addActionListener(e -> refreshEditor());
		// Starts as the first combo entry, so refreshEditor always has a previous editor to read
		// selections from.
		d_lastSelectedEditor = d_funcTypeCB.getSelectedItem();

		GridBagHelper gbh = new GridBagHelper(this);
		gbh.addRow(new guiLabel(Intl.intl("Function Type:")), d_funcTypeCB);
		gbh.addSeparator();
		// Remembers where the input section starts, so the many-input rows can be placed over the
		// same rows.
		int firstSectionRowStartIx = gbh.getCurrentRow();
		Object[] firstRowComps = d_dualInputComps.getFirstRowComps();
		// Each row holds a label, a source combo and a constant value field, with the combo and
		// the field stretched horizontally.
		gbh.addRow(firstRowComps[0], firstRowComps[1],
				GridBagHelper.Fill.HORIZONTAL, firstRowComps[2],
				GridBagHelper.Fill.HORIZONTAL);
		Object[] secondRowComps = d_dualInputComps.getSecondRowComps();
		gbh.addRow(secondRowComps[0], secondRowComps[1],
				GridBagHelper.Fill.HORIZONTAL, secondRowComps[2],
				GridBagHelper.Fill.HORIZONTAL);
		int dualInputRowIx = gbh.getCurrentRow();

		//The many input section shares the rows of the dual input section
		gbh.setCurrentRow(firstSectionRowStartIx);
		Object[] tableRowComps = d_manyInputComps.getSourceTableRow();
		// The table spans the remaining columns and fills both ways, anchored top-left beside its
		// label.
		gbh.addRow(tableRowComps[0], GridBagHelper.Anchor.TOP_LEFT,
				tableRowComps[1], GridBagHelper.Fill.BOTH,
				GridBagHelper.REMAINING);
		Object[] constRowComps = d_manyInputComps.getConstComponentRow();
		gbh.addRow(constRowComps[0], constRowComps[1],
				GridBagHelper.Fill.HORIZONTAL);
		int manyInputRowIx = gbh.getCurrentRow();

		//Continue below whichever input section is taller
		gbh.setCurrentRow(Integer.max(dualInputRowIx, manyInputRowIx));

		// Custom rows for the percentile and PID parameters are laid out once, below both input
		// sections. Their order follows the iteration order of the set that getCustomFieldEditors
		// returns.
		for (ICustomComponentEditor customEditor : getCustomFieldEditors()) {
			customEditor.addCustomDisplayComponents(gbh);
		}

		gbh.addSeparator();
		d_alarmInfo.addComponents(gbh, 0);
		gbh.finalizeRows();

		// The panel stays disabled and hidden until init supplies a control, and it starts
		// unmodified.
		setEnabled(false);
		setVisible(false);
		setModified(false);
	}

	/**
	 * Selections are read from the previous editor's provider before anything is hidden or
	 * refreshed, because refreshing the sources resets combo items and table marks. Constants
	 * carry over as well: the old provider returns a new ConstantMathSource pin with the entered
	 * value, and the new provider reads it back. Example: switching from Divide with inputs A and
	 * 2.0 to Sum ticks A in the table and the constant box with 2.0.
	 */
	private void refreshEditor() {
		List<IDoubleOutPin> selections = d_lastSelectedEditor.getComponentProvider().getSelectedPins();
		IControlFuncEditor editor = d_funcTypeCB.getSelectedItem();
		hideAll();
		editor.updateComponentVisibility();
		editor.refreshAvailableResources();
		editor.updateComponentLabels();
		// Selections are applied last, after the new sources are in place, so that each pin can be
		// found among the refreshed items.
		editor.getComponentProvider().setSelectedPins(selections);
		d_lastSelectedEditor = editor;
	}

	/**
	 * The single-input provider's components are a subset of the dual provider's. Hiding these two
	 * sets plus the custom rows therefore hides every input component.
	 */
	private void hideAll() {
		for (Component c : d_dualInputComps.getDisplayComponents()) {
			c.setVisible(false);
		}
		for (Component c : d_manyInputComps.getDisplayComponents()) {
			c.setVisible(false);
		}
		for (ICustomComponentEditor custom : getCustomFieldEditors()) {
			custom.hideCustomDisplayComponents();
		}
	}
	
	/**
	 * Returns the parent's double source pins as they are, without the clock pin or the constant
	 * placeholder that the selectors add.
	 */
	public List<IDoubleOutPin> getAvailableSources() {
		return d_parent.getDblSrcPins();
	}

	/**
	 * Built anew on each call, holding those editors from the map that also implement
	 * ICustomComponentEditor.
	 */
	private Collection<ICustomComponentEditor> getCustomFieldEditors() {
		return d_opToEditorMap.values().stream().filter(editor -> editor instanceof ICustomComponentEditor)
				.map(editor -> (ICustomComponentEditor)editor)
				.collect(Collectors.toSet());
	}

	/**
	 * Custom fields are cleared first, so an op without percentile or PID parameters leaves them
	 * at 0.0 if the user switches to such a function. The source helper is then refreshed with
	 * this op, which excludes the op's own bridge pin from the selectors.
	 */
	public void load(AMathOp op) {
		for (ICustomComponentEditor custEditor : getCustomFieldEditors()) {
			custEditor.clearCustomDisplayComponents();
		}
		d_currOp = op;
		d_sourceHelper.refresh(op);
		IControlFuncEditor editor = d_opToEditorMap.get(op.getClass());
		// When the combo notifies its action listener, this runs refreshEditor for the chosen
		// editor. loadMathOp then replaces any carried-over selections with the op's own inputs.
		d_funcTypeCB.setSelectedItem(editor);

		editor.loadMathOp(op);
		d_alarmInfo.load(UnitSystem.FRACTION, op.getMeasureInfo()
				.getAlarmInfo());
	}

	/**
	 * A null control disables the panel and leaves no op loaded. Otherwise the first source
	 * connected to the bridge's input pin is taken as the op to edit.
	 */
	@Override
	public void init(ControlBridge dataObj) {
		d_currOp = null;
		setEnabled(dataObj != null);
		if (dataObj != null) {
			ISignalSource src = (ISignalSource) dataObj.getInputPin().getConnectedSources()
					.iterator().next();
			assert src instanceof AMathOp;
			load((AMathOp) src);
		}
		// Loading fills the fields from code, so the panel is marked unmodified afterwards.
		setModified(false);
	}

	/**
	 * Runs the base checks first, then looks for cycles. Each selected pin whose source can itself
	 * take inputs (an ISignalSink) is tested with Util.containsCycle against the op being edited.
	 * Collecting the sources into a set means a source feeding both inputs is checked only once,
	 * and sources that are not sinks are not checked at all.
	 */
	@Override
	public boolean validateData(boolean showWarn, boolean allowModify) {
		if (!super.validateData(showWarn, allowModify)) {
			return false;
		}
		if (d_currOp == null) {
			return true;
		}
		List<IDoubleOutPin> signalPins = d_funcTypeCB.getSelectedItem().getComponentProvider().getSelectedPins(); 
		Collection<ISignalSink> sources = new HashSet<>();
		for (IDoubleOutPin signalPin : signalPins) {
			if (signalPin.getAttachedSource() instanceof ISignalSink) {
				sources.add((ISignalSink) signalPin.getAttachedSource());
			}
		}
		for (ISignalSink src : sources) {
			if (Util.containsCycle(d_currOp, src)) {
				// With showWarn false, as preview passes it, the check fails silently.
				if (showWarn) {
					guiDialog.showInvalidEntryMessage(this, Intl.intl("Controls cannot create cyclic definitions."));
				}
				return false;
			}
		}
		return true;
	}

	/**
	 * Replaces the bridge's op. The old op's inputs are disconnected, the selected editor builds a
	 * new op, the alarm info is attached, and the bridge's input pin is rewired to every output
	 * pin of the new op. The new op takes the bridge's name, and changedEvt is raised last, after
	 * the wiring is complete.
	 */
	private void savePin(ControlBridge dataObj) {
		ISignalSource oldSrc = (ISignalSource) dataObj.getInputPin().getConnectedSources()
				.iterator().next();
		assert oldSrc instanceof AMathOp;
		AMathOp oldMathOp = (AMathOp) oldSrc;
		oldMathOp.getInputPin().disconnectAll();
		AMathOp op = d_funcTypeCB.getSelectedItem().saveMathOp();

		AlarmInfo alarm = d_alarmInfo.save();

		// Computed before the new alarm is set. Logic output pins are disconnected only when the
		// old op had measure info and the saved alarm info is null.
		boolean needsLogicPinDisconnect = 
				oldMathOp.getMeasureInfo() != null && alarm == null;
		op.getMeasureInfo().setAlarmInfo(alarm);
		
		// All old connections are dropped before the new op's outputs are connected, so the bridge
		// never holds both the old and the new op.
		dataObj.getInputPin().disconnectAll();
		for (IOutPin mathOpPin : op.getOutputPins()) {
			dataObj.getInputPin().connect(mathOpPin);
		}
		if (needsLogicPinDisconnect) {
			ControlBridge.disconnectLogicOutPins(dataObj, d_pyMod);
		}
		op.setName(dataObj.getName());
		dataObj.changedEvt();
	}

	/**
	 * Validates without warnings or modification and returns null on failure. Otherwise it writes
	 * straight into the preview object.
	 */
	@Override
	public ControlBridge preview(ControlBridge previewObj) {
		if (!validateData(false, false)) {
			return null;
		}
		savePin(previewObj);
		return previewObj;
	}

	/**
	 * No validation happens here. The save runs as a one-time task through the module's task
	 * manager, labelled "Edit Control".
	 */
	@Override
	public ControlBridge commit(ControlBridge dataObj) {
		Task t = new AOneTimeTask() {
			@Override
			public void run() {
				savePin(dataObj);
			}};
		d_pyMod.getTaskManager().exec(t, Intl.intl("Edit Control"));
		setModified(false);
		return dataObj;
	}

	@Override
	public guiPanel getEditorPanel() {
		return this;
	}

	/**
	 * Handles the editing of specific ops, like functions such as arcsin, log,
	 * etc...
	 */
	public interface IControlFuncEditor<T extends AMathOp> {
		/**
		 * Builds a new op from the provider's current selections and any custom fields. The old op
		 * is not reused.
		 */
		T saveMathOp();

		/**
		 * Overrides in the percentile and PID editors also load the provider first and then their
		 * own fields.
		 */
		default void loadMathOp(T op) {
			//Do components before anything else
			getComponentProvider().loadOp(op);
		}

		/**
		 * Several editors return the same shared provider instance, so its state outlives a switch
		 * between them.
		 */
		IMathComponentProvider getComponentProvider();

		default Collection<? extends Component> getDisplayComponents() {
			return getComponentProvider().getDisplayComponents();
		}

		//Updates the input labels for the kind of function being edited
		default void updateComponentLabels() {
		};

		String getDisplayName();

		/**
		 * Editors with custom rows override this to show those rows as well.
		 */
		default void updateComponentVisibility() {
			getComponentProvider().refreshComponentVisibility();
		}

		/**
		 * Called before selections are set, because a refresh replaces the selectable items.
		 */
		default void refreshAvailableResources() {
			getComponentProvider().refreshAvailableSources();
		}
	}

	/**
	 * For editors whose functions need extra parameter fields. Their rows are added to the layout
	 * once and shown or hidden together with the editor.
	 */
	public interface ICustomComponentEditor {
		List<Component[]> getCustomDisplayComponents();
		void clearCustomDisplayComponents();
		/**
		 * Adds one GridBag row per component array, in the order returned.
		 */
		default void addCustomDisplayComponents(GridBagHelper gb) {
			for (Component[] row : getCustomDisplayComponents()) {
				gb.addRow((Object[])row);
			}
		}

		/**
		 * Toggles every component in every row.
		 */
		default void setCustomDisplayVisibility(boolean show) {
			for (Component[] row : getCustomDisplayComponents()) {
				for (Component comp : row) {
					comp.setVisible(show);
				}
			}
		}

		default void hideCustomDisplayComponents() {
			setCustomDisplayVisibility(false);
		}

		default void showCustomDisplayComponents() {
			setCustomDisplayVisibility(true);
		}
	}

	/**
	 * Supplies the shared input components for one family of ops and converts between an op's
	 * input connections and the on-screen selections.
	 */
	public interface IMathComponentProvider<T extends AMathOp> {
		void loadOp(T op);
		/**
		 * Pins from constant sources are shown as constant values rather than as selectable pins.
		 */
		void setSelectedPins(Collection<? extends IOutPin> signals);
		/**
		 * Constant inputs come back as pins of newly created ConstantMathSource objects carrying
		 * the entered value.
		 */
		List<IDoubleOutPin> getSelectedPins();
		Set<? extends Component> getDisplayComponents();
		void refreshComponentVisibility();
		void refreshAvailableSources();
	}

	/**
	 * Uses only the first row of the dual provider, so single-input editors share the same combo
	 * and constant field as the two-input ones.
	 */
	public static class SingleInputMathCompProvider implements
			IMathComponentProvider<ASingleInputMathOp> {
		private final DualInputMathCompProvider d_dualProvider;

		public SingleInputMathCompProvider(DualInputMathCompProvider source) {
			d_dualProvider = source;
		}

		@Override
		public void loadOp(ASingleInputMathOp op) {
			d_dualProvider.loadOp(op);
		}

		@Override
		public Set<? extends Component> getDisplayComponents() {
			// Returns only the first label and combo. The constant field is shown separately, by
			// refreshConstFieldVisibility, when the constant entry is selected.
			return new HashSet<>(d_dualProvider.getSingleInputDisplayComponents());
		}

		/**
		 * The second label is blanked, since its row stays hidden.
		 */
		public void setLabel(String label) {
			d_dualProvider.setLabels(label, "");
		}

		public void resetLabel() {
			// Restores the generic single-input label and the default second label.
			d_dualProvider.setLabels(DualInputMathCompProvider.s_defLabelSingle,
					DualInputMathCompProvider.s_defLabel2);
		}

		@Override
		public void refreshComponentVisibility() {
			for (Component comp : getDisplayComponents()) {
				comp.setVisible(true);
			}
			// Runs after the components are shown, because the check skips combos that are not
			// visible. The second combo stays hidden, so the second constant field does too.
			d_dualProvider.refreshConstFieldVisibility();
		}

		@Override
		public List<IDoubleOutPin> getSelectedPins() {
			// Keeps only the head of the dual provider's list, so at most one pin is returned.
			List<IDoubleOutPin> allPins = d_dualProvider.getSelectedPins();
			if (!allPins.isEmpty()) {
				return Arrays.asList(d_dualProvider.getSelectedPins().get(0));
			}
			return allPins;
		}
		
		@Override
		public void setSelectedPins(Collection<? extends IOutPin> signals) {
			// Takes the first non-null pin. An empty or all-null collection clears both combos
			// through the dual provider. Each pin is cast to IDoubleOutPin, so every element must
			// be one.
			IDoubleOutPin selectPin = null;
			Iterator<? extends IOutPin> signalIter = signals.iterator();
			while (signalIter.hasNext() && selectPin == null) {
				selectPin = (IDoubleOutPin)signalIter.next();
			}
			List<IDoubleOutPin> toSelect = selectPin == null ? Collections.emptyList() 
					: Arrays.asList(selectPin);
			d_dualProvider.setSelectedPins(toSelect);
		}

		@Override
		public void refreshAvailableSources() {
			d_dualProvider.refreshAvailableSources();
		}
	}

	/**
	 * Recognises the placeholder entry by comparing the pin with the shared source's first output
	 * pin.
	 */
	private static boolean isConstInputPin(IDoubleOutPin pin) {
		return ((IOutPin) s_constMathSource.getOutputPins().iterator().next()).equals(pin);
	}
	
	/**
	 * Drives two source combos, each with a constant value field beside it. Choosing the constant
	 * placeholder in a combo shows that row's field.
	 */
	public static class DualInputMathCompProvider implements
	IMathComponentProvider<ADualInputMathOp> {
		private final SourcePinHelper d_srcHelper;
		private static final String s_defLabelSingle = Intl.intl("Function Input:");
		private static final String s_defLabel1 = Intl.intl("First Input:");
		private static final String s_defLabel2 = Intl.intl("Second Input:");
		private final guiLabel d_firstInputLbl;
		private final guiLabel d_secondInputLbl;
		private final guiComboBox<IDoubleOutPin> d_firstInputCombo;
		private final guiComboBox<IDoubleOutPin> d_secondInputCombo;
		private final ValueField<Double> d_constInput1;
		private final ValueField<Double> d_constInput2;
		/**
		 * Full list of selectable pins, including the constant placeholder. Each combo gets a copy
		 * of it minus the pin selected in the other combo.
		 */
		private final List<IDoubleOutPin> d_availSources;
		/**
		 * Kept in a field so the same listener can be removed and re-added around changes made
		 * from code.
		 */
		private ActionListener d_comboListener;

		protected DualInputMathCompProvider(SourcePinHelper helper) {
			d_firstInputLbl = new guiLabel(s_defLabel1);
			d_secondInputLbl = new guiLabel(s_defLabel2);
			d_firstInputCombo = new guiComboBox<>();
			d_secondInputCombo = new guiComboBox<>();
			d_constInput1 = ValueFields.doubleFld();
			d_constInput2 = ValueFields.doubleFld();
			d_availSources = new ArrayList<>();//Temporary container to hold complete+sorted list
			d_srcHelper = helper;

			ListCellRenderer pinRenderer = new DefaultListCellRenderer() {
				static final long serialVersionUID = 1L;

				@Override
				public Component getListCellRendererComponent(JList list,
						Object value, int index, boolean isSelected,
						boolean cellHasFocus) {
					super.getListCellRendererComponent(list, value, index,
							isSelected, cellHasFocus);
					if (value == null) {
						return this;
					}
					IDoubleOutPin signalPin = (IDoubleOutPin) value;
					setText(getFullDisplayLbl(signalPin));
					return this;
				}

			};

			d_firstInputCombo.setRenderer(pinRenderer);
			d_secondInputCombo.setRenderer(pinRenderer);

			//Show each constant field only while the constant source is selected
			d_firstInputCombo.addItemListener(e -> {
				d_constInput1.setVisible(isConstInputPin(d_firstInputCombo.getSelectedItem()));
				// Revalidates the parent so the layout reflows when the field appears or
				// disappears.
				d_constInput1.getParent().revalidate();
			});
			d_secondInputCombo
					.addItemListener(e -> {
						d_constInput2.setVisible(isConstInputPin(d_secondInputCombo.getSelectedItem()));
						d_constInput2.getParent().revalidate();
					});

			//Invariant is that there is never the same signal in both combos
			d_comboListener = e -> updateOnComboSelection(d_firstInputCombo.getSelectedItem(),
					d_secondInputCombo.getSelectedItem());
			startComboListeners();
		}

		/**
		 * Removes the shared listener from both combos, so item and selection changes made from
		 * code do not re-enter updateOnComboSelection.
		 */
		private void pauseComboListeners() {
			d_firstInputCombo.removeActionListener(d_comboListener);
			d_secondInputCombo.removeActionListener(d_comboListener);
		}

		private void startComboListeners() {
			d_firstInputCombo.addActionListener(d_comboListener);
			d_secondInputCombo.addActionListener(d_comboListener);
		}

		/**
		 * Rebuilds both combos from the full list, then removes each combo's selection from the
		 * other, which keeps the two selections distinct. Example: with sources A, B, C and the
		 * constant, first A and second B, the first combo offers A, C and constant and the second
		 * offers B, C and constant. There is only one placeholder pin, so the constant can be
		 * chosen in only one combo at a time.
		 */
		private void updateOnComboSelection(IDoubleOutPin sel1,
				IDoubleOutPin sel2) {
			pauseComboListeners();
			d_firstInputCombo.setItems(new ArrayList<>(d_availSources));
			d_secondInputCombo.setItems(new ArrayList<>(d_availSources));
			//reset selections in case current selections were removed from respective combos
			d_firstInputCombo.setSelectedItem(sel1);
			d_secondInputCombo.setSelectedItem(sel2);
			d_firstInputCombo.removeItem(sel2);
			d_secondInputCombo.removeItem(sel1);
			startComboListeners();
		}

		@Override
		public Set<? extends Component> getDisplayComponents() {
			return new HashSet<>(getDualInputDisplayComponents());
		}

		@Override
		public void refreshComponentVisibility() {
			for (Component comp : getDisplayComponents()) {
				comp.setVisible(true);
			}
			refreshConstFieldVisibility();
		}

		/**
		 * Adjusts a field only when its combo is visible and has a selection. Otherwise the field
		 * keeps its current visibility, which hideAll sets to hidden.
		 */
		public void refreshConstFieldVisibility() {
			if (d_firstInputCombo.isVisible()
					&& d_firstInputCombo.getSelectedItem() != null) {
				d_constInput1
						.setVisible(isConstInputPin(d_firstInputCombo.getSelectedItem()));
			}
			if (d_secondInputCombo.isVisible()
					&& d_secondInputCombo.getSelectedItem() != null) {
				d_constInput2
						.setVisible(isConstInputPin(d_secondInputCombo.getSelectedItem()));
			}
		}

		/**
		 * Returns up to two pins in combo order, and saveMathOp connects them in that order. Empty
		 * combos are skipped, so a lone second selection ends up first. Example: first combo on
		 * the constant with 2.5 and second on pin P gives [a new constant pin carrying 2.5, P].
		 */
		@Override
		public List<IDoubleOutPin> getSelectedPins() {
			List<IDoubleOutPin> pins = new ArrayList<>();
			if (isConstInputPin(d_firstInputCombo.getSelectedItem())) {
				ConstantMathSource constSrc = new ConstantMathSource(
						d_constInput1.getValue().doubleValue());
				pins.add((IDoubleOutPin) constSrc.getOutputPins().iterator().next());
			} else if (d_firstInputCombo.getSelectedItem() != null) {
				pins.add(d_firstInputCombo.getSelectedItem());
			}
			if (isConstInputPin(d_secondInputCombo.getSelectedItem())) {
				ConstantMathSource constSrc = new ConstantMathSource(
						d_constInput2.getValue().doubleValue());
				pins.add((IDoubleOutPin) constSrc.getOutputPins().iterator().next());
			} else if (d_secondInputCombo.getSelectedItem() != null) {
				pins.add(d_secondInputCombo.getSelectedItem());
			}
			return pins;
		}
		
		@Override
		public void refreshAvailableSources() {
			// The constant placeholder is appended after the sorted pins, so it is always listed
			// last. Both combos get full copies, and the mutual exclusion comes back with
			// setSelectedPins or the next combo action.
			d_availSources.clear();
			d_availSources.addAll(d_srcHelper.getSortedPins());
			d_availSources.add((IDoubleOutPin) s_constMathSource.getOutputPins().iterator().next());
			d_availSources.remove(d_srcHelper.getDisabledSourcePin());//if present, prevents user from making cyclic def
			d_firstInputCombo.setItems(new ArrayList<>(d_availSources));
			d_secondInputCombo.setItems(new ArrayList<>(d_availSources));
		}
		
		/**
		 * Overload used by the single-input provider. The op's connections go through the same
		 * two-combo logic, so an op with one input fills only the first combo.
		 */
		public void loadOp(ASingleInputMathOp singleMathOp) {
			refreshAvailableSources();
			setSelectedPins(singleMathOp.getInputPin().getConnections());
		}

		/**
		 * Maps the first two pins, in iteration order, to the first and second combo. A pin from a
		 * ConstantMathSource selects the placeholder and copies its value into that row's field,
		 * and a missing pin clears the combo. Any further pins are ignored. Listeners stay paused
		 * throughout, and the removal at the end restores the rule that the two combos never share
		 * a selection.
		 */
		@Override
		public void setSelectedPins(Collection<? extends IOutPin> signals) {
			pauseComboListeners();
			Iterator<? extends IOutPin> signalPinIter = signals.iterator();
			if (signalPinIter.hasNext()) {
				IOutPin pin1 = signalPinIter.next();
				assert pin1 instanceof IDoubleOutPin;
				if (pin1.getAttachedSource() instanceof ConstantMathSource) {
					d_constInput1
					.setValue(((ConstantMathSource) pin1
							.getAttachedSource())
							.getConstInput());
					d_firstInputCombo
					.setSelectedItem(s_constMathSource
					.getOutputPins().iterator().next());
				} else {
					d_firstInputCombo
							.setSelectedItem(pin1);
				}
				if (signalPinIter.hasNext()) {
					IOutPin pin2 = signalPinIter.next();
					assert pin2 instanceof IDoubleOutPin;
					if (pin2.getAttachedSource() instanceof ConstantMathSource) {
						d_constInput2
						.setValue(((ConstantMathSource) pin2
								.getAttachedSource())
								.getConstInput());
						d_secondInputCombo
						.setSelectedItem(s_constMathSource
								.getOutputPins().iterator().next());
					} else {
						d_secondInputCombo
								.setSelectedItem(pin2);
					}
				} else {
					d_secondInputCombo.setSelectedItem(null);
				}
			} else {
				d_firstInputCombo.setSelectedItem(null);
				d_secondInputCombo.setSelectedItem(null);
			}
			d_firstInputCombo.removeItem(d_secondInputCombo
					.getSelectedItem());
			d_secondInputCombo.removeItem(d_firstInputCombo
					.getSelectedItem());
			startComboListeners();
			// Runs after the listeners are restored, to show or hide the constant fields for the
			// final selections.
			refreshConstFieldVisibility();
		}

		@Override
		public void loadOp(ADualInputMathOp dualMathOp) {
			refreshAvailableSources();
			setSelectedPins(dualMathOp.getInputPin().getConnections());
		}

		public void setLabels(String label1, String label2) {
			d_firstInputLbl.setText(label1);
			d_secondInputLbl.setText(label2);
		}
		
		public void resetLabels() {
			d_firstInputLbl.setText(s_defLabel1);
			d_secondInputLbl.setText(s_defLabel2);
		}
		/**
		 * Component order is label, combo, constant field, and the panel constructor relies on
		 * these positions.
		 */
		public Object[] getFirstRowComps() {
			return new Object[] { d_firstInputLbl, d_firstInputCombo,
					d_constInput1 };
		}
		public Object[] getSecondRowComps() {
			return new Object[] { d_secondInputLbl, d_secondInputCombo,
					d_constInput2 };
		}
		/**
		 * Returns only the first label and combo, for use by the single-input provider.
		 */
		public List<Component> getSingleInputDisplayComponents() {
			return Arrays.asList(d_firstInputLbl, d_firstInputCombo);
		}
		public List<Component> getSecondRowDisplayComponents() {
			return Arrays.asList(d_secondInputLbl, d_secondInputCombo);
		}
		/**
		 * All six components of both rows, in row order.
		 */
		public List<Component> getDualInputDisplayComponents() {
			return Arrays.asList(d_firstInputLbl, d_firstInputCombo,
					d_constInput1, d_secondInputLbl, d_secondInputCombo,
					d_constInput2);
		}
		
	}
	
	/**
	 * Builds a MultiplyOp over every pin from the many-input provider: the constant first when
	 * ticked, then the ticked table rows.
	 */
	public static class MultiplyFuncEditor implements IControlFuncEditor<MultiplyOp> {
		private final ManyInputMathCompProvider d_compProvider;

		public MultiplyFuncEditor(ManyInputMathCompProvider comps) {
			d_compProvider = comps;
		}

		@Override
		public MultiplyOp saveMathOp() {
			MultiplyOp newOp = new MultiplyOp();
			for (IDoubleOutPin pin : d_compProvider.getSelectedPins()) {
				newOp.getInputPin().connect(pin);
			}
			return newOp;
		}

		@Override
		public IMathComponentProvider getComponentProvider() {
			return d_compProvider;
		}

		@Override
		public String getDisplayName() {
			return Intl.intl("Multiply");
		}	
	}

	/**
	 * The first combo is labelled Numerator and the second Denominator, and saveMathOp connects
	 * the pins in that order.
	 */
	public static class DivideFuncEditor implements
			IControlFuncEditor<DivideOp> {
		private final DualInputMathCompProvider d_compProvider;

		public DivideFuncEditor(DualInputMathCompProvider comps) {
			d_compProvider = comps;
		}

		@Override
		public DivideOp saveMathOp() {
			DivideOp newOp = new DivideOp();
			for (IDoubleOutPin pin : d_compProvider.getSelectedPins()) {
				newOp.getInputPin().connect(pin);
			}
			return newOp;
		}

		@Override
		public void updateComponentLabels() {
			d_compProvider.setLabels(Intl.intl("Numerator:"),
					Intl.intl("Denominator:"));
		}

		@Override
		public String getDisplayName() {
			return Intl.intl("Divide");
		}

		@Override
		public IMathComponentProvider getComponentProvider() {
			return d_compProvider;
		}
	}

	/**
	 * Uses the default First and Second Input labels, connecting the pins in combo order.
	 */
	public static class SubtractFuncEditor implements
			IControlFuncEditor<SubtractOp> {
		private final DualInputMathCompProvider d_compProvider;

		public SubtractFuncEditor(DualInputMathCompProvider comps) {
			d_compProvider = comps;
		}

		@Override
		public SubtractOp saveMathOp() {
			SubtractOp newOp = new SubtractOp();
			for (IDoubleOutPin pin : d_compProvider.getSelectedPins()) {
				newOp.getInputPin().connect(pin);
			}
			return newOp;
		}

		@Override
		public void updateComponentLabels() {
			d_compProvider.resetLabels();
		}

		@Override
		public String getDisplayName() {
			return Intl.intl("Subtract");
		}

		@Override
		public IMathComponentProvider getComponentProvider() {
			return d_compProvider;
		}
	}

	/**
	 * Labels the first combo as the base and the second as the exponent; the pins are connected in
	 * that order.
	 */
	public static class PowerFuncEditor implements
			IControlFuncEditor<PowerOp> {
		private final DualInputMathCompProvider d_compProvider;

		public PowerFuncEditor(DualInputMathCompProvider comps) {
			d_compProvider = comps;
		}
		@Override
		public PowerOp saveMathOp() {
			PowerOp newOp = new PowerOp();
			for (IDoubleOutPin pin : d_compProvider.getSelectedPins()) {
				newOp.getInputPin().connect(pin);
			}
			return newOp;
		}

		@Override
		public void updateComponentLabels() {
			d_compProvider.setLabels(Intl.intl("Base:"),
					Intl.intl("Exponent:"));
		}

		@Override
		public String getDisplayName() {
			return Intl.intl("Power");
		}

		@Override
		public IMathComponentProvider getComponentProvider() {
			return d_compProvider;
		}
	}

	/**
	 * Single-input editor whose one combo is labelled as the exponent.
	 */
	public static class ExpFuncEditor implements IControlFuncEditor<ExpOp> {
		private final SingleInputMathCompProvider d_compProvider;

		public ExpFuncEditor(SingleInputMathCompProvider comps) {
			d_compProvider = comps;
		}
		@Override
		public ExpOp saveMathOp() {
			ExpOp newOp = new ExpOp();
			for (IDoubleOutPin pin : d_compProvider.getSelectedPins()) {
				newOp.getInputPin().connect(pin);
			}
			return newOp;
		}

		@Override
		public void updateComponentLabels() {
			d_compProvider.setLabel(Intl.intl("Exponent:"));
		}

		@Override
		public String getDisplayName() {
			return Intl.intl("Exponential Function");
		}

		@Override
		public IMathComponentProvider getComponentProvider() {
			return d_compProvider;
		}
	}

	/**
	 * Single-input editor that keeps the generic function input label.
	 */
	public static class LogFuncEditor implements IControlFuncEditor<LogOp> {
		private final SingleInputMathCompProvider d_compProvider;

		public LogFuncEditor(SingleInputMathCompProvider comps) {
			d_compProvider = comps;
		}
		@Override
		public LogOp saveMathOp() {
			LogOp newOp = new LogOp();
			for (IDoubleOutPin pin : d_compProvider.getSelectedPins()) {
				newOp.getInputPin().connect(pin);
			}
			return newOp;
		}

		@Override
		public void updateComponentLabels() {
			d_compProvider.resetLabel();
		}

		@Override
		public String getDisplayName() {
			return Intl.intl("Natural Logarithm");
		}

		@Override
		public IMathComponentProvider getComponentProvider() {
			return d_compProvider;
		}
	}

	/**
	 * Same single-input pattern as the log editor; only the op class and the display name differ.
	 */
	public static class CosFuncEditor implements IControlFuncEditor<CosOp> {
		private final SingleInputMathCompProvider d_compProvider;

		public CosFuncEditor(SingleInputMathCompProvider comps) {
			d_compProvider = comps;
		}
		@Override
		public CosOp saveMathOp() {
			CosOp newOp = new CosOp();
			for (IDoubleOutPin pin : d_compProvider.getSelectedPins()) {
				newOp.getInputPin().connect(pin);
			}
			return newOp;
		}

		@Override
		public void updateComponentLabels() {
			d_compProvider.resetLabel();
		}

		@Override
		public String getDisplayName() {
			return Intl.intl("Cosine");
		}

		@Override
		public IMathComponentProvider getComponentProvider() {
			return d_compProvider;
		}
	}

	/**
	 * Single-input editor for the arccosine op, using the generic label.
	 */
	public static class ArcCosFuncEditor implements
			IControlFuncEditor<ArcCosOp> {
		private final SingleInputMathCompProvider d_compProvider;

		public ArcCosFuncEditor(SingleInputMathCompProvider comps) {
			d_compProvider = comps;
		}
		@Override
		public ArcCosOp saveMathOp() {
			ArcCosOp newOp = new ArcCosOp();
			for (IDoubleOutPin pin : d_compProvider.getSelectedPins()) {
				newOp.getInputPin().connect(pin);
			}
			return newOp;
		}

		@Override
		public void updateComponentLabels() {
			d_compProvider.resetLabel();
		}

		@Override
		public String getDisplayName() {
			return Intl.intl("Arccosine");
		}

		@Override
		public IMathComponentProvider getComponentProvider() {
			return d_compProvider;
		}
	}

	/**
	 * Single-input editor for the sine op, using the generic label.
	 */
	public static class SinFuncEditor implements IControlFuncEditor<SinOp> {
		private final SingleInputMathCompProvider d_compProvider;

		public SinFuncEditor(SingleInputMathCompProvider comps) {
			d_compProvider = comps;
		}
		@Override
		public SinOp saveMathOp() {
			SinOp newOp = new SinOp();
			for (IDoubleOutPin pin : d_compProvider.getSelectedPins()) {
				newOp.getInputPin().connect(pin);
			}
			return newOp;
		}

		@Override
		public void updateComponentLabels() {
			d_compProvider.resetLabel();
		}

		@Override
		public String getDisplayName() {
			return Intl.intl("Sine");
		}

		@Override
		public IMathComponentProvider getComponentProvider() {
			return d_compProvider;
		}
	}

	/**
	 * Single-input editor for the arcsine op, using the generic label.
	 */
	public static class ArcSinFuncEditor implements
			IControlFuncEditor<ArcSinOp> {
		private final SingleInputMathCompProvider d_compProvider;

		public ArcSinFuncEditor(SingleInputMathCompProvider comps) {
			d_compProvider = comps;
		}

		@Override
		public ArcSinOp saveMathOp() {
			ArcSinOp newOp = new ArcSinOp();
			for (IDoubleOutPin pin : d_compProvider.getSelectedPins()) {
				newOp.getInputPin().connect(pin);
			}
			return newOp;
		}

		@Override
		public void updateComponentLabels() {
			d_compProvider.resetLabel();
		}

		@Override
		public String getDisplayName() {
			return Intl.intl("Arcsine");
		}

		@Override
		public IMathComponentProvider getComponentProvider() {
			return d_compProvider;
		}
	}

	/**
	 * Single-input editor for the arctangent op, using the generic label.
	 */
	public static class ArcTanFuncEditor implements
			IControlFuncEditor<ArcTanOp> {
		private final SingleInputMathCompProvider d_compProvider;

		public ArcTanFuncEditor(SingleInputMathCompProvider comps) {
			d_compProvider = comps;
		}

		@Override
		public ArcTanOp saveMathOp() {
			ArcTanOp newOp = new ArcTanOp();
			for (IDoubleOutPin pin : d_compProvider.getSelectedPins()) {
				newOp.getInputPin().connect(pin);
			}
			return newOp;
		}

		@Override
		public void updateComponentLabels() {
			d_compProvider.resetLabel();
		}

		@Override
		public String getDisplayName() {
			return Intl.intl("Arctangent");
		}

		@Override
		public IMathComponentProvider getComponentProvider() {
			return d_compProvider;
		}
	}

	/**
	 * Adds a percentile field to the single-input layout. The field is written to and read from
	 * the op alongside its input.
	 */
	public static class PercentileFuncEditor implements
			IControlFuncEditor<PercentileOp>, ICustomComponentEditor {
		private final SingleInputMathCompProvider d_compProvider;
		private guiLabel d_percentileLbl;
		private ValueField<Double> d_percentileField;

		public PercentileFuncEditor(SingleInputMathCompProvider comps) {
			d_compProvider = comps;
			d_percentileLbl = new guiLabel(Intl.intl("Percentile:"));
			// The field's validator bounds values to the 0.0 to 1.0 range.
			d_percentileField = ValueFields.doubleFld(DoubleVR.between(0.0, 1.0, true, true));
		}
		@Override
		public PercentileOp saveMathOp() {
			PercentileOp newOp = new PercentileOp();
			for (IDoubleOutPin pin : d_compProvider.getSelectedPins()) {
				newOp.getInputPin().connect(pin);
			}
			newOp.setPercentile(d_percentileField.getValue());
			return newOp;
		}
		
		@Override
		public void loadMathOp(PercentileOp op) {
			// Loads the provider first and then the percentile, following the order of the default
			// loadMathOp.
			getComponentProvider().loadOp(op);
			d_percentileField.setValue(op.getPercentile());
		}

		@Override
		public void updateComponentLabels() {
			d_compProvider.resetLabel();
		}

		@Override
		public String getDisplayName() {
			return Intl.intl("Percentile");
		}

		@Override
		public IMathComponentProvider getComponentProvider() {
			return d_compProvider;
		}

		@Override
		public void updateComponentVisibility() {
			// Shows the input row first, then the percentile row that hideAll hid.
			getComponentProvider().refreshComponentVisibility();
			showCustomDisplayComponents();
		}

		@Override
		public List<Component[]> getCustomDisplayComponents() {
			// A single row of label and field.
			return Collections.<Component[]>singletonList(
					new Component[] {d_percentileLbl, d_percentileField});
		}

		@Override
		public void clearCustomDisplayComponents() {
			// Reset by the panel's load for every op, so a newly chosen percentile function starts
			// at 0.0.
			d_percentileField.setValue(0.0);			
		}
	}

	/**
	 * Adds a target value field and proportional, integral and derivative gain fields to the
	 * single input.
	 */
	public static class PIDControlEditor implements
			IControlFuncEditor<PIDControllerOp>, ICustomComponentEditor {
		private final SingleInputMathCompProvider d_compProvider;
		private guiLabel d_targetLbl, d_propLbl, d_intLbl, d_derivLbl;
		private ValueField<Double> d_targetVal, d_propGain, d_intGain, d_derivGain;
		
		public PIDControlEditor(SingleInputMathCompProvider comps) {
			d_compProvider = comps;
			d_targetLbl =  new guiLabel(Intl.intl("Target Value:"));
			d_propLbl =  new guiLabel(Intl.intl("Proportional Gain:"));
			d_intLbl = new guiLabel(Intl.intl("Integral Gain:"));
			d_derivLbl = new guiLabel(Intl.intl("Differential Gain:"));
			d_targetVal = ValueFields.doubleFld();
			d_propGain = ValueFields.doubleFld();
			d_intGain = ValueFields.doubleFld();
			d_derivGain = ValueFields.doubleFld();
		}
		
		@Override
		public PIDControllerOp saveMathOp() {
			PIDControllerOp newOp = new PIDControllerOp();
			for (IDoubleOutPin pin : d_compProvider.getSelectedPins()) {
				newOp.getInputPin().connect(pin);
			}
			// Copies each gain and the target from its field into the new op.
			newOp.setProportionalGain(d_propGain.getValue());
			newOp.setIntegralGain(d_intGain.getValue());
			newOp.setDerivativeGain(d_derivGain.getValue());
			newOp.setTargetValue(d_targetVal.getValue());
			return newOp;
		}

		@Override
		public void loadMathOp(PIDControllerOp op) {
			getComponentProvider().loadOp(op);
			d_propGain.setValue(op.getProportionalGain());
			d_intGain.setValue(op.getIntegralGain());
			d_derivGain.setValue(op.getDerivativeGain());
			d_targetVal.setValue(op.getTargetValue());
		}

		@Override
		public void updateComponentLabels() {
			d_compProvider.resetLabel();
		}

		@Override
		public String getDisplayName() {
			return Intl.intl("PID");
		}

		@Override
		public IMathComponentProvider getComponentProvider() {
			return d_compProvider;
		}

		@Override
		public void updateComponentVisibility() {
			getComponentProvider().refreshComponentVisibility();
			showCustomDisplayComponents();
		}

		@Override
		public List<Component[]> getCustomDisplayComponents() {
			// Four rows in display order: target, then the proportional, integral and derivative
			// gains.
			return Arrays.asList(
					new Component[] {d_targetLbl, d_targetVal},
					new Component[] {d_propLbl, d_propGain},
					new Component[] {d_intLbl, d_intGain},
					new Component[] {d_derivLbl, d_derivGain});
		}

		@Override
		public void clearCustomDisplayComponents() {
			// Zeroed whenever the panel's load runs, as in the percentile editor.
			d_propGain.setValue(0.0);
			d_intGain.setValue(0.0);
			d_derivGain.setValue(0.0);
			d_targetVal.setValue(0.0);		
		}
	}
	
	/**
	 * Many-input editor with no custom fields or labels. The op receives the constant, if ticked,
	 * and then the ticked sources.
	 */
	public static class SumFuncEditor implements
			IControlFuncEditor<SumOp> {
		private final ManyInputMathCompProvider d_compProvider;

		public SumFuncEditor(ManyInputMathCompProvider comps) {
			d_compProvider = comps;
		}

		@Override
		public SumOp saveMathOp() {
			SumOp op = new SumOp();
			for (IDoubleOutPin pin : d_compProvider.getSelectedPins()) {
				op.getInputPin().connect(pin);
			}
			return op;
		}

		@Override
		public String getDisplayName() {
			return Intl.intl("Sum");
		}

		@Override
		public IMathComponentProvider getComponentProvider() {
			return d_compProvider;
		}
	}

	/**
	 * Same many-input pattern as the sum editor, building a MaxOp.
	 */
	public static class MaxFuncEditor implements
	IControlFuncEditor<MaxOp> {
		private final ManyInputMathCompProvider d_compProvider;
	
		public MaxFuncEditor(ManyInputMathCompProvider comps) {
			d_compProvider = comps;
		}
	
		@Override
		public MaxOp saveMathOp() {
			MaxOp op = new MaxOp();
			for (IDoubleOutPin pin : d_compProvider.getSelectedPins()) {
				op.getInputPin().connect(pin);
			}
			return op;
		}
	
		@Override
		public String getDisplayName() {
			return Intl.intl("Maximum");
		}
	
		@Override
		public IMathComponentProvider getComponentProvider() {
			return d_compProvider;
		}
	}

	/**
	 * Same many-input pattern as the sum editor, building a MinOp.
	 */
	public static class MinFuncEditor implements
	IControlFuncEditor<MinOp> {
		private final ManyInputMathCompProvider d_compProvider;
	
		public MinFuncEditor(ManyInputMathCompProvider comps) {
			d_compProvider = comps;
		}
	
		@Override
		public MinOp saveMathOp() {
			MinOp op = new MinOp();
			for (IDoubleOutPin pin : d_compProvider.getSelectedPins()) {
				op.getInputPin().connect(pin);
			}
			return op;
		}
	
		@Override
		public String getDisplayName() {
			return Intl.intl("Minimum");
		}
	
		@Override
		public IMathComponentProvider getComponentProvider() {
			return d_compProvider;
		}
	}
	/**
	 * Offers a checkbox table of every available source plus one optional constant, so the
	 * many-input ops can take any number of inputs.
	 */
	public static class ManyInputMathCompProvider implements IMathComponentProvider<AManyInputMathOp> {
		private final SourcePinHelper d_srcHelper;
		private final guiLabel d_inputLbl;
		private final guiTableEditor d_editor;
		private final guiTable d_table;
		private MultiSelectTableModel<IDoubleOutPin> d_tableModel;
		private final guiCheckBox d_constCheckBox;
		private final ValueField<Double> d_constInput;
		
		public ManyInputMathCompProvider(SourcePinHelper sourceHelper) {
			d_srcHelper = sourceHelper;
			d_constCheckBox = new guiCheckBox(Intl.intl("Constant Input:"));
			d_constInput = ValueFields.doubleFld();
			LinkStatus.link(d_constCheckBox, new Component[] {d_constInput});
			d_inputLbl = new guiLabel(Intl.intl("Input Signals:"));
			d_tableModel = new MultiSelectTableModel<>(Collections.emptyList());
			d_table = new guiTable(d_tableModel, 0);
			d_editor = new guiTableEditor(d_table, 0);
			// No header and single row selection; inputs are ticked through the checkbox column.
			d_table.setTableHeader(null);
			d_table.setColumnSelectionAllowed(false);
			d_table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			//Set width to just encompass checkbox
			TableCellRenderer rend = d_table.getCellRenderer(0, 0);
			Component comp = rend.getTableCellRendererComponent(d_table, Boolean.FALSE, false, false, 0, 0);
			int width = comp.getPreferredSize().width + 20;
			d_table.getColumnModel().getColumn(0).setMaxWidth(width);
			d_table.getColumnModel().getColumn(0).setMinWidth(width);
			// Asks for a preferred viewport of 100 by 150 pixels.
			d_table.setPreferredScrollableViewportSize(new Dimension(100,150));
			
		}
		
		/**
		 * Constant sources tick the checkbox and set its value; if several are given, the last
		 * one's value stays. Other double pins are marked in the table. Pins missing from the
		 * table's list are stored as index -1 and dropped on save.
		 */
		@Override
		public void setSelectedPins(Collection<? extends IOutPin> signals) {
			d_constCheckBox.setSelected(false);
			Set<IDoubleOutPin> toMarkEnabled = new HashSet<>();
			for (IOutPin pin : signals) {
				if (pin.getAttachedSource() instanceof ConstantMathSource) {
					d_constCheckBox.setSelected(true);
					d_constInput.setValue(((ConstantMathSource) pin.getAttachedSource()).getConstInput());
					continue;
				}
				if (pin instanceof IDoubleOutPin) {
					toMarkEnabled.add((IDoubleOutPin)pin);
				}
			}
			d_tableModel.load(toMarkEnabled);
		}

		@Override
		public void loadOp(AManyInputMathOp op) {
			// Sources are refreshed first, because refreshAvailObjs clears every mark.
			refreshAvailableSources();
			setSelectedPins(op.getInputPin().getConnections());
		}

		@Override
		public void refreshAvailableSources() {
			// Unlike the combo provider, no constant placeholder is added here; constants go
			// through the checkbox.
			List<IDoubleOutPin> displaySources = new ArrayList<>(d_srcHelper.getSortedPins());
			displaySources.remove(d_srcHelper.getDisabledSourcePin());
			d_tableModel.refreshAvailObjs(displaySources);
		}
		
	    public Object[] getConstComponentRow() {
			return new Object[] {d_constCheckBox, d_constInput};
		}
		
		public Object[] getSourceTableRow() {
			return new Object[] {d_inputLbl, d_editor};
		}

		@Override
		public Set<? extends Component> getDisplayComponents() {
			return Stream.of(d_constCheckBox, d_constInput, d_inputLbl, d_editor)
				.collect(Collectors.toSet());
		}

		@Override
		public void refreshComponentVisibility() {
			for (Component comp : getDisplayComponents()) {
				comp.setVisible(true);
			}
			// The constant field stays visible but is editable only while the checkbox is ticked.
			d_constInput.setEnabled(d_constCheckBox.isSelected());
		}

		/**
		 * Returns the constant first, then the ticked rows in ascending row order, since the model
		 * keeps selected indices in a TreeSet.
		 */
		@Override
		public List<IDoubleOutPin> getSelectedPins() {
			List<IDoubleOutPin> pins = new ArrayList<>();
			if (d_constCheckBox.isSelected()) {
				ConstantMathSource constSrc = new ConstantMathSource(d_constInput.getValue().doubleValue());
				pins.add((IDoubleOutPin) constSrc.getOutputPins().iterator().next());
			}
			pins.addAll(d_tableModel.save());
			return pins;
		}

		//Two column table: a selection checkbox and the label of each available object
		private static class MultiSelectTableModel<T> extends AbstractTableModel {
			private static final long serialVersionUID = 8101300018625206497L;

			private static final int COL_ENABLED = 0;
			private static final int COL_DETECTOR = 1;
			private static final int NUM_COLS = 2;
			private SortCache<T> d_objCache;
            /**
             * Holds row indices into d_objCache rather than objects; a TreeSet keeps them
             * ascending and free of duplicates.
             */
            private final Set<Integer> d_selObjs;

            public MultiSelectTableModel(Collection<? extends T> availObjs) {
            	d_objCache = new SortCache<>(availObjs);
                d_selObjs = new TreeSet<>();
            }

            /**
             * A new list invalidates the old indices, so all marks are cleared and the whole table
             * is redrawn.
             */
            public void refreshAvailObjs(Collection<? extends T> availObjs) {
                d_objCache = new SortCache<>(availObjs);
                d_selObjs.clear();
                fireTableDataChanged();
            }

            /**
             * Marks every index from 0 to size minus one, then redraws those rows.
             */
            public void selectAll() {
                for (int m = 0; m < d_objCache.size(); m++) {
                    d_selObjs.add(m);
                }
                fireTableRowsUpdated(0, d_objCache.size() - 1);
            }

            public void clearSel() {
                d_selObjs.clear();
                fireTableRowsUpdated(0, d_objCache.size() - 1);
            }

            /**
             * Looks up each object's row, and an object not in the cache gives -1, which save
             * skips. Example: loading {A, X} with only A in the cache at row 2 stores {-1, 2}, and
             * save returns [A].
             */
            public void load(Collection<? extends T> sel) {
                d_selObjs.clear();
                for (T obj : sel) {
                    int ix = d_objCache.indexOf(obj);
                    d_selObjs.add(ix);
                }
                fireTableRowsUpdated(0, d_objCache.size() - 1);
            }

            public List<T> save() {
                List<T> result = new ArrayList<>(d_selObjs.size());
                for (Integer ix : d_selObjs) {
                    if (ix == -1) {
                        continue;//skip objects that were not found in the cache on load
                    }
                    result.add(d_objCache.get(ix));
                }
                return result;
            }
            
            @Override
            public int getColumnCount() { return NUM_COLS;}
            @Override
            public int getRowCount() { return d_objCache.size();}
            @Override
            public String getColumnName(int column) { return ""; }
            /**
             * Only the checkbox column is editable.
             */
            @Override
            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return columnIndex == 0;
            }
            @Override
            public Class<?> getColumnClass(int columnIndex) {
                switch (columnIndex) {
                    case COL_ENABLED:
                        return Boolean.class;
                    case COL_DETECTOR:
                        return String.class;
                    default:
                        return null;
                }
            }
            @Override
            public Object getValueAt(int rowIndex, int columnIndex) {
                switch (columnIndex) {
                    case COL_ENABLED:
                        return d_selObjs.contains(rowIndex) ? Boolean.TRUE
                                : Boolean.FALSE;
                    case COL_DETECTOR:
                        return getTableDisplayLbl(d_objCache.get(rowIndex));
                    default:
                        return null;
                }
            }

            /**
             * Ticks or unticks the row. remove(rowIndex) boxes the int into an Integer element.
             */
            @Override
            public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
                if (aValue == null) {
                    return;
                }
                switch (columnIndex) {
                    case COL_ENABLED:
                        if ((Boolean) aValue) {
                            d_selObjs.add(rowIndex);
                        } else {
                            d_selObjs.remove(rowIndex);
                        }
                        break;
                    // Other columns are not editable, so the table does not route edits for them
                    // here.
                    default:
                        assert(false);
                }
                fireTableChanged(new TableModelEvent(this, rowIndex));
            }
		}
	}

	//Collects the sorted input sources and tracks the source that must not be offered
	public static class SourcePinHelper {
		private final ControlPnl d_parentPnl;
		/**
		 * Cached sorted list of selectable pins: the parent's double source pins plus the clock's
		 * first output pin.
		 */
		private List<IDoubleOutPin> d_availInputs;
		/**
		 * Maps each math op wrapped by a ControlBridge among the sources to that bridge's pin in
		 * the list.
		 */
		private final Map<AMathOp, IDoubleOutPin> d_mathBridgeMap = new HashMap<>();
	    /**
	     * Pin of the op being edited, which the selectors remove. It is null when no op is given
	     * or the op has no bridge among the sources.
	     */
	    private IDoubleOutPin d_disabledSource;
	    
	    public SourcePinHelper(ControlPnl parent) {
	    	d_parentPnl = parent;
	    	// Builds the initial list with no disabled source.
	    	refresh(null);
	    }
	    
	    public IDoubleOutPin getDisabledSourcePin() { return d_disabledSource; }

		public void setDisabledSource(AMathOp op) {
	    	d_disabledSource = d_mathBridgeMap.get(op);
	    }
	    
	    /**
	     * The list and map are rebuilt only on first use or when the parent reports its source
	     * cache as invalid. The disabled source is looked up again on every call, so it can change
	     * without a rebuild.
	     */
	    public void refresh(AMathOp disabledOp) {
			if (!d_parentPnl.isSourceCacheValid()
					|| d_availInputs == null) {
				d_availInputs = new ArrayList<>(d_parentPnl.getDblSrcPins());
				d_availInputs.add((IDoubleOutPin) Clock.INSTANCE.getOutputPins().get(0));
				// Sorted by the same full label the combos display, compared case-insensitively.
				d_availInputs.sort((o1, o2) -> getFullDisplayLbl(o1).compareToIgnoreCase(getFullDisplayLbl(o2)));
				//Map each math op to the pin of the control bridge wrapping it
				d_mathBridgeMap.clear();
				for (IDoubleOutPin pin : d_availInputs) {
	 				ISignalSource src = pin.getAttachedSource();
	 				if (!(src instanceof ControlBridge))
	 					{ continue; }
	 				ControlBridge cb = (ControlBridge)src;
	 				// The op is the first source connected to the bridge's adapter input pin;
	 				// sources that are not math ops are skipped.
	 				ISignalSource nakedOp = (ISignalSource) cb.getAdapterInPin().getConnectedSources().iterator().next();
	 				if (!(nakedOp instanceof AMathOp)) { continue; }
 					d_mathBridgeMap.put((AMathOp)nakedOp, pin);
				}
			}
			setDisabledSource(disabledOp);
		}

	    public List<IDoubleOutPin> getSortedPins() {
	    	return d_availInputs;
	    }
	}
	
	/**
	 * Pins use the full label; any other object is named through ControlDesc.getName.
	 */
	private static String getTableDisplayLbl(Object obj) {
		if (obj instanceof IDoubleOutPin) {
			return getFullDisplayLbl((IDoubleOutPin)obj);
		} else {
			return ControlDesc.getName(obj);
		}
	}

	/**
	 * Combines a type prefix with the source-based name; for example, a control named Pump is
	 * shown as "Control: Pump" before translation.
	 */
	private static String getFullDisplayLbl(IDoubleOutPin signalPin) {
		return prependLabel(signalPin.getAttachedSource(), getName(signalPin));

	}
	
	/**
	 * Uses the source's own name when it has one, adding "->" and the pin name only when the
	 * source has more than one double output. Example: a named source Tank with double pins level
	 * and temp gives "Tank->level"; with only level it gives "Tank". Sources without a name fall
	 * back to the pin's name.
	 */
	private static String getName(IDoubleOutPin signalPin) {
		ISignalSource src = signalPin.getAttachedSource();
		if (src instanceof INamed) {
			String srcName = ((INamed) src).getName();
			return countDoubleOutputs(src) > 1 ? String.format(
					"%s->%s", srcName, signalPin.getName())
					: srcName;
		} else {
			return signalPin.getName();//source has no name of its own
		}
	}

	/**
	 * A Clock is checked inside the device branch and always shows as "Time", ignoring the name.
	 */
	private static String prependLabel(ISignalSource src, String name) {
		if (src instanceof IControl) {
			return String.format(Intl.intl("Control: %s"), name);
		} else if (src instanceof IDevice) {
			if (src instanceof Clock) {
				return Intl.intl("Time");
			}
			return String.format(Intl.intl("Device: %s"), name);
		} else {
			return name;
		}
	}

	/**
	 * Counts only double outputs, so other pin types never trigger the "->pin" suffix in getName.
	 */
	private static int countDoubleOutputs(ISignalSource src) {
		int count = 0;
		for (IOutPin pin : src.getOutputPins()) {
			if (pin instanceof IDoubleOutPin) {
				++count;
			}
		}
		return count;
	}
	
}
