/*
 * Adds three air flow paths to the exported project data for each air handling system: a
 * recirculation path between its return and supply zones, an outdoor path that uses only the
 * supply zone, and an exhaust path that uses only the return zone. It reports AFTER_NORMAL order
 * and reads the zone numbers from the AHS record that findAHS returns for the system. It then
 * writes the three path numbers back into that record, replacing the -1 placeholders set by the
 * zone writer.
 */
package evdator.feature.ahssimple;

import java.util.Map;

import melvotra.util.TypedProp;

import evdator.EvdatorApp;
import evdator.data.EvdatorData;
import evdator.feature.comps.IPrjDataWriter;
import evdator.io.contamx.PrjData;

public class SimpleAHSPathPrjDataWriter implements IPrjDataWriter {

	@Override
	public Order getOrder() {
		return Order.AFTER_NORMAL;
	}

	@Override
	public void addPrjData(EvdatorApp app, EvdatorData md, Map<TypedProp, Object> scenario, PrjData prjData) {
		
		SimpleAHSRoot simpleAHSRoot = (SimpleAHSRoot) md.getComponentData("SimpleAHS.data");
		
		for(SimpleAHS system : simpleAHSRoot.flatten(SimpleAHS.class)) {
			
			String name = system.getName();
			
			PrjData.AHS ahs = prjData.findAHS(system);
			
			PrjData.AirFlowPath fpRecirculation = new PrjData.AirFlowPath(null);
			fpRecirculation.vntsDesc = name + "_recirc";
			
			PrjData.AirFlowPath fpOutdoor = new PrjData.AirFlowPath(null);
			fpOutdoor.vntsDesc = name + "_outdoor";

			PrjData.AirFlowPath fpExhaust = new PrjData.AirFlowPath(null);
			fpExhaust.vntsDesc = name + "_exhaust";
			
			// Both branches give size + 1, so numbering is 1-based and continues the list: with 4
			// existing paths, the new ones become 5, 6 and 7.
			int indexRecirculation = 
					 prjData.airFlowPathList.size() == 0 ? 1 : prjData.airFlowPathList.size() + 1;
			int indexOutdoor = indexRecirculation + 1;
			int indexExhaust = indexOutdoor + 1;
			
			fpRecirculation.nr = indexRecirculation;
			fpRecirculation.flags = 0x0010;        // Recirc flow
			fpRecirculation.pzn = ahs.zoneR;
			fpRecirculation.pzm = ahs.zoneS;
			fpRecirculation.pld = 1;
			fpRecirculation.relHt = 0;
			fpRecirculation.mult = 1;
			fpRecirculation.wazm = -1;
			// Only the recirculation path carries a flow value, the raw value of the system's
			// minimum outdoor air flow property.
			fpRecirculation.Fahs = system.get(SimpleAHS.MINIMUM_OA_FLOW).getRawValue();
			fpRecirculation.icon = 0;
			fpRecirculation.dir = 6;
			fpRecirculation.u_Ht = 0;
			fpRecirculation.u_XY = 0;
			fpRecirculation.u_dp = 0;
			fpRecirculation.u_F = 0;
			
			
			
			fpOutdoor.nr = indexOutdoor;
			fpOutdoor.flags = 0x0020;        // Outdoor air flow
			// -1 stands in the place of a zone number on this side; the exhaust path uses -1 on
			// its other side.
			fpOutdoor.pzn = -1;
			fpOutdoor.pzm = ahs.zoneS;
			fpOutdoor.pld = 1;
			fpOutdoor.relHt = 0;
			fpOutdoor.mult = 1;
			fpOutdoor.wazm = -1;
			fpOutdoor.icon = 0;
			fpOutdoor.dir = 6;
			fpOutdoor.u_Ht = 0;
			fpOutdoor.u_XY = 0;
			fpOutdoor.u_dp = 0;
			fpOutdoor.u_F = 0;
			
			fpExhaust.nr = indexExhaust;
			fpExhaust.flags = 0x0040;        // Exhaust flow
			fpExhaust.pzn = ahs.zoneR;
			fpExhaust.pzm = -1;
			fpExhaust.pld = 1;
			fpExhaust.relHt = 0;
			fpExhaust.mult = 1;
			fpExhaust.wazm = -1;
			fpExhaust.icon = 0;
			fpExhaust.dir = 6;
			fpExhaust.u_Ht = 0;
			fpExhaust.u_XY = 0;
			fpExhaust.u_dp = 0;
			fpExhaust.u_F = 0;
			
			// Appended in the same order as their numbers, so each path's nr matches its 1-based
			// position in the list; npath is then set to the list size.
			prjData.airFlowPathList.add(fpRecirculation);
			prjData.airFlowPathList.add(fpOutdoor);
			prjData.airFlowPathList.add(fpExhaust);
			prjData.npath = prjData.airFlowPathList.size();	

			ahs.pathR = fpRecirculation.nr;
			ahs.pathX = fpExhaust.nr;
			ahs.pathS = fpOutdoor.nr;
		}
	}
	

}
