package evdator.feature.zone;

import java.util.Map;

import org.jscience.physics.units.SI;

import melvotra.util.TypedProp;

import evdator.EvdatorApp;
import evdator.data.EvdatorData;
import evdator.data.schematics.Floor;
import evdator.data.schematics.elevators.ElevatorUtil;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.feature.comps.IPrjDataWriter;
import evdator.io.contamx.PrjData;
import evdator.io.contamx.PrjUtil;

/*
 * Export zone components.
 */
class
ZonePrjDataWriterComp implements IPrjDataWriter
{
	public ZonePrjDataWriterComp() {}

	@Override
	public Order getOrder()
	{
		// Zones must exist before ZoneConcentrationPrjDataWriterComp, at AFTER_NORMAL, builds its
		// table from zoneList.
		return Order.BEFORE_NORMAL;
	}
	
	@Override
	public void
	addPrjData(
		final EvdatorApp app, final EvdatorData md, final Map<TypedProp,Object> scenario,
		final PrjData prjData)
	{
		// Add zones
		for(SchematicRoom obj : md.floors.flattenRooms(SchematicRoom.class, t -> t.isWritable)) {
			Floor floor = ElevatorUtil.getFloor(md, obj);

			PrjData.Zone zone = new PrjData.Zone(obj);
			
			prjData.zoneList.add(zone);
			// Updated on every zone, so nzone always matches zoneList and the concentration
			// writer's nn.
			prjData.nzone = prjData.zoneList.size();
			
			// Zone numbers are 1-based: the first zone written gets nr 1.
			zone.nr = prjData.zoneList.size();
			zone.flags = 3; // Keep pressure, add zone number.
			switch(obj.getTemperatureSchedule().type)
			{
				// A constant temperature adds no schedule; its value reaches the file only through
				// T0.
				case CONSTANT: zone.ps = 0; //TODO: Contamx warns 'zone pressure schedule undefined' at zns == 0. This might mean not having temperature schedules?
					break;
	
				// Non-constant schedules are written in kelvin, and ps holds the reference
				// addSchedule returns.
				default: zone.ps = PrjUtil.addSchedule(prjData, obj.getTemperatureSchedule(), SI.KELVIN);
					break;
			}
	
			zone.pc = 0; // maybe this is for relative humidity?
			zone.pk = 0;
			// Floor order follows md.floors. The first floor there is written as level 1.
			zone.pl = md.floors.indexOf(floor)+1; // contam 1 biased index. Also, uses evdator floors directly rather than inferring from heights.
			zone.relHt = 0;
			// Volume goes out in cubic metres. T0 below is in kelvin.
			zone.vol = obj.getVolume().get(SI.METER.pow(3));
			zone.T0 = obj.getTemperatureSchedule().getInitialValue().getValue(SI.KELVIN);
			zone.P0 = 0;
	
			zone.name = obj.getName();
			zone.color = -1; //TODO: calculate color? This is needed for contaminant concentration editing.
			zone.u_Ht = 0;
			zone.uT = 0; //TODO T_temperatureName
			zone.uP = 0; //P_pressureName
			zone.uV = 0; //V_volumeName
	
			// We don't have these, disable them.
			zone.cdaxis = 0;
			zone.cdvf = 0;
			zone.cfd = 0;
		}
	}
}
