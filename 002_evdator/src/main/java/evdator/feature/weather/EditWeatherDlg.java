/*
 * Builds a two-tab modal dialog: one tab for steady-state weather values and one for wind-profile
 * inputs, each a panel that loads from and stores to a shared RestorableProperties. The dialog's
 * load and store pass the call to every tab in insertion order, so callers load before showing the
 * dialog and store after it closes. Values that may hold one value per scenario use
 * ListValueEditor. The wind tab derives a read-only wind speed modifier from height, terrain
 * constant and exponent.
 */
package evdator.feature.weather;

import java.awt.BorderLayout;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;

import org.jscience.physics.units.SI;

import melvotra.gui.GridBagHelper;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.guiDialog;
import melvotra.gui.guiDoubleField;
import melvotra.gui.guiPanel;
import melvotra.units.UnitDouble;
import melvotra.util.DoubleVR;

import evdator.Intl;
import evdator.data.RestorableProperties;
import evdator.unitsystem.UnitSystem;

/**
 * Dialog for editing weather data. Uses a tabbed pane with multiple panels,
 * each dealing with a different subset of the weather data.
 */
public class EditWeatherDlg extends guiDialog {
	private static final long serialVersionUID = 1L;

	/**
	 * Maps each localized tab title to its panel. LinkedHashMap keeps insertion order, so tabs
	 * appear as Weather then Wind, and load and store visit them in that same order. A repeated
	 * title would replace the earlier panel.
	 */
	private final Map<String, EditorPanel> d_tabs = new LinkedHashMap<>();

	/**
	 * Contract for a tab: load copies property values into its fields, and store copies field
	 * values back into the same property set.
	 */
	private abstract static class EditorPanel extends guiPanel {
		private static final long serialVersionUID = 1L;

		public abstract void load(RestorableProperties props);
		public abstract void store(RestorableProperties props);
	}

	/**
	 * Both panels get the unit system so their fields show values in its units. One tab is then
	 * added per map entry, in order.
	 */
	public EditWeatherDlg(JFrame parent, UnitSystem usys) {
		super(parent, Intl.intl("Weather and Wind"), guiDialog.OK | guiDialog.CANCEL);

		d_tabs.put(Intl.intl("Weather"), new WeatherEditor(usys));
		d_tabs.put(Intl.intl("Wind"), new WindEditor(usys));

		final JTabbedPane jtp = new JTabbedPane();
		for (Map.Entry<String, EditorPanel> entry : d_tabs.entrySet()) {
			jtp.addTab(entry.getKey(), entry.getValue());
		}

		guiPanel dlgPanel = getDialogPane();
		dlgPanel.setLayout(new BorderLayout());
		dlgPanel.add(jtp, BorderLayout.CENTER);
	}

	/**
	 * The modified flag is cleared only after every tab has loaded. ListValueEditor.setValue marks
	 * its Modifiable ancestor modified, so without this reset the values placed by load would
	 * count as user edits.
	 */
	public void load(RestorableProperties props) {
		for (Map.Entry<String, EditorPanel> entry : d_tabs.entrySet()) {
			entry.getValue().load(props);
		}
		setModified(false);
	}

	/**
	 * Writes each tab's fields into props with no check of its own. The caller decides when to
	 * call it, here only after OK.
	 */
	public void store(RestorableProperties props) {
		for (Map.Entry<String, EditorPanel> entry : d_tabs.entrySet()) {
			entry.getValue().store(props);
		}
	}

	/**
	 * Editor panel for steady-state weather-related data.
	 */
	private static class WeatherEditor extends EditorPanel {
		private static final long serialVersionUID = 1L;

		/**
		 * Ambient temperature and wind direction hold lists of values, one per scenario. They are
		 * changed through ListValueEditor's link dialog, not typed into the field.
		 */
		private final ListValueEditor ambientTemp;
		private final ListValueEditor windDirection;
		private final ValueField<UnitDouble> absPressure;
		private final guiDoubleField relativeHumidity;
		private final guiDoubleField humidityRatio;  // RH converted to hum. ratio [g(w)/kg (dry air)]
		private final guiDoubleField massFraction;  // ratio to total air, weight [kg(w)/kg (air)]
		private final ValueField<UnitDouble> windSpeed;

		public WeatherEditor(final UnitSystem usys) {

			ambientTemp = new ListValueEditor(Intl.intl("Ambient Temperature"), usys.getTemperature());

			absPressure = ValueFields.udFld(101325.0, DoubleVR.UNBOUNDED, usys.getPressure());
			relativeHumidity = new guiDoubleField(0.0);
			humidityRatio = new guiDoubleField(0.0);
			massFraction = new guiDoubleField(0.0);
			// These two fields are display-only: load fills them from props, but the user cannot
			// type into them.
			humidityRatio.setEditable(false);
			massFraction.setEditable(false);

			windDirection = new ListValueEditor(Intl.intl("Wind Direction"), usys.getAngle());
			windSpeed = ValueFields.udFld(0.0, DoubleVR.UNBOUNDED, usys.getVelocity());

			// layout the editor panel
			GridBagHelper gb = new GridBagHelper(this, true);

			gb.addTitle(Intl.intl("Steady State Weather Data"));
			gb.addRowSpace(8);
			gb.addRow(new Object[] { Intl.intl("Ambient Temperature:"), ambientTemp.field, ambientTemp.linkButton });
			gb.addRow(new Object[] { Intl.intl("Absolute Pressure:"), absPressure });
			gb.addRow(new Object[] { Intl.intl("Relative Humidity:"), relativeHumidity, Intl.intl("RH") });
			gb.addRow(new Object[] { Intl.intl("Humidity Ratio:"), humidityRatio, Intl.intl("g(w)/kg (dry)") });
			gb.addRow(new Object[] { Intl.intl("Mass Fraction (H2O):"), massFraction, Intl.intl("kg(w)/kg (air)")});
			gb.addRow(new Object[] { Intl.intl("Wind Speed:"), windSpeed });
			gb.addRow(new Object[] { Intl.intl("Wind Direction:"), windDirection.field, windDirection.linkButton});

			gb.finalizeRows();
		}

