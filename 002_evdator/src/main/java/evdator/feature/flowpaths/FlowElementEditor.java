/*
 * Swing form that loads a FlowElement into input fields and writes edits back. Each input is
 * registered in a component-to-binding map with a load action and a store action; init runs every
 * load and then the handlers in d_onInit, and commit runs store, which writes only components that
 * are showing and enabled. A combo box picks the power-law model and flips a CardLayout to that
 * model's card. Several cards bind the same property to separate fields, so only the visible card
 * supplies it. Read-only coefficient fields are recomputed from a scratch FlowElement whenever the
 * comm object notifies or the panel is added to a parent.
 */
package evdator.feature.flowpaths;

import static evdator.Intl.intl;
import static evdator.feature.flowpaths.FlowElement.CROSS_SECTIONAL_AREA;
import static evdator.feature.flowpaths.FlowElement.PEOPLE_DENSITY;
import static evdator.feature.flowpaths.FlowElement.PERIMETER;
import static evdator.feature.flowpaths.FlowElement.PRESSURE_EXPONENT;
import static evdator.feature.flowpaths.FlowElement.REGULATING_PRESSURE;
import static evdator.feature.flowpaths.FlowElement.REVERSE_FLOW_FRACTION;
import static evdator.feature.flowpaths.FlowElement.ROUGHNESS;
import static evdator.feature.flowpaths.FlowElement.STAIR_SHAFT_DZ;
import static evdator.feature.flowpaths.FlowElement.STAIR_TREADS_OPEN;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.Box;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

import net.miginfocom.swing.MigLayout;

import org.jscience.physics.units.SI;

import melvotra.gui.ComponentSizeFixer;
import melvotra.gui.IEditor;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.colorscheme.ColorButton;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiSeparator;
import melvotra.gui.guiTextField;
import melvotra.units.UnitDouble;
import melvotra.units.UnitDoubleVR;
import melvotra.util.DoubleVR;
import melvotra.util.TypedProp;

import evdator.Intl;
import evdator.feature.flowpaths.FlowElement.LeakageAreaType;
import evdator.feature.flowpaths.FlowElement.PowerlawModel;
import evdator.gui.ManagerDlg;
import evdator.gui.guiUtil;
import evdator.unitsystem.UnitSystem;

public class FlowElementEditor extends guiPanel implements IEditor<FlowElement> {

	private static final long serialVersionUID = 1L;

	/**
	 * Filled while the constructor and card builders run; every field that init or commit should
	 * touch must be registered here before either is called.
	 */
	private final FlowElementEditor.Bindings d_bindings = new Bindings();
	/**
	 * Run by init after all bindings have loaded, in the order they were added, so they see the
	 * loaded combo selections.
	 */
	private final List<Consumer<FlowElement>> d_onInit = new ArrayList<>();

