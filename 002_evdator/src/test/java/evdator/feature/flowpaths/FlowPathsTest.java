/*
 * Builds rectangular rooms with EditJobs.room, clicks the one-point and two-point flow path tools
 * at model points through FJobs.click, and reads the paths back, in model order, through
 * FJobs.paths. Each test then checks the zones a path joins, its multiplier, its PRJ row through
 * FJobs.row, and the data or runtime errors reported for it. The ribbon test also edits a path
 * through the FlowPathRibbon sections, found by position, and undoes one step. Rooms are 3 m high,
 * as the multipliers show: a 3 m wall gives 9 m² and a 4 m wall gives 12 m².
 */
package evdator.feature.flowpaths;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;

import melvotra.gui.guiMultiStateCheckBox;

import evdator.EditJobs;
import evdator.EvdatorApp;
import evdator.TestTools;
import evdator.actions.Delete;
import evdator.actions.Undo;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.feature.GJobs;
import evdator.feature.comps.ISelectionRibbon;
import evdator.gui.MerlinComboBox;
import evdator.gui.MerlinUDF;
import evdator.mv.gui.SelectionEditorPanel.EditorPanel;

/** The flow path tools: one click on a face, a path between two walls; the errors of the paths made. */
class FlowPathsTest
{
	private static String zones(FlowPath fp)
	{
		// Gives the pair as "v1/v2", so a path to the outside reads like "A/AMBIENT".
		return fp.getZones().v1.getName() + "/" + fp.getZones().v2.getName();
	}

	@Test
	void oneClickOnAWallConnectsItsZones() throws Exception
	{
		EvdatorData md = GJobs.newModel();
		// Rooms A and B share the wall at x = 4, running from y 0 to 3.
		EditJobs.room(md, "A", 0, 0, 4, 3);
		EditJobs.room(md, "B", 4, 0, 8, 3);
		NewFlowPath1Pt.Tool tool = TestTools.useTool(NewFlowPath1Pt.Tool.class);
		// The first point is on the shared wall, giving A/B; the second is on A's outer wall at y
		// = 0, giving A/AMBIENT.
		FJobs.click(tool, md, new Point3d(4, 1.5, 1));
		FJobs.click(tool, md, new Point3d(2, 0, 1));

		List<FlowPath> paths = FJobs.paths(md);
		assertEquals(List.of("A/B", "A/AMBIENT"), paths.stream().map(FlowPathsTest::zones).toList());
		// the default element is a leakage area per wall area: the multiplier is the wall's area
		assertEquals(List.of(9.0, 12.0), paths.stream().map(fp -> fp.getMultiplier().get(SI.METER.pow(2))).toList());
		String prj = GJobs.prj(md);
		// In the PRJ row the zone numbers are mapped back to names, the multiplier 9 is the
		// fourteenth value, and the outside zone is written as -1 in the second row.
		assertEquals("0 A B 1 0 0 0 0 0 1 0 0 1 9 0 0 -1 0", FJobs.row(prj, paths.get(0).getName()));
		assertEquals("1 A -1 1 0 0 0 0 0 1 0 0 1 12 0 0 0 0", FJobs.row(prj, paths.get(1).getName()));
	}

	@Test
	void twoClicksJoinWallsOfTwoZones() throws Exception
	{
		EvdatorData md = GJobs.newModel();
		EditJobs.room(md, "A", 0, 0, 4, 3);
		// C starts at x = 5, leaving a 1 m gap to A, and E lies north of both, with its west wall
		// at x = 4.5.
		EditJobs.room(md, "C", 5, 0, 8, 3);
		EditJobs.room(md, "E", 4.5, 4, 8, 7);
		NewFlowPath2Pt.Tool tool = TestTools.useTool(NewFlowPath2Pt.Tool.class);
		// Each two clicks make one path: A's east wall at x = 4 and C's west wall at x = 5 face
		// each other, so A/C joins parallel walls.
		FJobs.click(tool, md, new Point3d(4, 1.5, 1));
		FJobs.click(tool, md, new Point3d(5, 1.5, 1));
		FJobs.click(tool, md, new Point3d(0, 1.5, 1)); // two walls of one room: no path
		FJobs.click(tool, md, new Point3d(4, 1, 1));
		// A's north wall at y = 3 and E's west wall at x = 4.5 face different ways, so the A/E
		// path joins non-parallel walls and gets the MODERATE error below.
		FJobs.click(tool, md, new Point3d(2, 3, 1));
		FJobs.click(tool, md, new Point3d(4.5, 5.5, 1));

		List<FlowPath> paths = FJobs.paths(md);
		assertEquals(List.of("A/C", "A/E"), paths.stream().map(FlowPathsTest::zones).toList());
		FlowPath ac = paths.get(0);
		// The ends keep the clicked x and y, but the tool stores z as 1.5 rather than the clicked
		// 1.
		assertEquals(List.of(new Point3d(4, 1.5, 1.5), new Point3d(5, 1.5, 1.5)), List.of(ac.get(FlowPath.START_LOCATION), ac.get(FlowPath.END_LOCATION)));
		// 9 m² is A's east wall, 3 m long and 3 m high.
		assertEquals(9.0, ac.getMultiplier().get(SI.METER.pow(2)), 1e-9);
		assertEquals(List.of(), FJobs.errors(md, ac, false));
		assertEquals(List.of("MODERATE <html>The flow path connects non-parallel walls. The calculated flow area might not match the desired value.<p>Manually enter the <b>Area</b> in the property panel."),
			FJobs.errors(md, paths.get(1), false));
	}

