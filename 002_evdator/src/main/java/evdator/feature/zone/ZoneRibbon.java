package evdator.feature.zone;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;
import java.util.Set;

import melvotra.gui.GridBagHelper;
import melvotra.gui.LinkStatus;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiLabel;
import melvotra.gui.guiMultiStateCheckBox;
import melvotra.util.Events;
import melvotra.util.Pair;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.CompElementActions;
import evdator.data.Composite;
import evdator.data.ICompElement;
import evdator.data.MerlinSelectionModel;
import evdator.data.RestorableProperties;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.data.value.Schedule;
import evdator.feature.comps.ISelectionRibbon;
import evdator.feature.simparams.SimParamsProps;
import evdator.gui.guiUtil;
import evdator.gui.value.ScheduleField;
import evdator.mv.gui.PropConnections;
import evdator.mv.gui.SelectionEditorPanel;
import evdator.unitsystem.UnitSystem;

public class
ZoneRibbon implements ISelectionRibbon
{
	/**
	 * Filled lazily by getSections on first use and then reused.
	 */
	private final ArrayList<SelectionEditorPanel.EditorPanel> d_sections = new ArrayList<>();
	
	private void
	createSections()
	{
		d_sections.add(new RoomTypeSect());
		d_sections.add(new RoomPropSect());
	}
	
	@Override
	public boolean
	isEnabled(Set<Object> shared, Set<Object> unshared)
	{
		MerlinSelectionModel selection = Objects.requireNonNull(EvdatorApp.getAppData()).selection;
		
		// Enabled only when the selection is exclusive to SchematicRoom.
		return selection.isExclusive(SchematicRoom.class);
	}
	
	@Override
	public Collection<SelectionEditorPanel.EditorPanel>
	getSections()
	{
		// Sections are built once; later calls return the same panels.
		if(d_sections.isEmpty()) {
			createSections();
		}
		return d_sections;
	}
	
	/**
	 * For selecting which kind of zone we're looking at right here.
	 *
	 */
	private static class
	RoomTypeSect extends SelectionEditorPanel.EditorPanel
	{
		private static final long serialVersionUID = -7690179246229293050L;
		
		private final guiComboBox<ISchematicRoom.Type> d_type =
			melvotra.gui.guiUtil.newCombo(
				t -> (t == null)? new Pair(Intl.intl("<mixed>"), null) :
				guiUtil.encodeToHtmlLabel(t.name, t.desc),
				ISchematicRoom.Type.values());
		
		public
		RoomTypeSect()
		{
			GridBagHelper gb = new GridBagHelper(this);
			gb.rowSpace = 1;
			
			gb.addRow(Intl.intl("Room Type:"), d_type);

			addConnection(
				new PropConnections.ComboPropConn<ISchematicRoom.Type>(
					new CompElementActions.DefProp(ISchematicRoom.TYPE), d_type));
		}
	}
	/**
	 * For properties specific to this room.
	 */
	private static class
	RoomPropSect extends SelectionEditorPanel.EditorPanel
	{
		private static final long serialVersionUID = -7690179246229293050L;
		
		private final ScheduleField d_fldTemp = new ScheduleField("Temperature", UnitSystem.TEMPERATURE);
		
		// # since expanded design radio button group does not allow disabling selected item. Make it look that way with this:
		private final guiMultiStateCheckBox tempOverwrite = new guiMultiStateCheckBox(Intl.intl("Temperature:"));
		private final guiMultiStateCheckBox pressureOverwrite;

		public
		RoomPropSect()
		{
			// Links the temperature checkbox to the schedule field.
			LinkStatus.link(tempOverwrite, d_fldTemp);
			
			// The pressure checkbox is kept selected and disabled below, and its label disabled,
			// to show that pressure is always defined.
			pressureOverwrite = new guiMultiStateCheckBox(Intl.intl("Pressure:"));
			final guiLabel pressureVariable = new guiLabel(Intl.intl("Variable"));
			LinkStatus.link(pressureOverwrite, pressureVariable);

			GridBagHelper gb = new GridBagHelper(this);
			gb.rowSpace = 1;
			
			// FIXME These (pressure and temp) should support defaults.
			gb.addRow(tempOverwrite, d_fldTemp);
			// Pressure is a bit more difficult. It isn't applied by default always.
			// When this IS implemented, all of these will have to be saved in a map, so
			// if the user changes between required and not required, sensible values will show up.
			gb.addRow(pressureOverwrite, pressureVariable);
			// Model pressure as the following way:
			// # If "pressureOveride" == false, then pressure can be anything.
			// # > true, it will be applied by default.
			// # This is unfamiliar, so support it by making it a checkbox... but pressure is always
			// # checked and disabled for now.
			
			// Pressure is always defined. Demonstrate this visually. (temp is not always defined)
			pressureOverwrite.setSelected(true);
			pressureOverwrite.setEnabled(false);
			pressureVariable.setEnabled(false);
			
			// The schedule binds to TEMPERATURE_SCHEDULE and the checkbox to TEMP_DEFINEDLOCALLY.
			addConnection(new TempConne(d_fldTemp));
			addConnection(new PropConnections.BoolPropConnection(
				new CompElementActions.DefProp<>(SchematicRoom.TEMP_DEFINEDLOCALLY),
				tempOverwrite));
		}

		private class
		TempConne extends PropConnections.ScheduleProp
		{
			public
			TempConne(ScheduleField control)
			{
				super(new CompElementActions.DefProp<>(SchematicRoom.TEMPERATURE_SCHEDULE), control);
			}
			
			@Override
			public void
			update(Events events)
			{
				// Same trigger as the observer in ZoneFeature. The field then shows the default
				// temperature the observer applies to rooms without a local temperature.
				if(events.getEvents(EvdatorData.class).containsChange(EvdatorData.SIM_PARAMS_CHANGED) ||
					events.getEvents(SchematicRoom.class).containsChange(EvdatorData.SELECTION_CHANGED)) {
					// Set default zone temp when selection changes.
					// This seems like a pretty awkward way to do it but right now it kinda makes
					// sense... FIXME this really should be runOnce(), but that would defeat the purpose,
					// since the editor panel gets created only once. We need some easy one-time thing.
					MerlinSelectionModel sel = Objects.requireNonNull(EvdatorApp.getAppData()).selection; // FIXME: Validate selection is just one.
					// Only the first selected room's flag decides whether the default is shown.
					Set<SchematicRoom> room = sel.getSelected(SchematicRoom.class);
					// Runs on every matching event, so the field is set again each time.
					if(!(room.iterator().next()).getTempDefinedLocally()) { // Use default zone temp. FIXME yeah really need something so we don't set it again and again.
						RestorableProperties simData = (RestorableProperties) EvdatorApp.getAppData().getComponentData("SimParams.data");
						d_fldTemp.setValue(Schedule.newConstant(simData.get(SimParamsProps.defaultZoneTemp)));
					}
				}
			}
		}
		
		private void
		updateState()
		{
			// Only show stuff for zones.
			Collection<ICompElement> objs = getObjects();
			// Anything that is not a Type, such as a mixed value, hides the section. Otherwise it
			// shows only for ZONE.
			Object type = Composite.getProperty(ISchematicRoom.TYPE, objs);
			setVisible(!(type instanceof ISchematicRoom.Type) ?
				// Mixed types, don't show.
				false :
				// Show if zone only.
				(ISchematicRoom.Type)type == ISchematicRoom.Type.ZONE
				);
		}

		@Override
		public void
		bind(Collection<ICompElement> objs)
		{
			// Visibility is recomputed after each bind so it follows the new objects.
			super.bind(objs);
			updateState();
		}
		
		@Override
		public void
		update(Events events)
		{
			super.update(events);
			// Visibility is recomputed only when some room changed.
			if(events.getEvents(ISchematicRoom.class).hasChangedObjs()) {
				updateState();
			}
		}
	}
}
