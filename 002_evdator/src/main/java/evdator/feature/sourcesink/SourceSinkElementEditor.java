/*
 * Builds a form for editing one source/sink element, where each input component is linked to a
 * property of the element by a pair of load and store callbacks kept in a map. The constructor
 * creates the fields, registers a binding for each and lays them out in label, glue and field
 * rows. It also adds a card panel whose visible card follows the selected model, and that card
 * nests a second card panel that follows the rate unit. init loads every binding into the
 * components through ManagerDlg.defaultInit, runs the d_onInit handlers and enables the panel only
 * when an element is given. commit stores the bindings back through ManagerDlg.defaultCommit,
 * writing only from components that are currently showing and enabled.
 */
package evdator.feature.sourcesink;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.Box;

import net.miginfocom.swing.MigLayout;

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
import melvotra.util.DoubleVR;
import melvotra.util.Pair;
import melvotra.util.TypedProp;

import evdator.Intl;
import evdator.data.EvdatorData;
import evdator.feature.species.Species;
import evdator.gui.ManagerDlg;
import evdator.gui.MerlinComboBox;
import evdator.gui.guiUtil;
import evdator.unitsystem.UnitSystem;

public class SourceSinkElementEditor extends guiPanel implements IEditor<SourceSinkElement> {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Keyed by component, so binding the same component a second time replaces its earlier
	 * binding.
	 */
	private final Bindings d_bindings = new Bindings();
	/**
	 * Run on every init after all bindings are loaded; each handler receives the element passed to
	 * init, which may be null.
	 */
	private final List<Consumer<SourceSinkElement>> d_onInit = new ArrayList<>();
	
	/**
	 * updateComp copies a value from the element into the component, and updateData copies the
	 * component's value back into the element.
	 */
	private static class Binding<T> {
		public final Consumer<T> updateComp;
		public final Consumer<T> updateData;
		
		public Binding(Consumer<T> updateComp, Consumer<T> updateData) {
			this.updateComp = updateComp;
			this.updateData = updateData;
		}
	}
	
	private static class Bindings {
		
		/**
		 * A HashMap gives no fixed iteration order, so load and store must not rely on one binding
		 * running before another.
		 */
		private final Map<Component, Binding<SourceSinkElement> > d_bindings = new HashMap<>();
		
		public Bindings() {
			
		}
		
		/**
		 * Pushes every bound property into its component, whether or not that component is
		 * visible.
		 */
		public void load(SourceSinkElement dataObj) {
			
			for ( Binding<SourceSinkElement> binding : d_bindings.values() ) {
				
				binding.updateComp.accept(dataObj);
			}
		}
		
		public void store(SourceSinkElement dataObj) {
			
			for ( Map.Entry<Component, Binding<SourceSinkElement>> entry : d_bindings.entrySet() ) {
				
				Component comp = entry.getKey();
				// Components that are not showing, such as those on a model card that is not
				// displayed or the whole editor while hidden, leave the element's property as it
				// was.
				if ( comp.isShowing() && comp.isEnabled() ) {
				
					entry.getValue().updateData.accept(dataObj);
				}
			}
		}
		
		/**
		 * Returns the component itself, so creating a field and binding it can be written as one
		 * expression.
		 */
		public <F extends Component> F bind(F comp, Binding<SourceSinkElement> binding) {
			
			d_bindings.put(comp, binding);
			return comp;
		}
		
		@SuppressWarnings("unchecked")
		public <T, F extends Component> F bind(TypedProp<T> prop, F fld) {
			
			Binding<SourceSinkElement> bindObj;
			switch (fld) {
			case guiTextField guiTextField -> bindObj = new Binding<>(data -> {
				guiTextField.setValue((String) data.getProp(prop).get());
			}, data -> {
				data.set((TypedProp<String>) prop, guiTextField.getValue());
			});
			case ValueField valueField -> bindObj = new Binding<>(data -> {
				valueField.setValue((UnitDouble) data.getProp(prop).get());
			}, data -> {
				data.set((TypedProp<UnitDouble>) prop, (UnitDouble) valueField.getValue());
			});
			case ColorButton colorButton -> bindObj = new Binding<>(data -> {
				colorButton.setColor((Color) data.get(prop));
			}, data -> {
				data.set((TypedProp<Color>) prop, colorButton.getColor());
			});
			default -> throw new IllegalArgumentException(fld.getClass().getName() + " not supported");
			}
			
			return bind(fld, bindObj);
		}
	}
	
