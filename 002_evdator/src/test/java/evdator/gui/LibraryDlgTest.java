/*
 * Exercises the object library dialog opened from the flow element manager's "Add From
 * Library...". It covers saving a library of flow elements and offering a saved .vlib placed in
 * the install directory's lib/flowelement folder as a predefined library. It also covers copying
 * objects back and opening a model file read only. inLibrary chains dialog answers: the manager's
 * handler opens the library and presses OK, and a latch releases the test once that handler has
 * returned. In the library dialog, list 0 is the model's list and list 1 the library's.
 */
package evdator.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import melvotra.gui.guiComboBox;

import evdator.EditJobs;
import evdator.EvdatorApp;
import evdator.IoJobs;
import evdator.MerlinPrefs;
import evdator.TestApp;
import evdator.actions.Undo;
import evdator.data.Composite;
import evdator.data.EvdatorData;
import evdator.data.ICompElement;
import evdator.feature.flowpaths.EditFlowElementsMgrOp;
import evdator.feature.flowpaths.FlowElement;
import evdator.io.MerlinOOS;

/** Object libraries (.vlib) from the flow element manager's "Add From Library...": saved, predefined, read-only. */
class LibraryDlgTest
{
	/**
	 * Must match the library dialog's title exactly, since the answers are matched to the dialog
	 * by it.
	 */
	private static final String TITLE = "Flow ElementLibraries";

	/**
	 * JUnit gives each test its own empty directory here.
	 */
	@TempDir
	File d_dir;

	/** No library remembered from an earlier test: the dialog reopens the last one. */
	@BeforeEach
	void forgetTheLastLibrary() throws Exception
	{
		TestApp.get();
		// Clearing the preference stops the dialog from reopening a library that an earlier test
		// left behind.
		MerlinPrefs.set(MerlinPrefs.LIB_DLG_LAST_LIB, null);
	}

	/** Opens the library dialog from Model>Edit Flow Elements... and runs the steps in it; waits for both to close. */
	private static void inLibrary(Consumer<JDialog> steps) throws Exception
	{
		// Counted down only after the manager's handler has pressed both buttons, so the await
		// below covers the whole exchange.
		CountDownLatch closed = new CountDownLatch(1);
		EditJobs.answer("Edit Flow Elements", null, mgr -> {
			EditJobs.press(mgr, "Add From Library...");
			EditJobs.press(mgr, "OK");
			closed.countDown();
		});
		// the steps start once the dialog has opened its library (after it shows)
		EditJobs.answer(TITLE, null, lib -> EditJobs.answer(TITLE, null, steps));
		// showDlg runs on the EDT; the test thread goes on to wait on the latch.
		EditJobs.onEdt(() -> EditFlowElementsMgrOp.showDlg(EvdatorApp.getApp(), EvdatorApp.getApp().getData()));
		// Fails the test if the dialogs have not closed within 60 seconds.
		assertTrue(closed.await(60, TimeUnit.SECONDS));
	}

	/** The model's list (0) or the library's (1), as names. */
	private static List<String> names(JDialog lib, int list)
	{
		List<String> names = new ArrayList<>();
		// Each element of the list's model is cast to ICompElement to read its name.
		JList<?> l = IoJobs.all(lib, JList.class).get(list);
		for (int m = 0; m < l.getModel().getSize(); m++)
			names.add(((ICompElement)l.getModel().getElementAt(m)).getName());
		return names;
	}

	private static List<String> flowElements(EvdatorData md)
	{
		// Reads the flow elements kept under "flowelements.data" and lists their names in flatten
		// order.
		return ((Composite<?>)md.getComponentData("flowelements.data")).flatten(FlowElement.class).stream().map(FlowElement::getName)
			.toList();
	}

