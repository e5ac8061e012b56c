/*
 * Declares the simulation parameter keys with their default values, and the two method choices.
 * Each choice carries a localized label and description that the dialog combos display.
 */
package evdator.feature.simparams;

import static evdator.Intl.intl;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import melvotra.units.UnitDouble;
import melvotra.util.TypedProp;

public class SimParamsProps {
    /**
     * The second argument is the default, which the dialog shows when nothing has been stored. For
     * example, maxIteration defaults to 20, and defaultZoneTemp defaults to 20 °C, which exports
     * as 293.15 K.
     */
    public static final TypedProp<Boolean> runSteady = new TypedProp<>("runSteady", true);
    public static final TypedProp<Boolean> varyDensity = new TypedProp<>("varyDensity", false);
    public static final TypedProp<Integer> maxIteration = new TypedProp<>("maxIteration", 20);
    public static final TypedProp<UnitDouble> defaultZoneTemp =
            new TypedProp<>("defaultZoneTemp", new UnitDouble(20.0, SI.CELSIUS));

    public static final TypedProp<AirflowSimMethod> airflowSimMethod = new TypedProp<>("airflowSimMethod", AirflowSimMethod.STEADY);
    public static final TypedProp<ContaminantSimMethod> contaminantSimMethod = new TypedProp<>("contaminantSimMethod", ContaminantSimMethod.STEADY);
    /**
     * By default a run lasts 20 minutes with a 1 s step. Both values lie within the Time tab's
     * ranges of up to 24 h, with the step at least 1 s.
     */
    public static final TypedProp<UnitDouble> simulationTime = new TypedProp<>("simulationTime", new UnitDouble(20.0, NonSI.MINUTE));
    public static final TypedProp<UnitDouble> simulationTimestep = new TypedProp<>("simulationTimestep", new UnitDouble(1.0, SI.SECOND));

    /**
     * The public field called name sits alongside Enum.name(): name() still returns the constant
     * identifier, while the field holds the localized label shown in the combos.
     */
    public enum AirflowSimMethod {
        STEADY(intl("Steady"), intl("Calculate a single set of airflows.")),
        TRANSIENT(intl("Transient"), intl("Calculate airflows that vary over time."));

        public final String name;
        public final String desc;

        private AirflowSimMethod(String name, String desc) {
            this.name = name;
            this.desc = desc;
        }
    }

    public enum ContaminantSimMethod {
        STEADY(intl("Steady"), intl("Calculate a single set of contaminant concentrations.")),
        TRANSIENT(intl("Transient"), intl("Calculate contaminant concentrations that vary over time."));

        public final String name;
        public final String desc;

        private ContaminantSimMethod(String name, String desc) {
            this.name = name;
            this.desc = desc;
        }
    }
}