	public SourceSinkElementEditor(EvdatorData vd, UnitSystem us) {
		
		// Three columns hold the label, a growing glue cell and the field, matching the three
		// components that addRow adds per row.
		super(new MigLayout("insets 0", "[left][grow][right]"));
		
		guiTextField name = d_bindings.bind(SourceSinkElement.NAME, new guiTextField());
		
		guiTextField desc = d_bindings.bind(SourceSinkElement.DESC, new guiTextField());

		ColorButton color = d_bindings.bind(SourceSinkElement.COLOR, guiUtil.newColorButton());
		
		// Each model is shown using its name and desc pair.
		guiComboBox<SourceSinkElement.SourceSinkModel> model = guiUtil.newCombo(m -> new Pair<>(m.name, m.desc), SourceSinkElement.SourceSinkModel.values());
		d_bindings.bind(model, new Binding<>( data -> {
			
			model.setSelectedItem(data.get(SourceSinkElement.MODEL));
		}, data -> {
			
			data.set(SourceSinkElement.MODEL, (SourceSinkElement.SourceSinkModel) model.getSelectedItem());
		}));

		
		// name
		addRow(this, Intl.intl("Name:"), Intl.intl("Unique source/sink element name."), name, "growx, wrap");
		
		// desc
		addRow(this, Intl.intl("Description:"), Intl.intl("Source/Sink element description."), desc, "width pref*2.5, growx, wrap");
		
		// color
		addRow(this, Intl.intl("Color:"), Intl.intl("Source/Sink element color."), color, "sg 1, wrap");
				
		// model
		addRow(this, Intl.intl("Model:"), Intl.intl("Source/Sink generation model."), model, "sg 1, wrap");
		
		add(new guiSeparator(), "growx, span, wrap");
		
		MerlinComboBox<Species> species = new MerlinComboBox<>(vd, Species.class, new Species[0]);
		d_bindings.bind(species, new Binding<>(data -> {
			
			species.setSelectedItem(data.get(SourceSinkElement.SPECIES));
		}, data -> {
			
			data.set(SourceSinkElement.SPECIES, (Species) species.getSelectedItem());
		}));
		addRow(this, Intl.intl("Species:"), Intl.intl("Species of contaminant to add or remove."), species, "sg 1, wrap");
		
		// card panel for specific settings
		var cardsPanel = new guiPanel(new CardLayout());
		// Cards are named by the model's toString(), the same key the item listener passes to
		// show(). Selecting a model that has no card leaves the current card displayed, because
		// CardLayout.show ignores unknown names.
		cardsPanel.add(createCardConstantCoefficient(us), SourceSinkElement.SourceSinkModel.CONSTANT_COEFFICIENT.toString());
		add(cardsPanel, "grow, span, wrap");
		
		model.addItemListener( (evt) -> {
			// Item listeners also fire for the item being deselected, so only SELECTED events
			// switch the card.
			if ( evt.getStateChange() == ItemEvent.SELECTED ) {
				
				CardLayout cards = (CardLayout) cardsPanel.getLayout();
				cards.show(cardsPanel, evt.getItem().toString());
			}
		});
		
		// Called last so it works on the fully built container.
		ComponentSizeFixer.fromExistingContainer(this).setAllPreferredWidthToMax();
	}
	
