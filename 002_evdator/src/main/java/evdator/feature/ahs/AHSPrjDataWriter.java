/*
 * Writes every AHS zone point into the project data as an air flow path. Points are taken
 * flattened from the "AHS.data" component root. Each path is numbered by its position in the path
 * list and is linked between the room's zone and the AHS supply or return zone, depending on the
 * point type. The path also records the AHS number, the level of the room's floor and the design
 * flow rate in kilograms per second. Runs in the NORMAL writer order.
 */
package evdator.feature.ahs;

import java.util.Map;

import org.jscience.physics.units.SI;

import melvotra.util.TypedProp;

import evdator.EvdatorApp;
import evdator.data.EvdatorData;
import evdator.data.schematics.elevators.ElevatorUtil;
import evdator.feature.comps.IPrjDataWriter;
import evdator.io.contamx.PrjData;

public class AHSPrjDataWriter implements IPrjDataWriter {
	@Override
	public IPrjDataWriter.Order getOrder() { return IPrjDataWriter.Order.NORMAL; }

	@Override
	public void addPrjData(EvdatorApp app, EvdatorData md, Map<TypedProp, Object> scenario, PrjData prjData) {
		// Groups are flattened away, so points nested in groups are written the same as top-level
		// ones.
		final AHSRoot ahsPointRoot = (AHSRoot)md.getComponentData("AHS.data");
		for (final AHSPoint point : ahsPointRoot.flatten(AHSPoint.class)) {
			final PrjData.AirFlowPath pointFP = new PrjData.AirFlowPath(point);
			pointFP.vntsDesc = point.getName();
			prjData.airFlowPathList.add(pointFP);
			// Numbered after the add, so the number equals the list size: if the list already
			// holds 3 paths, this path becomes number 4.
			pointFP.nr = prjData.airFlowPathList.size();
			pointFP.flags = 8;

			// determine zones with associated AHS
			if(point.get(AHSPoint.TYPES) == AHSPoint.Types.RETURN)
			{
				// Return points carry flow from the room's zone to the AHS return zone.
				pointFP.pzn = prjData.findZone(point.get(AHSPoint.ROOM)).nr;
				pointFP.pzm = prjData.findAHS(point.get(AHSPoint.AHS)).zoneR;
			}

			if(point.get(AHSPoint.TYPES) == AHSPoint.Types.SUPPLY)
			{
				// Supply points carry flow the other way, from the AHS supply zone into the room's
				// zone. Types other than RETURN and SUPPLY leave both zone fields unset.
				pointFP.pzn = prjData.findAHS(point.get(AHSPoint.AHS)).zoneS;
				pointFP.pzm = prjData.findZone(point.get(AHSPoint.ROOM)).nr; // find Zone connected to point	
			}
			pointFP.pe = 0;
			pointFP.pf = 0;
			pointFP.pw = 0;
			// Links the path to the AHS record found for the point's system.
			pointFP.pa = prjData.findAHS(point.get(AHSPoint.AHS)).nr;
			pointFP.ps = 0;
			pointFP.pc = 0;
			// The level is found from the floor that holds the point's room.
			pointFP.pld = prjData.findLevel(
				ElevatorUtil.getFloor(md, (Object) point.get(AHSPoint.ROOM))).nr;
			pointFP.relHt = 0;
			pointFP.mult = 1;
			// The stored flow is converted to kilograms per second before it is written.
			pointFP.Fahs = point.get(AHSPoint.DESIGN_FLOW_RATE).getValue(SI.KILOGRAM.divide(SI.SECOND));
			pointFP.icon = 128;
			pointFP.dir = 2;
			pointFP.u_Ht = 0;
			pointFP.u_XY = 0;
			pointFP.u_dp = 0;
			pointFP.u_F = 0;
		}
	}
}