	@Test
	void savedLibraryIsOfferedAsPredefinedAndItsObjectsComeBackAsCopies() throws Exception
	{
		EvdatorData md = EditJobs.newModel();
		// The new model's first flow element is the one moved into the library below.
		String chosen = flowElements(md).get(0);
		File vlib = new File(d_dir, "mine.vlib");
		// The file choice is queued before the library's save asks for it.
		IoJobs.choose("Save", vlib);
		List<String> saved = new ArrayList<>();
		inLibrary(lib -> {
			IoJobs.all(lib, JList.class).get(0).setSelectedIndex(0);
			// "-->" copies the selected model element into the library list.
			EditJobs.press(lib, "-->");
			saved.addAll(names(lib, 1));
			EditJobs.press(lib, "Save Current Library...");
			EditJobs.press(lib, "Close");
		});
		assertEquals(List.of(chosen), saved);

		File predefined = new File(EvdatorApp.getApp().getInstallDir(), "lib/flowelement/jobtest.vlib");
		// Files.copy with no options fails if the target exists, so the finally block deletes the
		// copy for the next run.
		Files.copy(vlib.toPath(), predefined.toPath());
		try
		{
			List<String> offered = new ArrayList<>(), reopened = new ArrayList<>();
			inLibrary(lib -> {
				reopened.addAll(names(lib, 1));
				@SuppressWarnings("unchecked")
				guiComboBox<Object> libs = EditJobs.find(lib, guiComboBox.class);
				for (int m = 0; m < libs.getItemCount(); m++)
					offered.add(String.valueOf(libs.getItemAt(m)));
				// Picking the item makes the dialog load that library, and the nested answer below
				// waits for the reload.
				libs.setSelectedItem("jobtest.vlib");
				// the library loads after the pick
				EditJobs.answer(TITLE, null, loaded -> {
					saved.addAll(names(loaded, 1));
					IoJobs.all(loaded, JList.class).get(1).setSelectedIndex(0);
					// "<--" copies the selected library entry back into the model.
					EditJobs.press(loaded, "<--");
					EditJobs.press(loaded, "Close");
				});
			});
			// The predefined file is offered first, then "Custom".
			assertEquals(List.of("jobtest.vlib", "Custom"), offered);
			// the library saved last is open again
			assertEquals(List.of(chosen), reopened);
		}
		finally
		{
			predefined.delete();
		}
		// Both the saved library and the predefined copy of it held only the chosen element.
		assertEquals(List.of(chosen, chosen), saved);
		// The copy brought back gets " (1)" because the model already has an element with that
		// name; it is added at the end of the list.
		assertEquals(chosen + " (1)", flowElements(md).get(flowElements(md).size() - 1));

		EditJobs.run(Undo.UI_HOOK_UNDO);
		// One undo removes the copied element again.
		assertFalse(flowElements(md).contains(chosen + " (1)"));
	}

	@Test
	void modelFileOpensAsAReadOnlyLibrary() throws Exception
	{
		EvdatorData md = EditJobs.newModel();
		File vnts = new File(d_dir, "other.vnts");
		// The model is written straight to a .vnts file so that it can be opened as a library.
		try (MerlinOOS out = new MerlinOOS(new FileOutputStream(vnts)))
		{
			out.writeModel(md);
		}
		IoJobs.choose("Open", vnts);
		// Queued before loading; the notice's text lines are collected into this list.
		List<String> notice = EditJobs.answer("Read-only Access", "OK", null);
		List<String> library = new ArrayList<>();
		// An array lets the lambda record the result for the assertions after the dialog has
		// closed.
		boolean[] canAdd = {true};
		inLibrary(lib -> {
			EditJobs.press(lib, "Load Library...");
			library.addAll(names(lib, 1));
			IoJobs.all(lib, JList.class).get(0).setSelectedIndex(0);
			// "-->" stays disabled even with a model element selected, since the library is open
			// for reading only.
			canAdd[0] = IoJobs.all(lib, JButton.class).stream().anyMatch(b -> b.getText().equals("-->") && b.isEnabled());
			EditJobs.press(lib, "Close");
		});
		assertEquals(flowElements(md), library);
		assertEquals(List.of("Library other.vnts is open for reading only."), notice);
		assertFalse(canAdd[0]);
	}
}
