/*
 * Edits room properties through the zone selection ribbon, applies a default zone temperature
 * through Simulation Parameters, and checks the zones written to PRJ data. Rooms A, B and C each
 * get one change: A a local constant 25 °C, B a local schedule, C the ceiling type. Section 0 of
 * the ribbon holds the room type box and section 1 the temperature controls. The same controls are
 * reused as the selection changes. The default temperature is set after the local ones so the test
 * can see it skip A and B.
 */
package evdator.feature.zone;

import static evdator.mv.ViewDriver.fields;
import static evdator.mv.ViewDriver.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;

import melvotra.gui.ValueField;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiMultiStateCheckBox;
import melvotra.units.UnitDouble;

import evdator.EditJobs;
import evdator.EvdatorApp;
import evdator.TestApp;
import evdator.data.EvdatorData;
import evdator.data.ScenarioData;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.data.value.Schedule;
import evdator.feature.comps.IPrjDataWriter;
import evdator.feature.comps.IScenarioParameterSrc;
import evdator.feature.comps.ISelectionRibbon;
import evdator.feature.simparams.EditSimParamsAction;
import evdator.io.contamx.PrjData;
import evdator.mv.gui.SelectionEditorPanel;

/** Zone properties: the ribbon's temperature, schedule and room type, the default zone temperature, the PRJ zones. */
class ZoneRibbonTest
{
	@Test
	void ribbonEditsDefaultTemperatureAndPrjZones() throws Exception
	{
		EvdatorApp app = TestApp.get();
		EvdatorData md = EditJobs.newModel();
		SchematicRoom a = EditJobs.room(md, "A", 0, 0, 4, 3), b = EditJobs.room(md, "B", 4, 0, 8, 3),
			c = EditJobs.room(md, "C", 8, 0, 9, 3);
		// Picks the one ZoneRibbon among all selection ribbons and copies its sections so they can
		// be taken by index.
		List<SelectionEditorPanel.EditorPanel> sections = new ArrayList<>(
			app.getComponents(ISelectionRibbon.class).stream().filter(ZoneRibbon.class::isInstance).findFirst().orElseThrow().getSections());
		SelectionEditorPanel.EditorPanel props = sections.get(1);
		guiMultiStateCheckBox local = EditJobs.find(props, guiMultiStateCheckBox.class);

		// A: a constant temperature of its own
		EditJobs.select(md, a);
		// Clicking the multi-state box gives the selected room a temperature of its own; the same
		// box is clicked again for B once B is selected.
		EditJobs.onEdt(() -> local.doClick());
		assertTrue(a.getTempDefinedLocally());
		EditJobs.onEdt(() -> type(EditJobs.find(props, ValueField.class), "25"));
		assertEquals(25, a.getTemperatureSchedule().getInitialValue().getValue(SI.CELSIUS), 1e-9);
		// B: a schedule
		EditJobs.select(md, b);
		EditJobs.onEdt(() -> local.doClick());
		// Index 1 of the schedule box picks a schedule with entries, which the room stores with
		// type RECTANGULAR.
		EditJobs.onEdt(() -> EditJobs.find(props, guiComboBox.class).setSelectedIndex(1)); // with entries
		assertSame(Schedule.ScheduleType.RECTANGULAR, b.getTemperatureSchedule().type);
		// C: a ceiling, picked from the room type list
		EditJobs.select(md, c);
		EditJobs.onEdt(() -> {
			guiComboBox<?> type = EditJobs.find(sections.get(0), guiComboBox.class);
			type.setModified(true);
			type.setSelectedItem(ISchematicRoom.Type.CEILING);
		});
		// This empty EDT task lets the events queued by the type change run before C's type is
		// read.
		EditJobs.onEdt(() -> {});
		assertSame(ISchematicRoom.Type.CEILING, c.getType());

		// the default zone temperature reaches the rooms without one of their own
		EditJobs.answer("Simulation Parameters", "OK", dlg -> {
			// Every field holding a Celsius value in the dialog is set to 30, whatever its
			// position.
			for(ValueField<?> f : fields(dlg))
				if(f.getValue() instanceof UnitDouble u && u.getUnit().equals(SI.CELSIUS))
					type(f, "30");
		});
		// The answer for the notice that follows OK is queued before the action runs, since the
		// notice appears while the action is still running.
		EditJobs.answer("Custom Zones", "OK", null); // "2 zones have a custom zone temperature ..."
		EditJobs.run(EditSimParamsAction.UI_HOOK);
		// C has no temperature of its own, so it takes the new 30 °C default; A keeps its local 25
		// °C.
		assertEquals(30, c.getTemperatureSchedule().getInitialValue().getValue(SI.CELSIUS), 1e-9);
		assertEquals(25, a.getTemperatureSchedule().getInitialValue().getValue(SI.CELSIUS), 1e-9);

		PrjData prj = ScenarioData.getScenarioPrjData(app.getComponents(IPrjDataWriter.class), app, md,
			new ScenarioData(md, app.getComponents(IScenarioParameterSrc.class)).getScenario(0));
		Map<String, PrjData.Zone> zones = new HashMap<>();
		prj.zoneList.forEach(z -> zones.put(z.name, z));
		assertFalse(zones.containsKey("C"), "a ceiling is no zone");
		// A's floor is 4 × 3 = 12 m², so 36 m³ matches a height of 3 m.
		assertEquals(36, zones.get("A").vol, 1e-9);
		// 25 °C + 273.15 = 298.15 K; with a constant temperature, A's ps is 0.
		assertEquals(298.15, zones.get("A").T0, 1e-9);
		assertEquals(0, zones.get("A").ps);
		// B's T0 is 20 °C in kelvin, taken from its own schedule rather than the 30 °C default.
		assertEquals(293.15, zones.get("B").T0, 1e-9);
		assertEquals(1, zones.get("B").ps, "B's temperature schedule");
		// Only B has a temperature schedule, so the PRJ holds a single week schedule.
		assertEquals(1, prj.weekScheduleList.size());
	}
}
