/*
 * For each air handling system, adds a return zone and a supply zone to the exported project data,
 * plus an AHS record that links them. It reports BEFORE_NORMAL order. Its AHS records carry -1 for
 * every path number, and the path writer, ordered AFTER_NORMAL, fills these in later. Both zones
 * start at the default zone temperature from the simulation parameters, in kelvin.
 */
package evdator.feature.ahssimple;

import java.util.Map;

import org.jscience.physics.units.SI;

import melvotra.units.UnitDouble;
import melvotra.util.TypedProp;

import evdator.EvdatorApp;
import evdator.data.RestorableProperties;
import evdator.data.EvdatorData;
import evdator.feature.comps.IPrjDataWriter;
import evdator.feature.simparams.SimParamsProps;
import evdator.io.contamx.PrjData;

public class SimpleAHSZonePrjDataWriter implements IPrjDataWriter {

	@Override
	public Order getOrder() {
		return Order.BEFORE_NORMAL;
	}
	
	/**
	 * Reads the simulation parameters on each call and converts the stored unit value to kelvin.
	 */
	private static double getAmbientTemp(EvdatorData md) {
		RestorableProperties simParamsData = (RestorableProperties) md.getComponentData("SimParams.data");
		
		return  ((UnitDouble) simParamsData.get(SimParamsProps.defaultZoneTemp)).get(SI.KELVIN);
	}

	@Override
	public void addPrjData(EvdatorApp app, EvdatorData md, Map<TypedProp, Object> scenario, PrjData prjData) {
		
		SimpleAHSRoot simpleAHSRoot = (SimpleAHSRoot) md.getComponentData("SimpleAHS.data");
		
		for(SimpleAHS system : simpleAHSRoot.flatten(SimpleAHS.class)) {
			
			String name = system.getName();
			PrjData.Zone zoneReturn = new PrjData.Zone(null);
			prjData.zoneList.add(zoneReturn);
			prjData.nzone = prjData.zoneList.size();
			
			// Numbered by list size after the add, so numbers are 1-based: with 3 existing zones,
			// the return zone gets 4 and the supply zone gets 5. nzone is updated after each add
			// so it always equals the list size.
			int indexReturn = prjData.zoneList.size();
			zoneReturn.nr = indexReturn;
			zoneReturn.flags = 0xa;
			zoneReturn.ps = 0;
			zoneReturn.pc = 0;
			zoneReturn.pk = 0;
			zoneReturn.pl = 1;
			zoneReturn.relHt = 0;
			zoneReturn.vol = 0;
			zoneReturn.T0 = getAmbientTemp(md);
			zoneReturn.P0 = 0;
			zoneReturn.name = name + "(Ret)";
			zoneReturn.color = -1;
			zoneReturn.u_Ht = 0;
			zoneReturn.uT = 0;
			zoneReturn.uP = 0;
			zoneReturn.uV = 0;
			zoneReturn.cdaxis = 0;
			zoneReturn.cdvf = 0;
			zoneReturn.cfd = 0;
			
			PrjData.Zone zoneSupply = new PrjData.Zone(null);
			prjData.zoneList.add(zoneSupply);
			prjData.nzone = prjData.zoneList.size();
			
			int indexSupply = prjData.zoneList.size();
			zoneSupply.nr = indexSupply;
			zoneSupply.flags = 0xa;
			zoneSupply.ps = 0;
			zoneSupply.pc = 0;
			zoneSupply.pk = 0;
			zoneSupply.pl = 1;
			zoneSupply.relHt = 0;
			zoneSupply.vol = 0;
			zoneSupply.T0 = getAmbientTemp(md);
			zoneSupply.P0 = 0;
			zoneSupply.name = name + "(Sup)";
			zoneSupply.color = -1;
			zoneSupply.u_Ht = 0;
			zoneSupply.uT = 0;
			zoneSupply.uP = 0;
			zoneSupply.uV = 0;
			zoneSupply.cdaxis = 0;
			zoneSupply.cdvf = 0;
			zoneSupply.cfd = 0;
			
			PrjData.AHS ahs = new PrjData.AHS(system);
			// Uses the same 1-based scheme as the zones but is computed before the add, so the
			// first system gets 1.
			ahs.nr = prjData.ahsList.size() + 1;
			ahs.zoneR = zoneReturn.nr;
			ahs.zoneS = zoneSupply.nr;
			ahs.pathR = -1;
			ahs.pathX = -1;
			ahs.pathS = -1;
			ahs.name = name;
			// DESC is the only property copied from the system; the name comes from getName.
			ahs.desc = system.get(SimpleAHS.DESC);
			ahs.color = -1;
			
			prjData.ahsList.add(ahs);
			prjData.nahs = prjData.ahsList.size();	
		}
	}

}
