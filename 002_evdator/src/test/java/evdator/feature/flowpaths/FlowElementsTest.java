/*
 * Drives the Flow Elements manager dialog through GJobs on a fresh model and checks the element
 * data it changes, the rows the PRJ export writes for it, and what one undo step restores. Every
 * test starts from GJobs.newModel(), so it sees only the predefined elements, which number five in
 * a new model. The tests find elements by exact name through element(), which FlowPathsTest and
 * SelectConnectedTest reuse to pick "ORIFICE" and "AREA/Item".
 */
package evdator.feature.flowpaths;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JDialog;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;

import melvotra.gui.ValueField;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiTextField;

import evdator.EvdatorApp;
import evdator.TestTools;
import evdator.actions.Delete;
import evdator.actions.Undo;
import evdator.data.EvdatorData;
import evdator.feature.GJobs;
import evdator.feature.flowpaths.FlowElement.LeakageAreaType;
import evdator.feature.flowpaths.FlowElement.PowerlawModel;

/** Model>Edit Flow Elements...: the manager's New and editor (undone, a predefined element stays a default), what the PRJ gets, the last element kept. */
class FlowElementsTest
{
	static FlowElementRoot elements(EvdatorData md)
	{
		// The model's flow element tree, kept as component data under FlowElementData.GUID.
		return (FlowElementRoot) md.getComponentData(FlowElementData.GUID);
	}

	static FlowElement element(EvdatorData md, String name)
	{
		// Takes the first element, in flatten order, whose name matches exactly; a missing name
		// fails the test through orElseThrow with NoSuchElementException.
		return elements(md).flatten(FlowElement.class).stream().filter(e -> e.getName().equals(name)).findFirst().orElseThrow();
	}

	/** The editor's value fields the user sees (the shown model's card). */
	private static List<ValueField> shownFields(JDialog dlg) throws Exception
	{
		// Cards of models not on show are dropped by isShowing, so the tests can index the list by
		// position, in the order GJobs.all returns the fields.
		return GJobs.edt(() -> GJobs.all(dlg, ValueField.class).stream().filter(f -> f.isShowing() && f.isEditable()).toList());
	}

	@Test
	void newElementIsEditedInTheManagerAndExported() throws Exception
	{
		EvdatorData md = GJobs.newModel();
		GJobs.menu("Edit Flow Elements...");
		JDialog dlg = GJobs.dialog("Edit Flow Elements");
		GJobs.click(dlg, "New...");
		JDialog nd = GJobs.dialog("New Flow Element");
		GJobs.edt(() -> GJobs.all(nd, guiTextField.class).get(0).setText("Vent"));
		GJobs.choose(GJobs.edt(() -> GJobs.all(nd, guiComboBox.class).get(0)), PowerlawModel.SELF_REG_VENT);
		GJobs.close(nd, "OK");
		// Waits for the Swing work queued by closing the New dialog, so the editor shows the new
		// element's card before its fields are read.
		GJobs.edt(() -> {});
		List<ValueField> fields = shownFields(dlg);
		// For a self-regulating vent the first shown field is the maximum flow rate: the 0.05
		// typed here is read back below in m³/s.
		GJobs.type(fields.get(0), "0.05");
		GJobs.type(fields.get(1), "2");
		GJobs.close(dlg, "OK");

		FlowElement vent = element(md, "Vent");
		assertEquals(PowerlawModel.SELF_REG_VENT, vent.get(FlowElement.POWERLAW_MODEL));
		assertEquals(0.05, vent.get(FlowElement.MAX_FLOW_RATE).get(SI.METER.pow(3).divide(SI.SECOND)), 1e-12);
		List<String> rows = GJobs.section(GJobs.prj(md), "! flow elements:");
		// The element's header row is "6 0 srv_jwa Vent" and its values sit two rows below it,
		// starting with the typed 0.05 and 2.
		assertEquals("0.05 2 1E-4 0 0", rows.get(rows.indexOf("6 0 srv_jwa Vent") + 2));

		GJobs.edt(() -> Undo.UI_HOOK_UNDO.run(null));
		// One undo step brings the maximum flow rate back to 0.02 m³/s, and the vent object read
		// before still answers.
		assertEquals(0.02, vent.get(FlowElement.MAX_FLOW_RATE).get(SI.METER.pow(3).divide(SI.SECOND)), 1e-12);
	}

	@Test
	void leakageTypeChosenInTheEditorSetsTheAreaItStoresAndThePrjType() throws Exception
	{
		EvdatorData md = GJobs.newModel();
		FlowElement item = element(md, "AREA/Item");
		// Opens the manager straight on the predefined element, without going through the menu.
		GJobs.edt(() -> EditFlowElementsMgrOp.showDlg(EvdatorApp.getApp(), md, item));
		JDialog dlg = GJobs.dialog("Edit Flow Elements");
		GJobs.edt(() -> {});
		// The leakage type selector is found as the shown combo box whose current item is ITEM,
		// then switched to LENGTH.
		GJobs.choose(GJobs.edt(() -> GJobs.all(dlg, guiComboBox.class).stream().filter(c -> c.isShowing()
			&& c.getSelectedItem() == LeakageAreaType.ITEM).findFirst().orElseThrow()), LeakageAreaType.LENGTH);
		// With LENGTH chosen, the first shown field is the leakage area per length, 0.002 m below.
		GJobs.type(shownFields(dlg).get(0), "0.002");
		GJobs.close(dlg, "OK");

		assertEquals(LeakageAreaType.LENGTH, item.get(FlowElement.LEAKAGE_AREA_TYPE));
		assertEquals(0.002, item.get(FlowElement.LEAKAGE_AREA_PER_LENGTH).get(SI.METER), 1e-12);
		// Switching the type keeps the per-item area at its 1.0 m²; only the type and the
		// per-length value change.
		assertEquals(1.0, item.get(FlowElement.LEAKAGE_AREA_PER_ITEM).get(SI.METER.pow(2)), 1e-12);
		List<String> rows = GJobs.section(GJobs.prj(md), "! flow elements:");
		// The slash in "AREA/Item" is written as an underscore in the PRJ header row, and the
		// per-length 0.002 is the seventh value of the row two lines below it.
		assertEquals("1.705338E-7 0.001201 0.65 0.6 10 1 0.002 3.5E-4 0 0 0 0", rows.get(rows.indexOf("2 0 plr_leak2 AREA_Item") + 2));

		// undone, the predefined element is still one of the defaults
		GJobs.edt(() -> Undo.UI_HOOK_UNDO.run(null));
		assertEquals(LeakageAreaType.ITEM, item.get(FlowElement.LEAKAGE_AREA_TYPE));
		assertTrue(item.isDefault());
	}

	@Test
	void theLastFlowElementIsNotDeleted() throws Exception
	{
		EvdatorData md = GJobs.newModel();
		// Every element of the new model is deleted at once, so none would be left.
		Set<FlowElement> all = Set.copyOf(elements(md).flatten(FlowElement.class));
		// Set up before the delete, so the message it shows is caught and its text can be read
		// back through msg.
		AtomicReference<Object> msg = TestTools.closeNextMessage();
		assertEquals(Delete.DelStatus.DEL_FAILED, GJobs.edt(() -> Delete.uiDelete(EvdatorApp.getApp(), md, all, false)));
		assertEquals("You must have at least one flow element defined at all times.", TestTools.message(msg));
		// The refused delete removes nothing: all five elements are still there.
		assertEquals(5, elements(md).flatten(FlowElement.class).size());
	}
}