	public FlowElementEditor(UnitSystem us) {

		// Three columns: label on the left, a growing glue column in the middle, and the input on
		// the right.
		super(new MigLayout("insets 0", "[left][grow][right]"));

		guiTextField name = d_bindings.bind(FlowElement.NAME, new guiTextField());
        guiTextField desc = d_bindings.bind(FlowElement.DESC, new guiTextField());
		ColorButton color = d_bindings.bind(FlowElement.COLOR, guiUtil.newColorButton());

		guiComboBox<PowerlawModel> cbPowerLaw = new guiComboBox<>(PowerlawModel.values());
		// The combo gets a hand-written Binding because the property-based bind only accepts text
		// fields, value fields and color buttons and throws for anything else.
		d_bindings.bind(cbPowerLaw, new Binding<>(data -> {
			cbPowerLaw.setSelectedItem(data.get(FlowElement.POWERLAW_MODEL));
		}, data -> {
			data.set(FlowElement.POWERLAW_MODEL, (PowerlawModel) cbPowerLaw.getSelectedItem());
		}));

		// Add controls at top
		addRow(this, Intl.intl("Name:"), null, name, "growx, wrap");
		addRow(this, Intl.intl("Description:"), null, desc, "width pref*2.5, growx, wrap");
		addRow(this, Intl.intl("Color:"), null, color, "sg 1, wrap");
		addRow(this, Intl.intl("Model:"), null, cbPowerLaw, "sg 1, wrap");
		add(new guiSeparator(), "growx, span, wrap");

		// Create cards for the power law model params
		guiPanel cardsPanel = new guiPanel(new CardLayout());
		// Each card is named by its model's toString, which is the key the item listener passes to
		// CardLayout.show.
		cardsPanel.add(createCardOrificeArea(us), PowerlawModel.ORIFICE_AREA.toString());
		cardsPanel.add(createCardLeakageArea(us), PowerlawModel.LEAKAGE_AREA.toString());
		cardsPanel.add(createCardStairwell(us), PowerlawModel.STAIRWELL.toString());
		cardsPanel.add(createCardShaft(us), PowerlawModel.SHAFT.toString());
		cardsPanel.add(createCardSelfRegulatingVent(us), PowerlawModel.SELF_REG_VENT.toString());
		add(cardsPanel, "grow, span, wrap");

		// Add coefficients at bottom
		guiPanel coefficientPanel = new guiPanel(new MigLayout());
		// Never bound, so store never writes these values to the data object; they only display
		// what the FlowElement computes.
		ValueField<Double> coefLam = ValueFields.doubleFld();
		coefLam.setEditable(false);
		ValueField<Double> coefTurb = ValueFields.doubleFld();
		coefTurb.setEditable(false);
		add(new guiSeparator(), "growx, span, wrap");
		addRow(coefficientPanel, Intl.intl("Laminar Coefficient:"), null, coefLam, "sg 1, wrap");
		addRow(coefficientPanel, Intl.intl("Turbulent Coefficient:"), null, coefTurb, "sg 1, wrap");
		add(coefficientPanel, "grow, span, wrap");

		// Connect models to their respective cards
		cbPowerLaw.addItemListener(evt -> {
			// Changing the selection also fires a DESELECTED event for the old item, which is
			// ignored so the card switches once.
			if (evt.getStateChange() == ItemEvent.SELECTED) {
				CardLayout cards = (CardLayout) cardsPanel.getLayout();
				cards.show(cardsPanel, ((PowerlawModel)evt.getItem()).toString());
				// Turn off laminar and turbulent coefficient panel for self-rgulating vent, since they aren't relevant
				coefficientPanel.setVisible(!evt.getItem().equals(PowerlawModel.SELF_REG_VENT));
			}
		});

		// Runs after every row and card has been added, so it acts on the complete component tree.
		ComponentSizeFixer.fromExistingContainer(this)
			.setAllPreferredWidthToMax();

		// Create a function that updates the coefficient fields with calculated values.
		//  We'll attach it to certain events that could update a value used to calculate
		//  flow coefficients.
		Runnable updateCoefs = () -> {
			if (validateData(false, false)) {			// Only update if data is valid.
				// A scratch object is used so that previewing coefficients never changes the
				// element being edited before commit.
				FlowElement temp = new FlowElement("");	// Temp data obj
				// Because store skips hidden components, only the top fields and the visible
				// card's fields reach the scratch object; other properties keep whatever the
				// FlowElement constructor sets.
				d_bindings.store(temp);
				coefLam.setValue(temp.getLaminarFlow());
				coefTurb.setValue(temp.getTurbulentFlow());
			}
		};

		// Update coefficients when calculation-related input updates through the comm object
		// (see the IEditor interface's getComm() method).
		getComm().addObserver((src, arg) -> { updateCoefs.run(); });

		// Hook into component lifecycle to know when we're loaded and unloaded, so we can update
		// the coefficients and set modified to false.
		addAncestorListener(new AncestorListener() {
			@Override
			public void ancestorMoved(AncestorEvent event) {}

			@Override
			public void ancestorRemoved(AncestorEvent event) {}

			@Override
			public void ancestorAdded(AncestorEvent event) {
				// Recomputes first and clears the modified flag last, so the refreshed coefficient
				// values are not left counted as user edits.
				updateCoefs.run();
				setModified(false);
			}
		});

	}

