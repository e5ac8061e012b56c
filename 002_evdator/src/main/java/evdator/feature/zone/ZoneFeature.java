/*
 * Assembles the zone feature from the zone and zone-concentration PRJ data writers, the zone
 * ribbon, and an observer that keeps zone temperatures in step with the simulation's default zone
 * temperature.
 */
package evdator.feature.zone;

import melvotra.util.IEventObserver;

import evdator.EvdatorApp;
import evdator.data.RestorableProperties;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.data.value.Schedule;
import evdator.feature.Feature;
import evdator.feature.comps.ISelectionRibbon;
import evdator.feature.simparams.SimParamsProps;

/**
 * Deals with Zone to CONTAMX conversion.
 */
public class
ZoneFeature
{
	public static Feature
	create()
	{
		IEventObserver updateDefZoneTempToAll = (events) -> {
			// Acts only on a simulation-parameter change or a selection change among room events;
			// any other event batch leaves rooms untouched.
			if(events.getEvents(EvdatorData.class).containsChange(EvdatorData.SIM_PARAMS_CHANGED) ||
				events.getEvents(SchematicRoom.class).containsChange(EvdatorData.SELECTION_CHANGED)) {
				// Set default zone temp on all zones.
				RestorableProperties simData = (RestorableProperties) EvdatorApp.getAppData().getComponentData("SimParams.data");
				for(SchematicRoom room : EvdatorApp.getAppData().floors.flatten(SchematicRoom.class)) {
					 // Rooms with a locally defined temperature keep their own schedule; every
					 // other room on every floor gets a new constant schedule at the current
					 // default temperature.
					 if(!room.getTempDefinedLocally()) {
						 room.setTemperatureSchedule(Schedule.newConstant(simData.get(SimParamsProps.defaultZoneTemp)));
					 }
				}
			}	
		};
		
		ISelectionRibbon ribbon = new ZoneRibbon();

		return new Feature(new ZonePrjDataWriterComp(), new ZoneConcentrationPrjDataWriterComp(), ribbon, updateDefZoneTempToAll);
	}
}
