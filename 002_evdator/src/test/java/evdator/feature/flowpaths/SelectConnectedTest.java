/*
 * Puts rooms A, B and C in a row and makes a one-point flow path on each wall at x = 4, 8 and 12,
 * choosing each path's element in the tool panel's combo box first. It then selects room A and
 * runs the "Select Connected..." context item, FindShaftOp, by filling the two combo boxes of its
 * dialog. The test checks the flow paths left selected: those of the zones reached from A through
 * paths of the chosen element, narrowed to one element when a filter is chosen.
 */
package evdator.feature.flowpaths;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;

import org.junit.jupiter.api.Test;

import evdator.EditJobs;
import evdator.EvdatorApp;
import evdator.TestTools;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.feature.GJobs;
import evdator.feature.comps.IContextMenuItem;
import evdator.feature.comps.ITool;
import evdator.gui.MerlinComboBox;

/** Context "Select Connected..." on a room: the zones reached through paths of one element, their paths. */
class SelectConnectedTest
{
	private static <T> T op(Class<T> type) throws Exception
	{
		// Takes the first registered context menu item of the class; a missing one fails the test
		// through orElseThrow.
		return GJobs.edt(() -> EvdatorApp.getApp().getComponents(IContextMenuItem.class).stream().filter(type::isInstance)
			.map(type::cast).findFirst().orElseThrow());
	}

	/** Runs Select Connected... with the two choices of its dialog (null: <None> / <Any>); the selection after. */
	private static Set<FlowPath> selectConnected(EvdatorData md, FlowElement connectedBy, FlowElement filterBy) throws Exception
	{
		FindShaftOp op = op(FindShaftOp.class);
		// Posted with invokeLater, not run and waited for, so the test thread stays free to find
		// and fill the dialog the hook opens.
		SwingUtilities.invokeLater(() -> op.uiHook.run(EvdatorApp.getApp().getMainFrame()));
		JDialog dlg = GJobs.dialog("Select Flowpaths");
		List<MerlinComboBox> boxes = GJobs.edt(() -> GJobs.all(dlg, MerlinComboBox.class));
		GJobs.choose(boxes.get(0), connectedBy);
		GJobs.choose(boxes.get(1), filterBy);
		GJobs.close(dlg, "OK");
		// The answer is the selection the OK leaves, read on the EDT.
		return GJobs.edt(() -> md.selection.getSelected(FlowPath.class));
	}

	@Test
	void pathsOfTheZonesConnectedByTheChosenElement() throws Exception
	{
		EvdatorData md = GJobs.newModel();
		SchematicRoom a = EditJobs.room(md, "A", 0, 0, 4, 3);
		EditJobs.room(md, "B", 4, 0, 8, 3);
		EditJobs.room(md, "C", 8, 0, 12, 3);
		FlowElement orifice = FlowElementsTest.element(md, "ORIFICE"), item = FlowElementsTest.element(md, "AREA/Item");
		NewFlowPath1Pt.Tool tool = TestTools.useTool(NewFlowPath1Pt.Tool.class);
		MerlinComboBox<FlowElement> element = GJobs.edt(() -> GJobs.all(EvdatorApp.getApp().getComponents(ITool.class).stream()
			.filter(t -> t instanceof NewFlowPath1Pt).findFirst().orElseThrow().getPanel(), MerlinComboBox.class).get(0));
		// Each pair is an element and the x of the wall clicked: A/B at 4 and C's outer wall at 12
		// use ORIFICE, B/C at 8 uses AREA/Item.
		for (Object[] p : new Object[][] {{orifice, 4}, {item, 8}, {orifice, 12}})
		{
			GJobs.choose(element, (FlowElement) p[0]); // the tool panel's element
			FJobs.click(tool, md, new Point3d((Integer) p[1], 1.5, 1));
		}
		List<FlowPath> paths = FJobs.paths(md); // A-B, B-C, C-ambient

		EditJobs.select(md, a);
		assertTrue(op(FindShaftOp.class).isEnabled());
		assertFalse(op(DebugOp.class).isEnabled()); // a debug build's item only
		// Through ORIFICE paths A reaches only B, so the result is all paths of A and B: A-B and
		// B-C, but not C's outer path.
		assertEquals(Set.of(paths.get(0), paths.get(1)), selectConnected(md, orifice, null));
		// Room A is selected again, as the run before left its paths selected.
		EditJobs.select(md, a);
		// Filtered to AREA/Item, only B-C is left among those paths.
		assertEquals(Set.of(paths.get(1)), selectConnected(md, orifice, item));
	}
}