	/**
	 * A rate-unit combo switches between a mass-rate card and a volume-rate card, each with its
	 * own generation and removal fields. All four fields are read and written through the combo's
	 * single binding.
	 */
	private guiPanel createCardConstantCoefficient(UnitSystem us) {
		
		guiPanel card = new guiPanel(new MigLayout("insets 0", "[left][grow][fill, right]"));
		
		guiComboBox<SourceSinkElement.GenRateUnit> rateUnit = guiUtil.newCombo(
				unit -> new Pair<>(unit.name, unit.desc),
				SourceSinkElement.GenRateUnit.values());
		
		// Rates accept only values of 0 or more; mass fields use the unit system's mass rate, and
		// volume fields use volume divided by time.
		ValueField<UnitDouble> generationRateMass = ValueFields.udFld(DoubleVR.ge(0.0), us.getMassRate());
		ValueField<UnitDouble> removalRateMass = ValueFields.udFld(DoubleVR.ge(0.0), us.getMassRate());
		
		ValueField<UnitDouble> generationRateVolume = ValueFields.udFld(DoubleVR.ge(0.0), us.getVolume().divide(us.getTime()));
		ValueField<UnitDouble> removalRateVolume = ValueFields.udFld(DoubleVR.ge(0.0), us.getVolume().divide(us.getTime()));
		
		var unitCardsPanel = new guiPanel(new CardLayout());
		
		var massCard = new guiPanel(new MigLayout("insets 0", "[left][grow][fill, right]"));
		addRow(massCard, Intl.intl("Generation Rate:"), Intl.intl("Rate at which contaminant is added."), generationRateMass);
		addRow(massCard, Intl.intl("Removal Rate:"), Intl.intl("Rate at which contaminant is removed."), removalRateMass);
		
		var volumeCard = new guiPanel(new MigLayout("insets 0", "[left][grow][fill, right]"));
		addRow(volumeCard, Intl.intl("Generation Rate:"), Intl.intl("Rate at which contaminant is added."), generationRateVolume);
		addRow(volumeCard, Intl.intl("Removal Rate:"), Intl.intl("Rate at which contaminant is removed."), removalRateVolume);
		
		unitCardsPanel.add(massCard, SourceSinkElement.GenRateUnit.MASS_RATE.toString());
		unitCardsPanel.add(volumeCard, SourceSinkElement.GenRateUnit.VOLUME_RATE.toString());
		
		rateUnit.addItemListener(evt -> {
			
			if ( evt.getStateChange() == ItemEvent.SELECTED ) {
				
				CardLayout cards = (CardLayout) unitCardsPanel.getLayout();
				cards.show(unitCardsPanel, evt.getItem().toString());
			}
		});
		
		// The element has one GENERATION_RATE and one REMOVAL_RATE whatever the unit, so the
		// combo's binding decides which pair of fields carries them.
		d_bindings.bind(rateUnit, new Binding<>(data -> {
			
			// updateComp
			
			SourceSinkElement.GenRateUnit unit = data.get(SourceSinkElement.GEN_RATE_UNIT);
			
			// Changing the selection fires the listener above, which shows the matching sub-card.
			rateUnit.setSelectedItem(unit);
			
			// GEN_RATE_UNIT must be non-null here, because switching on a null enum throws
			// NullPointerException. The unused pair is reset to zero in its own default unit, so
			// loading a mass-rate element right after a volume-rate one leaves no stale volume
			// values.
			switch (unit) {
			case MASS_RATE:
				generationRateMass.setValue( data.get(SourceSinkElement.GENERATION_RATE) );
				removalRateMass.setValue( data.get(SourceSinkElement.REMOVAL_RATE) );
				generationRateVolume.setValue( new UnitDouble(0.0, SourceSinkElement.GenRateUnit.VOLUME_RATE.defaultUnit) );
				removalRateVolume.setValue( new UnitDouble(0.0, SourceSinkElement.GenRateUnit.VOLUME_RATE.defaultUnit) );
				break;
			case VOLUME_RATE:
				generationRateMass.setValue( new UnitDouble(0.0, SourceSinkElement.GenRateUnit.MASS_RATE.defaultUnit) );
				removalRateMass.setValue( new UnitDouble(0.0, SourceSinkElement.GenRateUnit.MASS_RATE.defaultUnit) );
				generationRateVolume.setValue( data.get(SourceSinkElement.GENERATION_RATE) );
				removalRateVolume.setValue( data.get(SourceSinkElement.REMOVAL_RATE) );
				break;
			default:
				break;	
			}
			
		}, data -> {
			
			// updateData
			
			SourceSinkElement.GenRateUnit unit = (SourceSinkElement.GenRateUnit) rateUnit.getSelectedItem();
			data.set(SourceSinkElement.GEN_RATE_UNIT, unit);
			
			// Only the pair for the selected unit is written; with VOLUME_RATE selected, for
			// example, the mass fields are ignored.
			switch (unit) {
			case MASS_RATE:
				data.set(SourceSinkElement.GENERATION_RATE, generationRateMass.getValue());
				data.set(SourceSinkElement.REMOVAL_RATE, removalRateMass.getValue());
				break;
			case VOLUME_RATE:
				data.set(SourceSinkElement.GENERATION_RATE, generationRateVolume.getValue());
				data.set(SourceSinkElement.REMOVAL_RATE, removalRateVolume.getValue());
				break;
			default:
				break;
			}
		}));
		
		addRow(card, Intl.intl("Rate Units:"), Intl.intl("Units to use for specifying generation and removal rates."), rateUnit);
		
		card.add(unitCardsPanel, "grow, span, wrap");
		
		return card;
	}
	
	/**
	 * Adds a tooltip label, a glue cell and the component as one row. Given constraints are joined
	 * with ", " and must contain wrap themselves, as each caller's do. With no constraints the
	 * component simply ends the row. The returned list holds the three added components.
	 */
	private static List<Component> addRow(guiPanel migPanel, String intl, String tooltip, Component comp, String... compConstraints) {
		
		List<Component> comps = new ArrayList<>();
		
		guiLabel label = guiUtil.lblHtml(intl, tooltip);
		comps.add(label);
		migPanel.add(label);
		
		Component glue = Box.createGlue();
		comps.add(glue);
		migPanel.add(glue, "");
		
		comps.add(comp);
		if ( compConstraints.length > 0 ) {
			
			migPanel.add(comp, String.join(", ", compConstraints));
			
		} else {
			
			migPanel.add(comp, "wrap");
		}
		
		return comps;
	}
	
	@Override
	public void init(SourceSinkElement dataObj) {

		ManagerDlg.defaultInit(this, dataObj, (obj) -> {
			
			d_bindings.load(dataObj);
			
			d_onInit.forEach(handler -> handler.accept(dataObj));
			
			// The form is disabled when there is no element to edit.
			setEnabled(dataObj != null);
		});
	}

	@Override
	public SourceSinkElement commit(SourceSinkElement dataObj) {

		return ManagerDlg.defaultCommit(this, dataObj, Intl.intl("Edit Source/Sink Element"), "SourceSinkElementEditor.commit", obj -> {
			
			d_bindings.store(dataObj);
		});
	}

	@Override
	public guiPanel getEditorPanel() {

		// The editor serves as its own panel.
		return this;
	}
}
