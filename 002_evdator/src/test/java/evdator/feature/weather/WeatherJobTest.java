/*
 * Drives the Weather and Wind dialog and checks what it stores in the weather component data and
 * writes to the PRJ text. It then sets temperature and direction lists directly and checks the
 * scenarios built from them. The first test opens the temperature list from a hyperlink in the
 * dialog and edits its second row. It then types into value fields picked by position, so it
 * depends on the dialog's field order. The second test skips the dialog and reads scenario names
 * and per-scenario PRJ data from ScenarioData.
 */
package evdator.feature.weather;

import static evdator.feature.GJobs.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;

import melvotra.gui.ValueField;
import melvotra.gui.table.guiTable;
import melvotra.units.UnitDouble;
import melvotra.util.TypedProp;

import evdator.EvdatorApp;
import evdator.data.EvdatorData;
import evdator.data.RestorableProperties;
import evdator.data.ScenarioData;
import evdator.feature.comps.IPrjDataWriter;
import evdator.feature.comps.IScenarioParameterSrc;

/** Model>Weather and Wind...: the dialog stores the weather; temperature and direction lists make scenarios. */
class WeatherJobTest
{
	/**
	 * Casts the component data kept under the weather feature's GUID; the tests use it both to
	 * read and to set WeatherProps values.
	 */
	private static RestorableProperties weather(EvdatorData md)
	{
		return (RestorableProperties)md.getComponentData(WeatherFeature.GUID);
	}

	@Test
	void weatherAndWindStoresTheFieldsAndTemperatureListForThePrj() throws Exception
	{
		EvdatorData md = newModel();
		menu("Weather and Wind...");
		JDialog dlg = dialog("Weather and Wind");
		JEditorPane tempLink = edt(() -> all(dlg, JEditorPane.class).get(0));
		// The hyperlink is fired with invokeLater, so the test thread does not wait on the event
		// that opens the list dialog, and dialog() below can then find it.
		SwingUtilities.invokeLater(() -> tempLink.fireHyperlinkUpdate(new HyperlinkEvent(tempLink, HyperlinkEvent.EventType.ACTIVATED, null)));
		JDialog list = dialog("Ambient Temperature");
		// Row 1 is the list's second entry; row 0 already holds 20 °C, so the stored list becomes
		// 20 then 30, as asserted below.
		edt(() -> all(list, guiTable.class).get(0).setValueAt(new UnitDouble(30, SI.CELSIUS), 1, 0));
		close(list, "OK");

		List<ValueField> fields = edt(() -> all(dlg, ValueField.class));
		// Fields are picked by index within the dialog, so a change in field order breaks these
		// two lines.
		type(fields.get(4), "3"); // wind speed, m/s
		type(fields.get(7), "0.5"); // local terrain constant
		close(dlg, "OK");

		assertEquals(List.of(20.0, 30.0), weather(md).get(WeatherProps.ambientTemp).stream().map(t -> t.get(SI.CELSIUS)).toList());
		String prj = prj(md);
		// 293.15 is 20 °C in kelvin (20 + 273.15), so the PRJ takes the list's first temperature,
		// not the 30 °C added to it.
		assertEquals(List.of("293.15", "101325", "3", "0", "0"), List.of(under(prj, "! Ta")).subList(0, 5)); // Ta Pb Ws Wd rh
		// Only entries 6 to 10 of the row under "! rows" are checked; 0.5 there is the terrain
		// constant typed above.
		assertEquals(List.of("0", "10", "0", "0.5", "0.28"), List.of(under(prj, "! rows")).subList(6, 11)); // N wH u Ao a
	}

	@Test
	void temperatureAndDirectionListsMakeEveryCombinationAScenario() throws Exception
	{
		EvdatorData md = newModel();
		edt(() -> {
			weather(md).set(WeatherProps.ambientTemp, List.of(new UnitDouble(20, SI.CELSIUS), new UnitDouble(30, SI.CELSIUS)));
			weather(md).set(WeatherProps.windDirection, List.of(new UnitDouble(0, NonSI.DEGREE_ANGLE), new UnitDouble(90, NonSI.DEGREE_ANGLE)));
		});
		EvdatorApp app = EvdatorApp.getApp();
		ScenarioData sd = new ScenarioData(md, app.getComponents(IScenarioParameterSrc.class));
		// Two temperatures times two directions give 2 × 2 = 4 scenarios, one for each pair.
		assertEquals(4, sd.getScenarioCount());
		// Each name has one leading character that substring(1) drops; the rest splits on "-" into
		// a temperature and a direction, compared as a set so their order within a name does not
		// matter.
		List<Set<String>> names = sd.getAllScenarios().stream().map(s -> Set.of(sd.getNameFromMapping(md, s).substring(1).split("-"))).toList();
		// The expected list shows temperature varying fastest, so index 3 is the 30 °C, 90° pair.
		assertEquals(List.of(Set.of("20C", "0deg"), Set.of("30C", "0deg"), Set.of("20C", "90deg"), Set.of("30C", "90deg")), names);

		Map<TypedProp, Object> last = sd.getScenario(3);
		var data = edt(() -> ScenarioData.getScenarioPrjData(app.getComponents(IPrjDataWriter.class), app, md, last));
		// Scenario 3's 30 °C reaches the PRJ data as 303.15 K.
		assertEquals(303.15, data.steadyStateSim.Ta, 1e-9);
		assertEquals(90, data.steadyStateSim.Wd, 1e-9);
	}
}