	/**
	 * Orifice card: area is bounded below by 0 m², flow exponent between 0.5 and 1.0, discharge
	 * coefficient between 0.1 and 1.0, and Reynolds number from 1.0.
	 */
	private guiPanel createCardOrificeArea(UnitSystem us) {

		guiPanel card = new guiPanel(new MigLayout("insets 0", "[left][grow][fill, right]"));

		ValueField<UnitDouble> crossSectionalArea = d_bindings.bind(
			FlowElement.CROSS_SECTIONAL_AREA,
			ValueFields.udFld(UnitDoubleVR.above(0.0, SI.METER.pow(2), false), us.getArea())
		);
		ValueField<Double> pressureExponent = d_bindings.bind(
			FlowElement.PRESSURE_EXPONENT,
			ValueFields.doubleFld(DoubleVR.between(0.5, 1.0, true, true))
		);
		ValueField<Double> dischargeCoef = d_bindings.bind(
			FlowElement.DISCHARGE_COEFFICIENT,
			ValueFields.doubleFld(DoubleVR.between(0.1, 1.0, true, true))
		);
		ValueField<Double> reynoldsNumber = d_bindings.bind(
			FlowElement.REYNOLDS_NUMBER,
			ValueFields.doubleFld(DoubleVR.above(1.0, true))
		);

		addRow(card, Intl.intl("Cross-Sectional Area:"), null, crossSectionalArea);
		addRow(card, Intl.intl("Flow Exponent:"), null, pressureExponent);
		addRow(card, Intl.intl("Discharge Coefficient:"), null, dischargeCoef);
		addRow(card, Intl.intl("Reynolds Number:"), null, reynoldsNumber);

		return card;

	}

