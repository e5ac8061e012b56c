/*
 * Copies the stored simulation properties into the project export record. Method enums become
 * numeric codes, durations become strings formatted by PrjUtil, and the two flags become 0 or 1.
 * The default zone temperature is converted to kelvin. The writer reports NORMAL order among the
 * export writers.
 */
package evdator.feature.simparams;

import java.util.Map;

import org.jscience.physics.units.SI;

import melvotra.units.UnitDouble;
import melvotra.util.TypedProp;

import evdator.EvdatorApp;
import evdator.data.RestorableProperties;
import evdator.data.EvdatorData;
import evdator.feature.comps.DefaultFlatDataModel;
import evdator.feature.comps.IPrjDataWriter;
import evdator.io.contamx.PrjData;
import evdator.io.contamx.PrjUtil;

public class PrjDataWriterSimParamsComp implements IPrjDataWriter {
    private final DefaultFlatDataModel d_dm;

    public PrjDataWriterSimParamsComp(DefaultFlatDataModel dm) {
        d_dm = dm;
    }

    @Override
    public Order getOrder() {
        return IPrjDataWriter.Order.NORMAL;
    }

    @Override
    public void addPrjData(EvdatorApp app, EvdatorData md, Map<TypedProp, Object> scenario, PrjData prjData) {
        final RestorableProperties props = d_dm.getProps(md);

        // The codes differ per field: airflow steady is 0 and transient is 1, while contaminant
        // steady is 1 and transient is 2. The switches cover every enum constant, so adding a
        // constant without a case fails to compile.
        prjData.sim_af = switch (props.get(SimParamsProps.airflowSimMethod)) {
            case STEADY -> 0;
            case TRANSIENT -> 1;
        };

        prjData.cyclic.sim_mf = switch (props.get(SimParamsProps.contaminantSimMethod)) {
            case STEADY -> 1;
            case TRANSIENT -> 2;
        };
        prjData.time1 = PrjUtil.convertTimeDuration(props.get(SimParamsProps.simulationTime));
        // One formatted timestep is reused for the step, listing and screen intervals.
        final String timestep = PrjUtil.convertTimeDuration(props.get(SimParamsProps.simulationTimestep));
        prjData.tStep = timestep;
        prjData.tList = timestep;
        prjData.tScrn = timestep;
        prjData.cnvgSS = props.get(SimParamsProps.runSteady) ? 1 : 0;
        prjData.tsdens = props.get(SimParamsProps.varyDensity) ? 1 : 0;
        prjData.tsmaxi = props.get(SimParamsProps.maxIteration);
        // varyDensity also sets densZP and dodMdt to 1. When it is false, those two fields keep
        // whatever prjData already held.
        if (props.get(SimParamsProps.varyDensity)) {
            prjData.densZP = 1;
            prjData.dodMdt = 1;
        }

        // Converted whatever unit it is stored in; for example, the 20 °C default becomes 293.15.
        prjData.T = props.get(SimParamsProps.defaultZoneTemp).get(SI.KELVIN);


        prjData.uT = 0;

    }
}
