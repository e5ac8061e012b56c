/*
 * Exercises an AHS point from the tool to the PRJ. It draws a room, clicks the point tool inside
 * it and reads the point's PRJ row. It then edits the point through its selection ribbon and
 * rereads the row, and finally deletes the room to raise the point's error.
 */
package evdator.feature.ahs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;
import java.util.Set;

import javax.vecmath.Point3d;

import org.junit.jupiter.api.Test;

import evdator.EditJobs;
import evdator.EvdatorApp;
import evdator.TestTools;
import evdator.actions.Delete;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.feature.GJobs;
import evdator.feature.comps.ISelectionRibbon;
import evdator.feature.flowpaths.FJobs;
import evdator.gui.MerlinUDF;
import evdator.mv.gui.SelectionEditorPanel.EditorPanel;

import melvotra.gui.guiComboBox;

/** The AHS zone point tool, its ribbon, what the PRJ gets and the error of a point without a zone. */
class AHSPointTest
{
	private static List<AHSPoint> points(EvdatorData md) throws Exception
	{
		// The feature's data root is fetched by its GUID and flattened on the event thread.
		return GJobs.edt(() -> ((AHSRoot) md.getComponentData(AHSFeature.GUID)).flatten(AHSPoint.class).stream().toList());
	}

	@Test
	void aClickOnAFloorAddsAPointTheRibbonMakesItAReturn() throws Exception
	{
		EvdatorData md = GJobs.newModel();
		SchematicRoom a = EditJobs.room(md, "A", 0, 0, 4, 3);
		// A click at (1,1) lies inside room A, so the new point is bound to A.
		FJobs.click(TestTools.useTool(NewAHSPointTool.class), md, new Point3d(1, 1, 0));
		AHSPoint p = points(md).get(0);
		assertSame(a, p.get(AHSPoint.ROOM));
		// supply: from the system's supply zone into the room, system 1
		assertEquals("8 _global__Sup_ A 0 0 0 1 0 0 1 0 0 0 1 0 0 0 0", FJobs.row(GJobs.prj(md), p.getName()));

		EditJobs.select(md, p);
		// The ribbon sections are copied on the event thread after the selection change.
		List<EditorPanel> sections = GJobs.edt(() -> List.copyOf(EvdatorApp.getApp().getComponents(ISelectionRibbon.class).stream()
			.filter(r -> r instanceof AHSPointRibbon).findFirst().orElseThrow().getSections()));
		// Running an empty task waits until work queued earlier on the event thread is done,
		// before the ribbon's fields are touched.
		GJobs.edt(() -> {});
		GJobs.choose(GJobs.all(sections.get(0), guiComboBox.class).get(0), AHSPoint.Types.RETURN);
		FJobs.enter(GJobs.all(sections.get(0), MerlinUDF.class).get(0), "0.1");
		GJobs.edt(() -> {});
		// As a return, the row now runs from A into the return zone, and the last column carries
		// the 0.1 that was entered.
		assertEquals("8 A _global__Ret_ 0 0 0 1 0 0 1 0 0 0 1 0 0 0 0.1", FJobs.row(GJobs.prj(md), p.getName()));
	}

	@Test
	void aPointWithoutItsZoneIsAnError() throws Exception
	{
		EvdatorData md = GJobs.newModel();
		SchematicRoom a = EditJobs.room(md, "A", 0, 0, 4, 3);
		FJobs.click(TestTools.useTool(NewAHSPointTool.class), md, new Point3d(1, 1, 0));
		AHSPoint p = points(md).get(0);
		// With its room present, the point has no errors.
		assertEquals(List.of(), FJobs.errors(md, p, false));
		GJobs.edt(() -> Delete.uiDelete(EvdatorApp.getApp(), md, Set.of(a), false));
		assertEquals(List.of("CRITICAL " + p.getName() + " is not connected to any zones."), FJobs.errors(md, p, false));
	}
}
