package evdator.feature.weather;

import java.util.Arrays;
import java.util.List;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import melvotra.units.UnitDouble;
import melvotra.util.TypedProp;

/**
 * Properties for the app's wind and weather-related data.
 */
public class WeatherProps {

	//
	// steady state weather data
	//

	/** ambient temperature(s) for a steady state simulation (single value or array when running multiple scenarios) */
	public static final TypedProp<List<UnitDouble>> ambientTemp = new TypedProp<>(
		"ambientTemp", Arrays.asList(new UnitDouble(20, SI.CELSIUS))
	);

	/** absolute pressure for a steady state simulation */
	public static final TypedProp<UnitDouble> absPressure = new TypedProp<>(
		"absPressure", new UnitDouble(101325, SI.PASCAL)
	);

	/** relative humidity for a steady state simulation */
	public static final TypedProp<Double> relativeHumidity = new TypedProp<>(
		"relativeHumidity", 0.0d
	);

	/** humidity ratio [g(w)/kg (dry air)], equivalent to relativeHumidity, for a steady state simulation */
	public static final TypedProp<Double> humidityRatio = new TypedProp<>("humidityRatio", 0.0);

	/** mass fraction [kg(w)/kg (air)] equivalent to relativeHumidity, for a steady state simulation */
	public static final TypedProp<Double> massFraction = new TypedProp<>("massFraction", 0.0);

	/** wind direction(s) for a steady state simulation. can be a single value or array if running multiple scenarios */
	public static final TypedProp<List<UnitDouble>> windDirection = new TypedProp<>(
		"windDirection", Arrays.asList(new UnitDouble(0, NonSI.DEGREE_ANGLE))
	);

	/** wind speed for a steady state simulation */
	public static final TypedProp<UnitDouble> windSpeed = new TypedProp<>(
		"windSpeed", new UnitDouble(0.0, SI.METER.divide(SI.SECOND))
	);

	//
	// wind-related data
	//

	/** relative north for wind calculations */
	public static final TypedProp<UnitDouble> relativeNorthDegree = new TypedProp<>(
		"relativeNorthDegree", new UnitDouble(0.0, NonSI.DEGREE_ANGLE)
	);

	/** roof/wall height for wind calculations */
	public static final TypedProp<UnitDouble> roofWallHeight = new TypedProp<>(
		"roofWallHeight", new UnitDouble(10, SI.METER)
	);

	/** local terrain constant for wind calculations */
	public static final TypedProp<Double> localTerrainConst = new TypedProp<>(
		"localTerrainConst", 0.60d
	);

	/** velocity profile exponent for wind calculations */
	public static final TypedProp<Double> velocityProfileExpo = new TypedProp<>(
		"velocityProfileExpo", 0.28d
	);

	/** wind speed modifier for wind calculations */
	public static final TypedProp<Double> windSpeedModifier = new TypedProp<>(
		"windSpeedModifier", 0.36d
	);

}
