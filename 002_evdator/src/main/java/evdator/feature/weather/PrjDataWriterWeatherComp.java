/*
 * Copies the weather and wind settings into the simulation's PrjData, converting each one to
 * kelvin, pascals, metres per second, degrees or metres. Temperature and wind direction come from
 * the per-run scenario map, one value each. All other values come straight from the model's stored
 * weather properties.
 */
package evdator.feature.weather;

import java.util.Map;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import melvotra.units.UnitDouble;
import melvotra.util.TypedProp;

import evdator.EvdatorApp;
import evdator.data.RestorableProperties;
import evdator.data.EvdatorData;
import evdator.feature.comps.DefaultFlatDataModel;
import evdator.feature.comps.IPrjDataWriter;
import evdator.io.contamx.PrjData;

/**
 * Writes Weather data to the PRJ data of the simulation.
 */
public class PrjDataWriterWeatherComp implements IPrjDataWriter {

	/**
	 * Data model through which the stored weather properties are fetched for a given EvdatorData.
	 */
	DefaultFlatDataModel d_dm;

	public PrjDataWriterWeatherComp(DefaultFlatDataModel dataModel) {
		d_dm = dataModel;
	}

	@Override
	public Order getOrder() {
		return Order.NORMAL;
	}

	@Override
	public void addPrjData(final EvdatorApp app, final EvdatorData md, final Map<TypedProp, Object> scenario, PrjData prjData) {
		final RestorableProperties props = d_dm.getProps(md);

		// Ta and Wd are read from the scenario instead of props because those two properties may
		// hold several values, and the scenario carries the single value for this run.
		prjData.steadyStateSim.Ta = getUdScenario(WeatherProps.ambientTemp, scenario).get(SI.KELVIN);
		prjData.steadyStateSim.Pb = ((UnitDouble) props.get(WeatherProps.absPressure)).get(SI.PASCAL);
		prjData.steadyStateSim.rh = (Double) props.get(WeatherProps.relativeHumidity);
		prjData.steadyStateSim.Ws = ((UnitDouble) props.get(WeatherProps.windSpeed)).get(SI.METER.divide(SI.SECOND));
		prjData.steadyStateSim.Wd = getUdScenario(WeatherProps.windDirection, scenario).get(NonSI.DEGREE_ANGLE);

		prjData.steadyStateSim.unitsCollection[0] = 0; // just force metric unit for now
		prjData.steadyStateSim.unitsCollection[1] = 0;
		prjData.steadyStateSim.unitsCollection[2] = 0;
		prjData.steadyStateSim.unitsCollection[3] = 0;

		prjData.N = ((UnitDouble) props.get(WeatherProps.relativeNorthDegree)).get(NonSI.DEGREE_ANGLE);
		prjData.wH = ((UnitDouble) props.get(WeatherProps.roofWallHeight)).get(SI.METER);
		prjData.u = 0; // forced metric for now

		prjData.Ao = (Double) props.get(WeatherProps.localTerrainConst);
		prjData.a = (Double) props.get(WeatherProps.velocityProfileExpo);
	}

	/**
	 * Plain cast of the scenario entry. A missing key gives null, and the caller's get call then
	 * throws NullPointerException.
	 */
	private UnitDouble getUdScenario(TypedProp prop, final Map<TypedProp, Object> scenario) {
		return (UnitDouble) scenario.get(prop);
	}
}
