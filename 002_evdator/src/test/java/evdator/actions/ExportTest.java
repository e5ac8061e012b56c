package evdator.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.NonSI;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import melvotra.geometry.AABox;
import melvotra.units.UnitDouble;

import evdator.EditJobs;
import evdator.IoJobs;
import evdator.data.EvdatorData;
import evdator.data.RestorableProperties;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.data.schematics.geom.RoomUtil;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.feature.flowpaths.FlowPathBuilder;
import evdator.feature.flowpaths.NewFlowPath2Pt;
import evdator.feature.weather.WeatherProps;

/** File>Export>CONTAM PRJ File: the model's levels, zones and flow paths written through every PRJ data writer. */
class ExportTest
{
	@TempDir
	File d_dir;

	/** A new model with two rooms side by side on its level and a flow path through the wall between them. */
	private static void twoRoomsAndAPath() throws Exception
	{
		EvdatorData md = EditJobs.newModel();
		// These are two 4 by 3 m rooms sharing the wall at x = 4.
		IoJobs.rect(0, 0, 4, 3);
		IoJobs.rect(4, 0, 8, 3);
		List<SchematicRoom> rooms = new ArrayList<>(md.floors.flatten(SchematicRoom.class));
		rooms.sort((a, b) -> a.getName().compareTo(b.getName()));
		FlowPathBuilder path = IoJobs.builder(NewFlowPath2Pt.Tool.class, FlowPathBuilder.class);
		// The point is on the shared wall, mid-length at y = 1.5 and 1 m above the level.
		Point3d at = new Point3d(4, 1.5, 1);
		EditJobs.onEdt(() -> {
			// The mode is set before the location.
			path.set(FlowPathBuilder.MODE, FlowPathBuilder.Mode.TWO_POINT);
			// Each normal points out of its room into the other: +x out of the first, -x out of
			// the second.
			path.setLocation(rooms.get(0), rooms.get(1), wall(rooms.get(0), at), wall(rooms.get(1), at),
				new Vector3d(1, 0, 0), new Vector3d(-1, 0, 0), at, at);
			path.create();
		});
	}

	private static ISchematicRoom.IWallComponent wall(SchematicRoom room, Point3d at)
	{
		List<ISchematicRoom.IWallComponent> walls = new ArrayList<>();
		// A 2 mm box is searched around the point, and the first wall found is taken. With none,
		// get(0) throws.
		room.getGeom().find(new AABox(at.x - 1e-3, at.y - 1e-3, at.z - 1e-3, at.x + 1e-3, at.y + 1e-3, at.z + 1e-3),
			(prim, ctm) -> RoomUtil.getWall(prim.elements).ifPresent(walls::add));
		return walls.get(0);
	}

	/** Runs the export into the file, answering the CONTAMW question; the file's lines. */
	private List<String> export(String contamW) throws Exception
	{
		File prj = new File(d_dir, "model.prj");
		// Both answers are registered before the export shows their dialogs.
		IoJobs.choose("Save", prj);
		EditJobs.answer("CONTAMW Compatibility", contamW, null);
		EditJobs.run(Export.UI_HOOK);
		return Files.readAllLines(prj.toPath(), StandardCharsets.UTF_8);
	}

	/** The rows of the section after the line ending with comment, up to the next "-999", comments left out. */
	private static List<String[]> rows(List<String> lines, String comment)
	{
		List<String[]> rows = new ArrayList<>();
		int m = 0;
		// The header is matched by its ending. A missing one runs off the end and throws.
		while (!lines.get(m).trim().endsWith(comment))
			m++;
		// A section ends at a line that is exactly "-999".
		for (m++; !lines.get(m).equals("-999"); m++)
			if (!lines.get(m).isBlank() && !lines.get(m).trim().startsWith("!"))
				rows.add(lines.get(m).trim().split("\\s+"));
		return rows;
	}

	@Test
	void levelRoomsAndPathAreWrittenInTheirSections() throws Exception
	{
		twoRoomsAndAPath();
		List<String> lines = export("No");

		List<String[]> levels = rows(lines, "! levels plus icon data:");
		assertEquals(1, levels.size());
		// level 1 at 0 m, 3 m high, no icons
		assertEquals(List.of("1", "0", "3", "0"), Arrays.asList(levels.get(0)).subList(0, 4));

		// the rooms among the zones (with those of the global air handling system): flags, ..., level, relHt, volume, T0, P0
		Map<String, String[]> zones = new HashMap<>();
		// The zones are keyed by their name, column 10.
		rows(lines, "! zones:").forEach(z -> zones.put(z[10], z));
		for (String room : List.of("Zone00", "Zone01"))
			assertEquals(List.of("3", "0", "0", "0", "1", "0", "36", "293.15", "0"), Arrays.asList(zones.get(room)).subList(1, 10));

		// the path (among those of the global air handling system): interior, from the first room's zone to the second's,
		// flow element 1, ..., level 1
		String[] p = rows(lines, "! flow paths:").stream().filter(r -> !r[30].startsWith("<global>")).findFirst().orElseThrow();
		assertEquals(List.of("0", zones.get("Zone00")[0], zones.get("Zone01")[0], "1"), Arrays.asList(p).subList(1, 5));
		assertEquals("1", p[10]);
		assertFalse(rows(lines, "! flow elements:").isEmpty());
	}

	@Test
	void onlyTheFirstScenarioIsExportedAndContamWLinesAreCut() throws Exception
	{
		EvdatorData md = EditJobs.newModel();
		RestorableProperties weather = (RestorableProperties)md.getComponentData("Weather.data");
		// Two wind directions make two scenarios.
		EditJobs.onEdt(() -> weather.set(WeatherProps.windDirection,
			List.of(new UnitDouble(90, NonSI.DEGREE_ANGLE), new UnitDouble(180, NonSI.DEGREE_ANGLE))));
		List<String> warning = EditJobs.answer("Multiple Scenarios", "OK", null);
		List<String> lines = export("Yes");

		assertEquals(List.of("Only one scenario will be exported."), warning);
		String steady = lines.stream().filter(l -> l.endsWith("! steady simulation")).findFirst().orElseThrow();
		// Only the first scenario's 90° is written, as the steady line's fourth field.
		assertEquals(90.0, Double.parseDouble(steady.trim().split("\\s+")[3]), 1e-9);
		List<String> lamTurb = lines.stream().filter(l -> l.matches("\\s+lam\\s+turb\\s+expt.*")).toList();
		assertFalse(lamTurb.isEmpty());
		// With CONTAMW compatibility on, lam/turb lines are at most 62 characters.
		lamTurb.forEach(l -> assertTrue(l.length() <= 62, l));
	}
}