	@Test
	void pathsOnTheSameWallConflictAndPathsWithoutRoomsAreNotConnected() throws Exception
	{
		EvdatorData md = GJobs.newModel();
		SchematicRoom a = EditJobs.room(md, "A", 0, 0, 4, 3);
		SchematicRoom b = EditJobs.room(md, "B", 4, 0, 8, 3);
		NewFlowPath1Pt.Tool tool = TestTools.useTool(NewFlowPath1Pt.Tool.class);
		FJobs.click(tool, md, new Point3d(4, 1.5, 1));
		// A second click on the same shared wall makes a second path of the same element there.
		FJobs.click(tool, md, new Point3d(4, 2, 2));
		FlowPath fp = FJobs.paths(md).get(0);
		// runtime is true: the conflict shows only among the errors found when a simulation
		// starts.
		assertEquals(List.of("MODERATE " + fp.getName() + " has possible conflicts with Flow Paths of the same type."), FJobs.errors(md, fp, true));

		// Deleting both rooms leaves the path in the model, now joined to no zone, which is a
		// CRITICAL data error.
		GJobs.edt(() -> Delete.uiDelete(EvdatorApp.getApp(), md, Set.of(a, b), false));
		assertEquals(List.of("CRITICAL " + fp.getName() + " is not connected to any zones."), FJobs.errors(md, fp, false));
	}

	@Test
	void ribbonEditsThePathsElementMultiplierDirectionAndHeight() throws Exception
	{
		EvdatorData md = GJobs.newModel();
		EditJobs.room(md, "A", 0, 0, 4, 3);
		EditJobs.room(md, "B", 4, 0, 8, 3);
		FJobs.click(TestTools.useTool(NewFlowPath1Pt.Tool.class), md, new Point3d(4, 1.5, 1));
		FlowPath fp = FJobs.paths(md).get(0);
		EditJobs.select(md, fp);
		// The ribbon's sections are copied on the EDT; the steps below index them, and the fields
		// inside them, by position.
		List<EditorPanel> sections = GJobs.edt(() -> List.copyOf(EvdatorApp.getApp().getComponents(ISelectionRibbon.class).stream()
			.filter(r -> r instanceof FlowPathRibbon).findFirst().orElseThrow().getSections()));
		GJobs.edt(() -> {});
		GJobs.choose(GJobs.all(sections.get(0), MerlinComboBox.class).get(0), FlowElementsTest.element(md, "ORIFICE"));
		GJobs.edt(() -> GJobs.all(sections.get(1), guiMultiStateCheckBox.class).get(0).doClick());
		// The typed 3 replaces the multiplier 9 in the PRJ row below.
		FJobs.enter(GJobs.all(sections.get(1), MerlinUDF.class).get(1), "3");
		FJobs.enter(GJobs.all(sections.get(3), MerlinUDF.class).get(0), "2");
		// After the checkbox click and the arrow button, DIRECTION ends false and the PRJ row
		// lists the zones as B A, with ORIFICE giving element 5 and the typed 2 just before the
		// multiplier 3.
		GJobs.click(sections.get(3), "<html>&rarr;</html>");
		GJobs.edt(() -> {});

		assertFalse(fp.get(FlowPath.DIRECTION));
		assertEquals("0 B A 5 0 0 0 0 0 1 0 0 2 3 0 0 -1 0", FJobs.row(GJobs.prj(md), fp.getName()));
		// One undo step sets DIRECTION back to true.
		GJobs.edt(() -> Undo.UI_HOOK_UNDO.run(null));
		assertTrue(fp.get(FlowPath.DIRECTION));
	}
}