	private guiPanel createCardLeakageArea(UnitSystem us) {

		// hidemode 3 makes invisible components take no layout space, so hiding two of the three
		// per-type rows closes their gaps.
		guiPanel card = new guiPanel(new MigLayout("insets 0, hidemode 3", "[left][grow][fill, right]"));

		ValueField<Double> pressureExponent = d_bindings.bind(
			FlowElement.PRESSURE_EXPONENT,
			ValueFields.doubleFld(DoubleVR.between(0.5, 1.0, true, true))
		);

		ValueField<Double> dischargeCoef = d_bindings.bind(
			FlowElement.DISCHARGE_COEFFICIENT,
			ValueFields.doubleFld(DoubleVR.between(0.1, 1.0, true, true))
		);

		// Bounded below by 1 Pa, converted to and from the unit system's pressure unit.
		ValueField<UnitDouble> presDiff = d_bindings.bind(
			FlowElement.PRESSURE_DIFFERENCE,
			ValueFields.udFld(UnitDoubleVR.above(1.0, SI.PASCAL, true), us.getPressure())
		);

		// Configure the type of leakage area calculation
		final guiComboBox<LeakageAreaType> leakAreaType = new guiComboBox<>(FlowElement.LeakageAreaType.values());
		d_bindings.bind(leakAreaType, new Binding<FlowElement>(
				data -> { leakAreaType.setSelectedItem(data.get(FlowElement.LEAKAGE_AREA_TYPE)); },
				data -> { data.set(FlowElement.LEAKAGE_AREA_TYPE, (LeakageAreaType) leakAreaType.getSelectedItem()); }
		));

		// Leakage area value by item
		ValueField<UnitDouble> leakAreaPerItem = d_bindings.bind(
			FlowElement.LEAKAGE_AREA_PER_ITEM,
			ValueFields.udFld(DoubleVR.above(0.0, false), us.getArea())
		);

		// Leakage area value by length
		ValueField<UnitDouble> leakAreaPerLen = d_bindings.bind(
			FlowElement.LEAKAGE_AREA_PER_LENGTH,
			ValueFields.udFld(DoubleVR.above(0.0, false), us.getLength())
		);

		// Leakage area value by area
		ValueField<UnitDouble> leakAreaPerArea = d_bindings.bind(
			FlowElement.LEAKAGE_AREA_PER_AREA,
			ValueFields.udFld(DoubleVR.above(0.0, false), us.getUnit(UnitSystem.NONE))
		);

		// The unit text is built from the active unit system; with square metres it reads as
		// square metres per unit.
		String areaPerItem = String.format(intl("Area per Item (%s)"), us.getArea().toString() + "/" + intl("unit"));
		String areaPerLength = String.format(intl("Area per Unit Length (%s)"), us.getArea().toString() + "/" + us.getLength().toString());
		String areaPerArea = String.format(intl("Area per Unit Area (%s)"), us.getArea().toString() + "/" + us.getArea().toString());
		String areaTooltip = intl("Used with Flow Path multiplier.");

		addRow(card, Intl.intl("Type:"), null, leakAreaType);

		// Keeping the label, glue and field of each row lets updateFields hide or show the whole
		// row together.
		List<Component> laPerItemComps = addRow(card, areaPerItem, areaTooltip, leakAreaPerItem);
		List<Component> laPerLenComps = addRow(card, areaPerLength, areaTooltip, leakAreaPerLen);
		List<Component> laPerAreaComps = addRow(card, areaPerArea, areaTooltip, leakAreaPerArea);

		addRow(card, Intl.intl("Flow Exponent:"), null, pressureExponent);
		addRow(card, Intl.intl("Discharge Coefficient:"), null, dischargeCoef);
		addRow(card, Intl.intl("Pressure Difference:"), null, presDiff);

		// Exactly one of the three per-type rows stays visible. Because hidden rows are not
		// showing, store also skips them, so only the selected type's value is written; for
		// example LENGTH writes LEAKAGE_AREA_PER_LENGTH only.
		final Consumer<LeakageAreaType> updateFields = (type) -> {
			laPerItemComps.forEach(item -> item.setVisible(type == LeakageAreaType.ITEM));
			laPerLenComps.forEach(item -> item.setVisible(type == LeakageAreaType.LENGTH));
			laPerAreaComps.forEach(item -> item.setVisible(type == LeakageAreaType.AREA));
			// Visibility changes alone do not relayout the card, so revalidate and repaint are
			// needed for MigLayout to apply the change.
			card.revalidate();
			card.repaint();
		};

		// Hide/show some fields when the Type changes
		leakAreaType.addItemListener(evt -> {
			// Reads the current selection rather than the event item, so the deselect and select
			// events for one change give the same result.
			updateFields.accept((LeakageAreaType) leakAreaType.getSelectedItem());
		});

		// Update field visibility when loading data as well
		d_onInit.add((fe) -> {
			updateFields.accept((LeakageAreaType) leakAreaType.getSelectedItem());
		});
	
		return card;

	}

