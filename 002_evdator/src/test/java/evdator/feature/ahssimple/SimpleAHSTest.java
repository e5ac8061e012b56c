/*
 * Drives Edit Air Handling Systems... as a user would. The dialog is opened through its UI hook, a
 * system is added and edited there, and the new system's PRJ zones and paths are checked. The
 * tests also undo an edit, and try to delete the only system.
 */
package evdator.feature.ahssimple;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;

import melvotra.gui.ValueField;

import evdator.EditJobs;
import evdator.EvdatorApp;
import evdator.TestTools;
import evdator.actions.Delete;
import evdator.actions.Undo;
import evdator.data.EvdatorData;
import evdator.feature.GJobs;
import evdator.feature.flowpaths.FJobs;

/** Edit Air Handling Systems...: a new system and its minimum outdoor air, its PRJ zones and paths; the default one still the default after an edit is undone; one always kept. */
class SimpleAHSTest
{
	/**
	 * Looks a system up by name and throws if none matches. A new model already holds one named
	 * "<global>".
	 */
	static SimpleAHS system(EvdatorData md, String name)
	{
		return ((SimpleAHSRoot) md.getComponentData(SimpleAHSFeature.GUID)).flatten(SimpleAHS.class).stream()
			.filter(s -> s.getName().equals(name)).findFirst().orElseThrow();
	}

	@Test
	void newSystemIsEditedInTheManagerAndExported() throws Exception
	{
		EvdatorData md = GJobs.newModel();
		EditJobs.select(md, system(md, "<global>"));
		assertTrue(EditSimpleAHSOp.UI_HOOK.isEnabled());
		// The hook is queued with invokeLater, so the test thread goes on to find and answer the
		// dialog instead of waiting for the hook to return.
		SwingUtilities.invokeLater(() -> EditSimpleAHSOp.UI_HOOK.run(EvdatorApp.getApp().getMainFrame()));
		JDialog dlg = GJobs.dialog("Edit Air Handling Systems");
		GJobs.newItem(dlg, "New Air Handling System", "North");
		// Lets the event thread finish laying out the new item before the value field is looked
		// up.
		GJobs.edt(() -> {});
		// The first value field is the minimum outdoor air flow, which is read back below as 0.5
		// kg/s.
		GJobs.type(GJobs.edt(() -> GJobs.all(dlg, ValueField.class).get(0)), "0.5");
		GJobs.close(dlg, "OK");

		SimpleAHS north = system(md, "North");
		assertEquals(0.5, north.get(SimpleAHS.MINIMUM_OA_FLOW).get(SI.KILOGRAM.divide(SI.SECOND)), 1e-12);
		String prj = GJobs.prj(md);
		// In the simple AHS row, columns 1 and 2 are the return and supply zone numbers, and
		// column 3 is the recirculation path's number.
		String[] ahs = GJobs.section(prj, "! simple AHS:").stream().filter(l -> l.endsWith(" North")).findFirst().orElseThrow().split(" ");
		assertEquals(List.of(GJobs.zone(prj, "North_Ret_")[0], GJobs.zone(prj, "North_Sup_")[0]), List.of(ahs[1], ahs[2]));
		// The recirculation path's full row is found under that path number and those zone
		// numbers, carrying the 0.5 flow.
		assertTrue(GJobs.section(prj, "! flow paths:").contains(ahs[3] + " 16 " + ahs[1] + " " + ahs[2] + " 0 0 0 0 0 0 1 0 0 0 1 0 0 -1 0.5 0 0 0 6 0 0 0 0 0 0 0 North_recirc"));
		assertEquals("16 North_Ret_ North_Sup_ 0 0 0 0 0 0 1 0 0 0 1 0 0 -1 0.5", FJobs.row(prj, "North_recirc"));
		// The outdoor path leads into the supply zone and the exhaust path out of the return zone.
		// Each has -1 on its other side.
		assertEquals("32 -1 North_Sup_ 0 0 0 0 0 0 1 0 0 0 1 0 0 -1 0", FJobs.row(prj, "North_outdoor"));
		assertEquals("64 North_Ret_ -1 0 0 0 0 0 0 1 0 0 0 1 0 0 -1 0", FJobs.row(prj, "North_exhaust"));

		// Undo resets the same system object's flow to 0; the system is not replaced.
		GJobs.edt(() -> Undo.UI_HOOK_UNDO.run(null));
		assertEquals(0.0, north.get(SimpleAHS.MINIMUM_OA_FLOW).get(SI.KILOGRAM.divide(SI.SECOND)), 1e-12);
	}

	@Test
	void defaultSystemEditedAndUndoneStaysTheDefault() throws Exception
	{
		EvdatorData md = GJobs.newModel();
		SimpleAHS global = system(md, "<global>");
		EditJobs.select(md, global);
		SwingUtilities.invokeLater(() -> EditSimpleAHSOp.UI_HOOK.run(EvdatorApp.getApp().getMainFrame()));
		JDialog dlg = GJobs.dialog("Edit Air Handling Systems");
		GJobs.type(GJobs.edt(() -> GJobs.all(dlg, ValueField.class).get(0)), "0.5");
		GJobs.close(dlg, "OK");
		assertEquals(0.5, global.get(SimpleAHS.MINIMUM_OA_FLOW).get(SI.KILOGRAM.divide(SI.SECOND)), 1e-12);

		GJobs.edt(() -> Undo.UI_HOOK_UNDO.run(null));
		assertEquals(0.0, global.get(SimpleAHS.MINIMUM_OA_FLOW).get(SI.KILOGRAM.divide(SI.SECOND)), 1e-12);
		// After the undo, the edited default system is still the default.
		assertTrue(global.isDefault());
	}

	@Test
	void theLastSystemIsNotDeleted() throws Exception
	{
		EvdatorData md = GJobs.newModel();
		// The next message dialog is captured and closed, so the failed delete does not leave a
		// window open.
		AtomicReference<Object> msg = TestTools.closeNextMessage();
		assertEquals(Delete.DelStatus.DEL_FAILED, GJobs.edt(() -> Delete.uiDelete(EvdatorApp.getApp(), md, Set.of(system(md, "<global>")), false)));
		assertEquals("You must have at least one Air Handling System defined at all times.", TestTools.message(msg));
	}
}
