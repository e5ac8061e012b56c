/*
 * Drives the model-check dialogs from the Analysis menu as a user would, using helpers that act on
 * Swing components on the event thread through onEdt and then read back the model's check manager,
 * selection or result table. Most tests end by undoing, which shows each change was recorded as an
 * undoable step. Each test gets a fresh temporary directory for input and saved files, and any
 * dialogs still open are closed after every test.
 */
package eltabex.gui.auditing;

import static eltabex.gui.DialogJobs.onEdt;
import static eltabex.gui.DialogJobs.open;
import static eltabex.gui.DialogJobs.press;
import static eltabex.gui.DialogJobs.type;
import static eltabex.gui.DialogJobs.undoOne;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eltabex.EltaBex;
import eltabex.PyroMod;
import eltabex.TestApp;
import eltabex.domain.auditing.FilterFactory;
import eltabex.domain.auditing.ModelCheck;
import eltabex.domain.auditing.ModelCheckFilter;
import eltabex.domain.auditing.RecordCheckDesc;
import eltabex.domain.auditing.ResultContainsCondition;
import eltabex.gui.DialogJobs;

import melvotra.gui.guiComboBox;

import evdator.EditJobs;
import evdator.IoJobs;

/** Analysis > Run Model Checks and Manage Model Checks: the results, new and edited rules, the .pslib library. */
class ModelCheckDlgsTest
{
	@TempDir
	File d_dir;

	@AfterEach
	void closeDialogs() throws Exception
	{
		// Runs after every test, pass or fail, so a dialog left open cannot be found by title in
		// the next test.
		DialogJobs.closeAll();
	}

	private static List<String> names(PyroMod md)
	{
		// Tests compare this result with ordered lists, so the order of flatten matters as well as
		// the names.
		return md.getModelCheckMgr().flatten().stream().map(ModelCheck::getName).toList();
	}

	@Test
	void runModelChecksShowsTheBurnersHrrAndSelectsItsSurface() throws Exception
	{
		// The one surface has HRRPUA 500 on a 0.6 by 0.6 vent, so 500 times 0.36 gives the 180 kW
		// the results table must show.
		File fds = new File(d_dir, "burner.fds");
		Files.writeString(fds.toPath(), """
				&HEAD CHID='burner' /
				&MESH IJK=10,10,10, XB=0,1,0,1,0,1 /
				&SURF ID='BURNER', HRRPUA=500 /
				&VENT XB=0.2,0.8,0.2,0.8,0,0, SURF_ID='BURNER' /
				&TAIL /
				""");
		TestApp.get();
		onEdt(() -> {
			EltaBex.getApp().open(fds);
			return null;
		});
		PyroMod md = EltaBex.getApp().getMediator();
		JDialog dlg = open("Model Check Results", "Analysis", "Run Model Checks...");
		JTable table = onEdt(() -> EditJobs.find(dlg, JTable.class));
		// The rows may arrive after the dialog opens, so this polls up to 100 times at 100 ms,
		// about ten seconds, before asserting the count.
		for (int m = 0; m < 100 && onEdt(table::getRowCount) == 0; m++)
		{
			Thread.sleep(100);
		}
		assertEquals(1, (int) onEdt(table::getRowCount));
		assertEquals("Check Max HRR", onEdt(() -> table.getValueAt(0, 0)));
		assertTrue(onEdt(() -> table.getValueAt(0, 1).toString()).startsWith("180.000"));
		onEdt(() -> {
			// A row must be selected first, or Show Selected Objects has no warning to map to
			// objects.
			table.setRowSelectionInterval(0, 0);
			return null;
		});
		press(dlg, "Show Selected Objects");
		DialogJobs.flush();
		assertEquals(List.of(md.getSurfaceMgr().get("BURNER")), onEdt(() -> List.copyOf(md.getSelectionModel().getSelection())));
		// The selection change is undoable, and undoing it leaves nothing selected.
		undoOne(md, "Select Warnings", null);
		assertTrue(md.getSelectionModel().getSelection().isEmpty());
	}