	/**
	 * Stairwell card: the flow exponent is fixed at 0.5, shown read-only and written as 0.5 on
	 * every store regardless of the loaded value.
	 */
	private guiPanel createCardStairwell(UnitSystem us) {

		guiPanel card = new guiPanel(new MigLayout("insets 0", "[left][grow][fill, right]"));

		ValueField<UnitDouble> dz = d_bindings.bind(STAIR_SHAFT_DZ, ValueFields.udFld(DoubleVR.above(0.0, false), us.getLength()));
		ValueField<UnitDouble> crossSectionalArea = d_bindings.bind(FlowElement.CROSS_SECTIONAL_AREA, ValueFields.udFld(UnitDoubleVR.above(0.0, SI.METER.pow(2), false), us.getArea()));
		ValueField<Double> pressureExponent = ValueFields.doubleFld();
		d_bindings.bind(pressureExponent, new Binding<FlowElement>(
			(fe -> { pressureExponent.setValue(0.5); }),
			(fe -> { fe.setProp(PRESSURE_EXPONENT, 0.5); })
		));
		pressureExponent.setEditable(false);
		ValueField<UnitDouble> peopleDens = d_bindings.bind(
			PEOPLE_DENSITY, 
			ValueFields.udFld(DoubleVR.above(0.0, true), us.getPersonsDensity())
		);
		String stOpen = intl("Open");
		String stClosed = intl("Closed");
		guiComboBox<String> stairTreads = new guiComboBox<>(new String[]{stOpen, stClosed});
		d_bindings.bind(stairTreads, new Binding<FlowElement>(
			(data) -> {
				Boolean value = data.get(STAIR_TREADS_OPEN);
				// Maps the stored flag to one of the two localized item strings.
				stairTreads.setSelectedItem(value ? stOpen : stClosed);
			},
			(data) -> {
				String item = (String) stairTreads.getSelectedItem();
				// Identity comparison works because the selected item is always one of the two
				// String instances placed in the combo's array.
				data.set(STAIR_TREADS_OPEN, item == stOpen);
			}
		));

		addRow(card, Intl.intl("Distance Between Levels:"), Intl.intl("Vertical distance between doorways of the stairwell."), dz);
		addRow(card, Intl.intl("Cross-Sectional Area:"), Intl.intl("Horizontal cross-section area of stairwell shaft."), crossSectionalArea);
		addRow(card, Intl.intl("Flow Exponent:"), Intl.intl("Exponent related to dynamic vs viscous effects."), pressureExponent);
		addRow(card, Intl.intl("People Density:"), Intl.intl("People density influences flow resistance in stairwell."), peopleDens);
		addRow(card, Intl.intl("Stair Treads:"), Intl.intl("Indicate if the stair treads are open to flow."), stairTreads);

		return card;

	}

	/**
	 * Shaft card: the flow exponent is not typed in but derived from the geometry by
	 * FlowPathMathUtil and stored through its read-only bound field.
	 */
	private guiPanel createCardShaft(UnitSystem us) {

		guiPanel card = new guiPanel(new MigLayout("insets 0", "[left][grow][fill, right]"));

		ValueField<UnitDouble> dz = d_bindings.bind(STAIR_SHAFT_DZ, ValueFields.udFld(DoubleVR.above(0.0, false), us.getLength()));
		ValueField<UnitDouble> crossSectionalArea = d_bindings.bind(CROSS_SECTIONAL_AREA, ValueFields.udFld(DoubleVR.above(0.0, false), us.getArea()));
		ValueField<UnitDouble> perimeter = d_bindings.bind(PERIMETER, ValueFields.udFld(DoubleVR.above(0.0, false), us.getLength()));
		ValueField<UnitDouble> roughness = d_bindings.bind(ROUGHNESS, ValueFields.udFld(DoubleVR.above(0.0, false), us.getLength()));
		ValueField<Double> flowExponent = d_bindings.bind(PRESSURE_EXPONENT, ValueFields.doubleFld(DoubleVR.above(0.0, false)));
		// Still bound, so the computed exponent is written to the data object on store.
		flowExponent.setEditable(false);	// Not user-settable

		addRow(card, Intl.intl("Distance Between Levels:"), Intl.intl("Vertical distance between shaft openings."), dz);
		addRow(card, Intl.intl("Cross-Sectional Shaft Area:"), Intl.intl("Horizontal cross-sectional area of the shaft, not the opening."), crossSectionalArea);
		addRow(card, Intl.intl("Perimeter:"), Intl.intl("Perimeter of shaft. Used with cross-sectional\narea to calculate hydraulic diameter."), perimeter);
		addRow(card, Intl.intl("Roughness:"), Intl.intl("Average size of protrusions from shaft wall into airflow."), roughness);
		addRow(card, Intl.intl("Flow Exponent:"), null, flowExponent);

		// Only area, perimeter and roughness trigger a recompute; changing the level distance
		// alone leaves the exponent until one of these changes.
		Arrays.asList(crossSectionalArea, perimeter, roughness).forEach(vf -> vf.addValueChangeListener(evt -> {
			if (card.validateData(false, false)) {		// Only update if data is valid
				// All four inputs are converted to SI metres or square metres before the
				// calculation, whatever unit the fields display.
				FlowPathMathUtil.ShaftCalcOutput result = FlowPathMathUtil.getShaftData(
					dz.getValue().get(SI.METER),
					crossSectionalArea.getValue().get(SI.METER.pow(2)),
					perimeter.getValue().get(SI.METER),
					roughness.getValue().get(SI.METER)
				);
				flowExponent.setValue(result.flowExponent);
			}
		}));

		return card;

	}

