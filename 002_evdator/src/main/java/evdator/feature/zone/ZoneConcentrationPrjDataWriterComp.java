package evdator.feature.zone;

import java.util.HashMap;
import java.util.Map;

import melvotra.util.TypedProp;

import evdator.EvdatorApp;
import evdator.data.EvdatorData;
import evdator.feature.comps.IPrjDataWriter;
import evdator.io.contamx.PrjData;

// Evdator will use the default value(which it can write to prj).
// The concentration will be constant every time step.
class
ZoneConcentrationPrjDataWriterComp implements IPrjDataWriter
{
	public
	ZoneConcentrationPrjDataWriterComp()
	{
	}

	@Override
	public Order getOrder()
	{
		// Runs after normal writers because it reads zoneList, which ZonePrjDataWriterComp fills
		// at BEFORE_NORMAL.
		return Order.AFTER_NORMAL;
	}

	@Override
	public void
	addPrjData(
		final EvdatorApp app, final EvdatorData md, final Map<TypedProp,Object> scenario,
		final PrjData prjData)
	{
		// Species are looked up once per contaminant here rather than once per zone below.
		Map<Integer,PrjData.Species> contaminants = new HashMap<Integer,PrjData.Species>();
		for(Integer contaminant : prjData.contaminantsList) {
			contaminants.put(contaminant, prjData.findSpeciesNr(contaminant));
		}

		// Create column headers(contaminant names).
		for(Integer contaminant : prjData.contaminantsList) {
			prjData.zoneConcentrationHeaders.add(contaminants.get(contaminant).name);
		}

		// Populate the zone concentration values table.
		for(PrjData.Zone zone : prjData.zoneList) {
			// TODO: Should create a method to create this, like we do with schedules, even though it's fairly trivial.
			PrjData.ZoneConcentration concentration = new PrjData.ZoneConcentration();
			concentration.nr = zone.nr;
			for(Integer contaminant : prjData.contaminantsList) {
				// Every zone gets each species' default concentration ccdef, in the same order as
				// the headers.
				concentration.concentrations.add(contaminants.get(contaminant).ccdef);
			}
			prjData.zoneConcentrationList.add(concentration);
		}
		
		// Update nn.
		prjData.nn = prjData.nzone * prjData.nctm;
	} // method
} // class
