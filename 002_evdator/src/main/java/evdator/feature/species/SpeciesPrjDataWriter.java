/*
 * Copies every species in the tree into the project data as PrjData.Species records, converting
 * each quantity to fixed SI-based units. Each record's number is also added to the contaminant
 * list. The totals are set from the list sizes after the loop.
 */
package evdator.feature.species;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.util.TypedProp;

import evdator.EvdatorApp;
import evdator.data.EvdatorData;
import evdator.feature.comps.IPrjDataWriter;
import evdator.io.contamx.PrjData;

public class SpeciesPrjDataWriter implements IPrjDataWriter
{

    @Override
    public Order getOrder()
    {
        return Order.BEFORE_NORMAL;
    }

    @Override
    public void addPrjData(EvdatorApp app, EvdatorData md, Map<TypedProp, Object> scenario, PrjData prjData)
    {
        SpeciesRoot      root         = (SpeciesRoot)md.getComponentData("Species.data");
        // Species are numbered by their position in this flattened order, so the order of the tree
        // fixes the numbers written.
        List<Species> speciesList = new ArrayList<>(root.flatten(Species.class));

        for (int i = 0; i < speciesList.size(); i++)
        {
            Species spec = speciesList.get(i);
            PrjData.Species prjSpecies = new PrjData.Species(spec);
            prjSpecies.name = spec.getName();
            prjSpecies.description = spec.get(Species.DESC);
            // Numbers start at one: three species get 1, 2 and 3, and the same numbers go into the
            // contaminant list.
            prjSpecies.nr = i + 1;
            prjSpecies.sflag = 1;
            // The flag is 1 only for species marked non-trace, and 0 for every other setting.
            prjSpecies.ntflag = (spec.get(Species.TRACE_CONTAMINANT) == Species.TraceContaminant.NON_TRACE) ? 1 : 0;
            // Each value is read in the unit named here, for instance molar mass in kg per kmol
            // and density in kg per cubic metre.
            prjSpecies.molwt = spec.get(Species.MOLAR_MASS).get(SI.KILOGRAM.divide(SI.KILO(SI.MOLE)));
            prjSpecies.mdiam = spec.get(Species.MEAN_DIAMETER).get(SI.METER);
            prjSpecies.edens = spec.get(Species.EFFECTIVE_DENSITY).get(SI.KILOGRAM.divide(SI.METER.pow(3)));
            prjSpecies.decay = spec.get(Species.DECAY_RATE).get(Unit.ONE.divide(SI.SECOND));
            prjSpecies.Dm = spec.get(Species.DIFFUSION_COEFFICIENT).get(SI.METER.pow(2).divide(SI.SECOND));
            prjSpecies.ccdef = spec.get(Species.DEFAULT_CONCENTRATION).get(SI.KILOGRAM.divide(SI.KILOGRAM));
            prjSpecies.Cp = spec.get(Species.SPECIFIC_HEAT).get(SI.JOULE.divide(SI.KILOGRAM.multiply(SI.KELVIN)));
            prjSpecies.Kuv = spec.get(Species.UVGI_SUSCEPTIBILITY_CONSTANT).get(SI.METER.pow(2).divide(SI.JOULE));

            prjSpecies.ucc = 0;
            prjSpecies.umd = 0;
            prjSpecies.ued = 0;
            prjSpecies.udm = 0;
            prjSpecies.ucp = 0;
         
            prjData.speciesList.add(prjSpecies);
            prjData.contaminantsList.add(prjSpecies.nr);
        }
        // The counts are taken from the lists after the loop, so they include any entries the
        // lists already held.
        prjData.nspcs = prjData.speciesList.size();
        prjData.nctm = prjData.contaminantsList.size();
    }
}
