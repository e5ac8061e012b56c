/*
 * Covers source/sink elements and placed sources/sinks through the UI helpers and the PRJ text.
 * Elements made in the manager dialog, or added directly, are checked as the PRJ's source/sink
 * element lines, including a volume rate turned into a mass rate. A source/sink placed by the tool
 * is tied to its zone and the default element. The ribbon's combo changes the element, undo
 * reverts it, and a multiplier schedule appears as a day-schedule.
 */
package evdator.feature.sourcesink;

import static evdator.feature.GJobs.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;
import org.junit.jupiter.api.Test;

import melvotra.gui.ValueField;
import melvotra.units.UnitDouble;

import evdator.EvdatorApp;
import evdator.actions.Undo;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.data.value.Schedule;
import evdator.feature.comps.ISelectionRibbon;
import evdator.feature.species.Species;
import evdator.feature.species.SpeciesData;
import evdator.feature.species.SpeciesRoot;
import evdator.gui.MerlinComboBox;

/** Source/sink elements (Edit Source/Sink Element..., ccf rates in the PRJ); sources/sinks placed in zones by the tool, the ribbon. */
class SourceSinkJobTest
{
	private static Species co2(EvdatorData md) throws Exception
	{
		Species co2 = new Species("CO2");
		// The 44 g/mol molar mass is what the volume-rate conversion uses.
		co2.set(Species.MOLAR_MASS, new UnitDouble(44, SI.GRAM.divide(SI.MOLE)));
		edt(() -> ((SpeciesRoot)md.getComponentData(SpeciesData.GUID)).add(co2));
		return co2;
	}

	private static SourceSinkElement element(EvdatorData md, String name, Species species) throws Exception
	{
		SourceSinkElement e = new SourceSinkElement(name, species);
		edt(() -> elements(md).add(e));
		return e;
	}

	private static SourceSinkElementRoot elements(EvdatorData md)
	{
		return (SourceSinkElementRoot)md.getComponentData(SourceSinkElementData.GUID);
	}

	@Test
	void editSourceSinkElementMakesACcfElementThePrjWrites() throws Exception
	{
		EvdatorData md = newModel();
		Species co2 = co2(md);
		menu("Edit Source/Sink Element...");
		SourceSinkElementMgrDlg dlg = waitFor(SourceSinkElementMgrDlg.class);
		newItem(dlg, "New Source/Sink Element", "Gen");
		// The newly created element becomes the root's default, which is how the test gets hold of
		// it.
		SourceSinkElement gen = edt(() -> elements(md).getDefault());
		assertEquals("Gen", gen.getName());
		assertSame(co2, gen.get(SourceSinkElement.SPECIES));

		type(edt(() -> all(dlg, ValueField.class).get(0)), "5"); // generation rate, kg/s
		close(dlg, "OK");
		assertEquals(5, gen.get(SourceSinkElement.GENERATION_RATE).get(SI.KILOGRAM.divide(SI.SECOND)), 1e-12);

		// The section is a count line, a line naming the species, type and element, and the rate
		// line with the 5 kg/s entered.
		assertEquals(List.of("1 ! source/sink elements:", "1 CO2 ccf Gen", "5 0 0 0"), section(prj(md), "! source/sink elements:"));
	}

	@Test
	void volumeRatesAreWrittenAsMassRatesAtStandardConditions() throws Exception
	{
		EvdatorData md = newModel();
		SourceSinkElement e = element(md, "Vol", co2(md));
		edt(() -> {
			e.set(SourceSinkElement.GEN_RATE_UNIT, SourceSinkElement.GenRateUnit.VOLUME_RATE);
			// 2.405e-3 m³/s ÷ 0.02405 m³/mol = 0.1 mol/s, and 0.1 mol/s × 0.044 kg/mol = 0.0044
			// kg/s, the value the PRJ line must show.
			e.set(SourceSinkElement.GENERATION_RATE, new UnitDouble(2.405e-3, SI.METER.pow(3).divide(SI.SECOND)));
		});
		// G = 2.405e-3 m³/s × 44 g/mol / 24.05 L/mol, in the PRJ's unit 8
		assertEquals("0.0044 0 8 8", section(prj(md), "! source/sink elements:").get(2));
	}

	@Test
	void addSourceSinkPlacesItInTheZoneAndTheRibbonChangesItsElement() throws Exception
	{
		EvdatorData md = newModel();
		SchematicRoom room = room(md, 0, 0, 4, 3);
		Species co2 = co2(md);
		SourceSinkElement a = element(md, "A", co2), b = element(md, "B", co2);
		SourceSinkBuilder tool = builder(NewSourceSinkTool.class, SourceSinkBuilder.class);
		edt(() -> {
			tool.setLocation(room, new Vector3d(0, 0, 1), new Point3d(1, 1, 0));
			// The tool assigns the first element, a, since no other element was picked.
			tool.create(null);
		});
		SourceSink ss = edt(() -> (SourceSink)((SourceSinkRoot)md.getComponentData(SourceSinkFeature.GUID)).getMembers().get(0));
		assertSame(room, ss.get(SourceSink.ROOM));
		assertSame(a, ss.get(SourceSink.ELEMENT));

		edt(() -> md.selection.set(List.of(ss)));
		// The ribbon is found among the registered selection ribbons as the SourceSinkRibbon, and
		// its first section's first MerlinComboBox is the element picker.
		MerlinComboBox<SourceSinkElement> element = edt(() -> all(EvdatorApp.getApp().getComponents(ISelectionRibbon.class).stream()
			.filter(r -> r instanceof SourceSinkRibbon).findFirst().get().getSections().iterator().next(), MerlinComboBox.class).get(0));
		edt(() -> {}); // the ribbon binds the selection later on the event thread
		choose(element, b);
		edt(() -> {}); // and sets the picked element later
		assertSame(b, ss.get(SourceSink.ELEMENT));
		// One undo reverts the element change back to a.
		edt(() -> Undo.UI_HOOK_UNDO.run(null));
		assertSame(a, ss.get(SourceSink.ELEMENT));

		// The multiplier is 0.5 until hour 8 and 2 after it.
		edt(() -> ss.set(SourceSink.MULTIPLIER, Schedule.newRectangular(new UnitDouble(0.5, Unit.ONE),
			new Schedule.Entry[] {new Schedule.Entry(new UnitDouble(8, NonSI.HOUR), new UnitDouble(2, Unit.ONE))})));
		String prj = prj(md);
		// The source/sink line starts with the zone's number, taken from the first field of the
		// zone's PRJ row.
		assertEquals("1 " + zone(prj, room.getName())[0] + " 1 1 0 1 0 0 0 0 0 0 0 -1 0 0 0",
			section(prj, "! source/sinks:").get(2));
		// The rectangular schedule becomes a three-point day-schedule: 0.5 at midnight, 2 from
		// 08:00, and 2 again at 24:00.
		assertEquals(List.of("1 ! day-schedules:", "! # npts shap utyp ucnv name", "1 3 0 1 0 DaySchedule1", "00:00:00 0.5",
			"08:00:00 2", "24:00:00 2"), section(prj, "! day-schedules:"));
	}
}