		@Override
		public void load(RestorableProperties props) {
			ambientTemp.setValue(props.get(WeatherProps.ambientTemp));
			absPressure.setValue(props.get(WeatherProps.absPressure));
			relativeHumidity.setValue(props.get(WeatherProps.relativeHumidity));
			humidityRatio.setValue(props.get(WeatherProps.humidityRatio));
			massFraction.setValue(props.get(WeatherProps.massFraction));
			windSpeed.setValue(props.get(WeatherProps.windSpeed));
			windDirection.setValue(props.get(WeatherProps.windDirection));
		}

		@Override
		public void store(RestorableProperties props) {
			props.set(WeatherProps.ambientTemp, ambientTemp.getValue());
			props.set(WeatherProps.absPressure, absPressure.getValue());
			props.set(WeatherProps.relativeHumidity, relativeHumidity.getValue());
			props.set(WeatherProps.windSpeed, windSpeed.getValue());
			props.set(WeatherProps.windDirection, windDirection.getValue());
		}
	}

	/**
	 * Wind-related data editor
	 */
	private static class WindEditor extends EditorPanel {
		private static final long serialVersionUID = 1L;

		private final ValueField<UnitDouble> relativeNorthDegree;
		private final ValueField<UnitDouble> roofWallHeight;
		private final ValueField<Double> localTerrainConst;
		private final ValueField<Double> velocityProfileExpo;
		private final guiDoubleField windSpeedModifier;

		public WindEditor(final UnitSystem usys) {

			relativeNorthDegree = ValueFields.udFld(0.0, DoubleVR.UNBOUNDED, usys.getAngle());
			// The 10 m default, converted into the unit system's length unit, makes the height
			// ratio in the modifier formula exactly 1.
			roofWallHeight = ValueFields.udFld(UnitDouble.convert(10.0, SI.METER, usys.getLength()), DoubleVR.UNBOUNDED, usys.getLength());
			// The defaults 0.60 and 0.28 match the WeatherProps defaults. With the 10 m height
			// they give a modifier of 0.6^2 = 0.36, the stored default.
			localTerrainConst = ValueFields.doubleFld(0.60);
			velocityProfileExpo = ValueFields.doubleFld(0.28);
			windSpeedModifier = new guiDoubleField(0.0);
			windSpeedModifier.setEditable(false);

			GridBagHelper gb = new GridBagHelper(this, true);

			gb.addTitle(Intl.intl("Wind Speed Modifier Calculation Data"));
			gb.addRowSpace(8);
			gb.addRow(new Object[] { Intl.intl("Relative North:"), relativeNorthDegree });
			gb.addRow(new Object[] { Intl.intl("Roof or Wall Height:"), roofWallHeight });
			gb.addRow(new Object[] { Intl.intl("Local Terrain Constant:"), localTerrainConst });
			gb.addRow(new Object[] { Intl.intl("Velocity Profile Exponent:"), velocityProfileExpo });
			gb.addRow(new Object[] { Intl.intl("Wind Speed Modifier:"), windSpeedModifier });

			gb.finalizeRows();

			// update wind speed modifier when one of the user editable fields changes
			roofWallHeight.addActionListener(e -> updateWindSpeedMod());
			localTerrainConst.addActionListener(e -> updateWindSpeedMod());
			velocityProfileExpo.addActionListener(e -> updateWindSpeedMod());
		}

		/**
		 * Updates the value shown in the derived (not user-editable) wind speed modifier
		 * field which is computed from other wind-related inputs.
		 */
		private void updateWindSpeedMod() {
			// wind speed modifier formula
			double newmod = Math.pow(localTerrainConst.getValue(), 2.0)
				*
					Math.pow(roofWallHeight.getValue().get(SI.METER) / 10.0, 2.0 * velocityProfileExpo.getValue()
			);
			// The modifier is terrainConst^2 * (height in metres / 10)^(2 * exponent), with height
			// read in metres whatever unit the field shows. Example: 0.60, 20 m and 0.28 give 0.36
			// * 2^0.56 ≈ 0.36 * 1.474 ≈ 0.531. Relative north plays no part.
			windSpeedModifier.setValue(newmod);
		}

		@Override
		public void load(RestorableProperties props) {
			relativeNorthDegree.setValue(props.get(WeatherProps.relativeNorthDegree));
			roofWallHeight.setValue(props.get(WeatherProps.roofWallHeight));
			localTerrainConst.setValue(props.get(WeatherProps.localTerrainConst));
			velocityProfileExpo.setValue(props.get(WeatherProps.velocityProfileExpo));
			// The stored modifier is shown first and is then replaced by the value recomputed from
			// the just-loaded inputs, so the field matches them.
			windSpeedModifier.setValue(props.get(WeatherProps.windSpeedModifier));

			// just in case it's stale...
			updateWindSpeedMod();
		}

		@Override
		public void store(RestorableProperties props) {
			props.set(WeatherProps.relativeNorthDegree, relativeNorthDegree.getValue());
			props.set(WeatherProps.roofWallHeight, roofWallHeight.getValue());
			props.set(WeatherProps.localTerrainConst, localTerrainConst.getValue());
			props.set(WeatherProps.velocityProfileExpo, velocityProfileExpo.getValue());
			props.set(WeatherProps.windSpeedModifier, windSpeedModifier.getValue());
		}

	}

}