	@Test
	void manageChecksAddsARuleAndEditsIt() throws Exception
	{
		PyroMod md = TestApp.newModel();
		JDialog dlg = open("Edit Rules", "Analysis", "Manage Model Checks...");
		// The handler for the New Model Check dialog is registered before pressing New..., because
		// that dialog only appears as a result of the press.
		EditJobs.answer("New Model Check", "OK", d -> {
			EditJobs.find(d, JTextField.class).setText("Exits");
			EditJobs.find(d, guiComboBox.class).setSelectedItem(ModelCheckEditor.RECORD_CHECK);
		});
		press(dlg, "New...");
		DialogJobs.gone("New Model Check");
		ModelCheck check = md.getModelCheckMgr().get("Exits");
		assertTrue(check.getCheckDesc() instanceof RecordCheckDesc);
		type(DialogJobs.field(dlg, "Description:", JTextField.class), "doors wide enough");
		press(dlg, "OK");
		assertEquals("doors wide enough", check.getDescription());
		// Undoes in reverse order: first the description edit, then the creation, after which only
		// the three starting checks remain.
		undoOne(md, "Edit Check", "New Model Check");
		assertEquals("", check.getDescription());
		undoOne(md, "New Model Check", null);
		assertEquals(List.of("Check Max HRR", "Check Supply Airflow", "Check Exhaust Airflow"), names(md));
	}

	@Test
	void recordCheckChosenAfterASurfaceCheckShowsItsRows() throws Exception
	{
		PyroMod md = TestApp.newModel();
		ArrayList<ModelCheckFilter<?>> rows = new ArrayList<>(List.of(
				FilterFactory.create(ModelCheck.Op.AND, "DEVC", "ID", ModelCheck.Condition.EQ, "EXIT")));
		// Added after the three starting checks, so it sits at index 3 in the list.
		onEdt(() -> md.getModelCheckMgr().add(new ModelCheck("Exits", "", new ResultContainsCondition(), new RecordCheckDesc(rows))));
		JDialog dlg = open("Edit Rules", "Analysis", "Manage Model Checks...");
		JList<?> checks = onEdt(() -> EditJobs.find(dlg, JList.class));
		onEdt(() -> {
			// Index 0 is selected first so that index 3 is reached by switching from another
			// check; column 4 of the rows table then shows the filter's EXIT value.
			checks.setSelectedIndex(0);
			checks.setSelectedIndex(3);
			return null;
		});
		JTable table = onEdt(() -> EditJobs.find(dlg, JTable.class));
		assertEquals("EXIT", onEdt(() -> table.getValueAt(0, 4)));
	}

	@Test
	void checkLibrarySavedAsPslibGivesItsChecksToTheModel() throws Exception
	{
		PyroMod md = TestApp.newModel();
		JDialog mgr = open("Edit Rules", "Analysis", "Manage Model Checks...");
		press(mgr, "Library...");
		JDialog lib = DialogJobs.showing("Model Check Libraries");
		onEdt(() -> {
			// The first list is selected here, and >> moves its first check into the library.
			IoJobs.all(lib, JList.class).get(0).setSelectedIndex(0);
			return null;
		});
		press(lib, ">>");
		// The chooser answer runs on its own thread and is joined after the Save press, so the
		// file exists before the dialog is closed.
		Thread chooser = IoJobs.choose("Save", new File(d_dir, "checks.pslib"));
		press(lib, "Save...");
		chooser.join();
		press(lib, "Close");
		// opened again, the library is the file saved
		press(mgr, "Library...");
		JDialog again = DialogJobs.showing("Model Check Libraries");
		onEdt(() -> {
			// The second list holds the reopened library, which must contain the one saved check.
			JList<?> libList = IoJobs.all(again, JList.class).get(1);
			assertEquals(1, libList.getModel().getSize());
			libList.setSelectedIndex(0);
			return null;
		});
		press(again, "<<");
		press(again, "Close");
		press(mgr, "OK");
		// The copied check's name matches an existing one, so it comes back as Check Max HRR (1)
		// instead of replacing it.
		assertEquals(List.of("Check Max HRR", "Check Supply Airflow", "Check Exhaust Airflow", "Check Max HRR (1)"), names(md));
		// Adding the checks back is a single undo step, which returns the model to its three
		// checks.
		undoOne(md, "Add Checks", null);
		assertEquals(3, names(md).size());
	}
}
