/*
 * Builds the property-editor sections shown for a selection of AHS zone points. The ribbon has a
 * general section, with a type combo and a design flow rate field, and an air handling system
 * section with an AHS combo. Each widget is bound to its AHSPoint property through a
 * PropConnections object, so edits go back to the selected elements. Sections are built lazily on
 * the first getSections call and then reused. The ribbon is offered only when the room property is
 * among the shared properties.
 */
package evdator.feature.ahs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

import melvotra.gui.GridBagHelper;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiLabel;
import melvotra.util.DoubleVR;
import melvotra.util.Pair;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.CompElementActions;
import evdator.feature.ahssimple.SimpleAHS;
import evdator.feature.comps.ISelectionRibbon;
import evdator.gui.MerlinComboBox;
import evdator.gui.MerlinUDF;
import evdator.gui.guiUtil;
import evdator.mv.gui.PropConnections;
import evdator.mv.gui.SelectionEditorPanel;
import evdator.unitsystem.UnitSystem;

public class AHSPointRibbon implements ISelectionRibbon {
	/**
	 * Kept as a field because it is built in createSections and outlives that call, unlike the
	 * other widgets, which only the connections reference.
	 */
	private guiComboBox<SimpleAHS> d_simpleAHSComboBox; 
	
	// control ordering of sections
	private final ArrayList<SelectionEditorPanel.EditorPanel> d_sections = new ArrayList<>();

	// send field changes back to properties
	private void createSections() {
		// Each type is rendered as its name and description encoded as HTML; a null entry gets the
		// "<mixed>" label and no description.
		final guiComboBox<AHSPoint.Types> typeCB = 
			guiUtil.newCombo(type ->
				(type != null)
				? guiUtil.encodeToHtmlLabels(type.name, type.desc)
				: new Pair<>(Intl.intl("<mixed>"), null),
			AHSPoint.Types.values());
	
		// Value is in the design flow rate unit and is checked against DoubleVR.above with a bound
		// of 0.0.
		final MerlinUDF flowRateField = new MerlinUDF(
			UnitSystem.DESIGN_FLOW_RATE,
			DoubleVR.above(0.0, true));
		
		// Starts with no fixed entries; the items come from the systems of type SimpleAHS in the
		// application data.
		d_simpleAHSComboBox = new MerlinComboBox<SimpleAHS>(EvdatorApp.getAppData(), SimpleAHS.class, new SimpleAHS[0]);
		
		// handle changes to AHS Point
		final PropConnections.ComboPropConn<SimpleAHS> systemConn =
			new PropConnections.ComboPropConn<>(
				new CompElementActions.DefProp<>(AHSPoint.AHS),
				d_simpleAHSComboBox);
		
		// general group
		SelectionEditorPanel.EditorPanel section = newSection();
		section.addConnection(new PropConnections.ComboPropConn<>(
			new CompElementActions.DefProp<>(AHSPoint.TYPES),
			typeCB));
		// Binds the flow rate field to DESIGN_FLOW_RATE so that the field reads from and writes to
		// the selected points.
		section.addConnection(new PropConnections.UDPropConnection(
			new CompElementActions.DefProp<>(AHSPoint.DESIGN_FLOW_RATE),
			flowRateField));
		
		// air handling system group
		final SelectionEditorPanel.EditorPanel systemSection = newSection();
		// The system connection was created before the general section but is added only here, so
		// it belongs to the second section.
		systemSection.addConnection(systemConn);

		// layout components
        GridBagHelper gb;
        
        // general section
        gb = new GridBagHelper(section);
        gb.rowSpace = 1;
        gb.addRow(new Object[]{
        	new guiLabel(Intl.intl("Types:")),
            typeCB,
        	0, 1.0
        });
        gb.addRow(new Object[]{
        	new guiLabel(Intl.intl("Design Flow Rate:")),
            flowRateField,
            1.0
        });
        
        gb = new GridBagHelper(systemSection);
        gb.rowSpace = 1;
        gb.addRow(new Object[]{
        	new guiLabel(Intl.intl("Air Handling System:")),
            d_simpleAHSComboBox,
            0, 1.0
        });
	}
	
	/**
	 * Registers each panel in d_sections as it is created, so sections appear in creation order:
	 * general first, then the air handling system.
	 */
	private SelectionEditorPanel.EditorPanel newSection() {
		final SelectionEditorPanel.EditorPanel panel = new SelectionEditorPanel.EditorPanel();
		d_sections.add(panel);
		return panel;
	}
	
	// ISelectionRibbon
			
	@Override
	public boolean isEnabled(Set<Object> shared, Set<Object> unshared) {
		// Checks only the shared set; the unshared set is ignored.
		return shared.contains(AHSPoint.ROOM);
	}

	@Override
	public Collection<SelectionEditorPanel.EditorPanel> getSections() {
		// createSections always adds two sections, so after the first call the list is never empty
		// and the widgets are built once.
		if (d_sections.isEmpty()) createSections();
		return d_sections;
	}
}
