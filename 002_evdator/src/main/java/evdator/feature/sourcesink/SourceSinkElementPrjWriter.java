/*
 * Turns every SourceSinkElement in the model into a project source/sink element entry, numbered
 * from 1 by its position in the list. A constant-coefficient element also gets a coefficient
 * record keyed by that number. The record's generation and removal rates are converted either from
 * a volume rate to a mass rate or read directly as a mass rate, and a unit code is stored with
 * each.
 */
package evdator.feature.sourcesink;

import java.util.Map;

import org.jscience.physics.units.SI;

import melvotra.util.TypedProp;

import evdator.EvdatorApp;
import evdator.data.EvdatorData;
import evdator.feature.comps.IPrjDataWriter;
import evdator.feature.species.Species;
import evdator.io.contamx.PrjData;

public class SourceSinkElementPrjWriter implements IPrjDataWriter {
    /** {@inheritDoc} */
    @Override
    public Order getOrder() {
        return Order.NORMAL;
    }

    /** {@inheritDoc} */
    @Override
    public void addPrjData(EvdatorApp app, EvdatorData md, Map<TypedProp, Object> scenario, PrjData prjData) {
        // The root is looked up by its key string and cast without a null check, so component data
        // must already be registered under that key.
        SourceSinkElementRoot root = (SourceSinkElementRoot)md.getComponentData("SourceSinkElement.data");
        for (SourceSinkElement in : root.flatten(SourceSinkElement.class)) {
            PrjData.SourceSinkElem out = new PrjData.SourceSinkElem(in);

            prjData.sourceSinkElementList.add(out);
            // ncse is reset after every add, so it equals the list size and gives each element a
            // number starting at 1: the first element gets 1 and the third gets 3.
            prjData.ncse = prjData.sourceSinkElementList.size();
            out.nr = prjData.ncse;

            out.spcs = in.get(SourceSinkElement.SPECIES).getName();
            out.ctype = in.get(SourceSinkElement.MODEL).type; // TODO: Handle other methods than constant coeff
            out.name = in.getName();
            out.desc = in.get(SourceSinkElement.DESC);

            if (in.get(SourceSinkElement.MODEL) == SourceSinkElement.SourceSinkModel.CONSTANT_COEFFICIENT) {
                PrjData.SourceSinkTypeCsCcf outConstCoefficient = new PrjData.SourceSinkTypeCsCcf();
                // The record is keyed by out.nr, which ties it to this element entry; the switch
                // below fills its fields.
                prjData.csCcfMap.put(out.nr, outConstCoefficient);

                SourceSinkElement.GenRateUnit unit = in.get(SourceSinkElement.GEN_RATE_UNIT);
                switch (unit) {
                    case VOLUME_RATE:
                        // Convert from volume rate to mass rate
                        double volumeToMass = 1/24.05;
                        double molarMass = in.get(SourceSinkElement.SPECIES).get(Species.MOLAR_MASS).get(SI.GRAM.divide(SI.MOLE));

                        // Example: a rate of 2 m³/s with a molar mass of 24.05 g/mol gives G = 2 ×
                        // 24.05 × (1/24.05) = 2.
                        outConstCoefficient.G = in.get(SourceSinkElement.GENERATION_RATE).get(SI.METER.pow(3).divide(SI.SECOND)) * molarMass *
                            volumeToMass;
                        outConstCoefficient.D = in.get(SourceSinkElement.REMOVAL_RATE).get(SI.METER.pow(3).divide(SI.SECOND)) * molarMass *
                            volumeToMass;

                        outConstCoefficient.u_G = 8;
                        outConstCoefficient.u_D = 8;
                        break;

                    case MASS_RATE:
                        outConstCoefficient.G = in.get(SourceSinkElement.GENERATION_RATE).get(SI.KILOGRAM.divide(SI.SECOND));
                        outConstCoefficient.D = in.get(SourceSinkElement.REMOVAL_RATE).get(SI.KILOGRAM.divide(SI.SECOND));
                        outConstCoefficient.u_G = 0;
                        outConstCoefficient.u_D = 0;
                        break;

                    // Any other unit leaves the coefficient record with its default field values.
                    default:
                        break;
                }
            }
        }
    }
}