	/**
	 * Self-regulating vent card; the coefficient panel is hidden while this model is selected.
	 */
	private guiPanel createCardSelfRegulatingVent(UnitSystem us) {

		guiPanel card = new guiPanel(new MigLayout("insets 0", "[left][grow][fill, right]"));

		ValueField<UnitDouble> maxFlowRate = d_bindings.bind(
			FlowElement.MAX_FLOW_RATE, 
			ValueFields.udFld(DoubleVR.above(0.0, false), us.getVolume().divide(us.getTime()))
		);
		ValueField<UnitDouble> regulatingPressure = d_bindings.bind(
			REGULATING_PRESSURE, 
			ValueFields.udFld(DoubleVR.above(0.0, false), us.getPressure())
		);
		ValueField<UnitDouble> reverseFlowFraction = d_bindings.bind(
			REVERSE_FLOW_FRACTION, 
			ValueFields.udFld(DoubleVR.above(0.0, false), us.getUnit(UnitSystem.NONE))
		);

		addRow(card, Intl.intl("Max Flow Rate:") , Intl.intl("Maximum airflow rate allowed through paths using this element."), maxFlowRate);
		addRow(card, Intl.intl("Regulating Pressure:"), Intl.intl("Approximate pressure difference above which airflow will be limited to the maximum flow rate."), regulatingPressure);
		addRow(card, Intl.intl("Reverse Flow Fraction:"), Intl.intl("Fraction of the Maximum Flow Rate that this element is limited to when the pressure difference is negative."), reverseFlowFraction);	

		return card;

	}

	/**
	 * Create and add a row with a label specified by string, an optional tooltip, and
	 * the specified component. Label is aligned to left of available space, component columns are aligned to right, and a spanning glue
	 * component is fills in all available space in the middle. Optional list of contraints that will be added with comma seprator
	 * to layout constraint string for component. Returns list of created components. Callers can
	 * safely ignore the return list.
	 */
	private static List<Component> addRow(guiPanel migPanel, String intl, String tooltip, Component comp, String...compConstraints) {

		List<Component> comps = new ArrayList<>();

		guiLabel label = new guiLabel(intl);
		if (tooltip != null) {
			label.setToolTipText(tooltip);
		}
		comps.add(label);
		migPanel.add(label);

		// The glue goes into the middle growing column and pushes the input to the right-hand
		// column.
		Component glue = Box.createGlue();
		comps.add(glue);
		migPanel.add(glue, "");

		comps.add(comp);
		// Append compConstraints if user supplied them, otherwise just put the "wrap" tag in to break the line
		if (compConstraints.length > 0) {
			// Several constraints are joined into one string, e.g. "sg 1" and "wrap" become "sg 1,
			// wrap"; callers that pass constraints must include wrap themselves or the next row
			// continues on the same line.
			migPanel.add(comp, String.join(", ", compConstraints));
		} else {
			migPanel.add(comp, "wrap");
		}

		return comps;
	
	}

	@Override
	public void init(FlowElement dataObj) {

		// The lambda ignores its argument and uses dataObj. Loading must come before the handlers,
		// which read the freshly set combo selections.
		ManagerDlg.defaultInit(this, dataObj, (fe) -> {
			d_bindings.load(dataObj);
			// Run any init handlers that may have been registered by helper functions.
			d_onInit.forEach(handler -> handler.accept(dataObj));
		});

	}
	
	@Override
	public FlowElement commit(FlowElement dataObj) {
		
		return ManagerDlg.defaultCommit(
			this, dataObj, intl("Edit Flow Element"), "FlowElementEditor.commit", 
			(obj) -> {
				// Writes only the fields that are showing and enabled, so the data for hidden
				// cards and hidden leakage rows is left unchanged.
				d_bindings.store(dataObj);
			}
		);
		
	}

	@Override
	public guiPanel getEditorPanel() {
		return this;
	}

	/**
	 * Registry mapping each bound component to its load and store actions.
	 */
	private static class Bindings {
		
		/**
		 * Keyed by component: binding the same component again replaces its entry, while separate
		 * components bound to one property each keep their own entry.
		 */
		private final Map<Component, Binding<FlowElement>> d_bindings = new HashMap<>();

		public Bindings() {}

		public void load(FlowElement dataObj) {
			for (Binding<FlowElement> binding : d_bindings.values()) {
				binding.updateComp.accept(dataObj);
			}
		}

		public void store(FlowElement dataObj) {
			for (Map.Entry<Component, Binding<FlowElement>> entry : d_bindings.entrySet()) {
				Component comp = entry.getKey();
				// CardLayout hides all but the selected card, which stops fields of other models
				// that share a property from overwriting it. Before the panel is on screen nothing
				// is showing, so store writes nothing.
				if (comp.isShowing() && comp.isEnabled()) {		// Only save info to data obj if component is visible and enabled
					entry.getValue().updateData.accept(dataObj);
				}
			}
		}

		public <F extends Component> F bind(F comp, Binding<FlowElement> binding) {
			d_bindings.put(comp, binding);
			return comp;
		}

		@SuppressWarnings({ "rawtypes", "unchecked" })
		public <T, F extends Component> F bind(TypedProp<T> prop, F fld) {
			Binding<FlowElement> bindObj;
			if (fld instanceof guiTextField) {
				bindObj = new Binding<>(data -> {
					((guiTextField)fld).setValue((String)data.getProp(prop).get());
				}, data -> {
					data.set(prop, (T)((guiTextField)fld).getValue());
				});
			} else if (fld instanceof ValueField<?>) {
				bindObj = new Binding<>(data -> {
					((ValueField)fld).setValue(data.getProp(prop).get());
				}, data -> {
					data.set(prop, (T)((ValueField)fld).getValue());
				});
			} else if (fld instanceof ColorButton) {
				bindObj = new Binding<>(data -> {
					((ColorButton)fld).setColor((Color)data.get(prop));
				}, data -> {
					data.set(prop, (T)((ColorButton)fld).getColor());
				});
			} else {
				throw new IllegalArgumentException(fld.getClass().getName() + " not supported");
			}
			return bind(fld, bindObj);
		}

	}

	/**
	 * Pairs an action that copies data into a component with one that copies the component's value
	 * back into the data.
	 */
	private static class Binding<T> {

		public final Consumer<T> updateComp;
		public final Consumer<T> updateData;

		public Binding(Consumer<T> updateComp, Consumer<T> updateData) {
			this.updateComp = updateComp;
			this.updateData = updateData;
		}

	}

}
