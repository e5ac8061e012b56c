/*
 * Runs the results menu actions and the tree's double-click through their UIHooks, on machines
 * without desktop support, and checks what they hand to the desktop. Show Summary File looks for
 * log.txt in the folder of the model file and shows a message when the model has no file or the
 * log is missing. Tables and text files are written to a new evdator*.html page in the temporary
 * folder, which page() finds by comparing the folder before and after the action.
 */
package evdator.feature.results;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Desktop;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import evdator.EditJobs;
import evdator.actions.UIHook;
import evdator.data.EvdatorData;

/**
 * Results>Show Summary File, and result tables and files shown as a page in the browser.
 * No test opens a real browser: they run where the desktop has no open handler and stop at the file handed to it.
 */
class ResultFilesTest
{
	@Test
	void showSummaryFileOpensTheRunLogBesideTheModel() throws Exception
	{
		EvdatorData md = EditJobs.newModel();
		UIHook show = ResultsJobs.menuHook("Show Summary File...");
		String noFile = "Unable to locate file. Have you run the simulation?";
		// Collects the texts of the Message dialogs the run shows, answered with OK.
		List<String> texts = EditJobs.answer("Message", "OK", null);
		EditJobs.run(show);
		assertTrue(texts.contains(noFile), texts::toString);

		File dir = Files.createTempDirectory("model").toFile();
		// The model now has a file name in a new folder, but no log.txt is there yet.
		md.filename = new File(dir, "m.vnts").getPath();
		texts = EditJobs.answer("Message", "OK", null);
		EditJobs.run(show);
		assertTrue(texts.contains(noFile), texts::toString);

		// With the log beside the model the hook goes on to the desktop open.
		Files.writeString(new File(dir, "log.txt").toPath(), "DONE!");
		assumeFalse(Desktop.isDesktopSupported());
		// EditJobs.run reports the hook's failure as an InvocationTargetException; its cause comes
		// from the desktop call.
		InvocationTargetException e = assertThrows(InvocationTargetException.class, () -> EditJobs.run(show));
		assertInstanceOf(UnsupportedOperationException.class, e.getCause());
	}

	@Test
	void tablesAndFilesAreWrittenIntoATemporaryPage() throws Throwable
	{
		assumeFalse(Desktop.isDesktopSupported());
		ResultsJobs r = new ResultsJobs();
		r.run(0, ResultsJobs.writeOutput("run", null));

		String page = page(() -> EditJobs.run(ResultsJobs.menuHook("Show Node-Zone Flows")));
		assertTrue(page.contains("<title>Node-Zone Data</title>"), page);
		// The Temperature header carries SI.CELSIUS as its unit.
		assertTrue(page.contains("\"Temperature (" + SI.CELSIUS + ")\""), page);
		// Values are quoted: run, zone A, time 0.0, and 293.15 K shown as 20 °C.
		assertTrue(page.contains("\"run\",\"A\",\"0.0\",\"20\""), page);

		page = page(() -> EditJobs.run(ResultsJobs.menuHook("Show Link-Path Flows")));
		// The dP and Flow0 headers gain their units, Pa and kg/s.
		assertTrue(page.contains("\"id\",\"PathName\",\"Time (s)\",\"dP (Pa)\",\"Flow0 (kg/s)\""), page);

		DataNode.SimulationRoot sim = r.results().flatten(DataNode.SimulationRoot.class).iterator().next();
		// Member 2 is the LFR text, written in a pre block with < and > escaped.
		page = page(() -> r.doubleClick(sim.getMembers().get(2)));
		assertTrue(page.contains("<title>Link Flows (LFR)</title>") && page.contains("<pre>run.lfr &lt;text&gt;\n</pre>"), page);
	}

	/** The text of the page the action writes to a new temporary evdator*.html file. */
	private static String page(Executable action) throws Throwable
	{
		File tmp = new File(System.getProperty("java.io.tmpdir"));
		// Pages that already exist are remembered, so only the one the action writes is read.
		Set<File> before = Set.of(pages(tmp));
		action.execute();
		List<File> written = List.of(pages(tmp)).stream().filter(f -> !before.contains(f)).collect(Collectors.toList());
		// Exactly one new page must appear; the message lists them otherwise.
		assertEquals(1, written.size(), written::toString);
		return Files.readString(written.get(0).toPath());
	}

	private static File[] pages(File dir)
	{
		// Matches the evdator*.html names of the written pages.
		return dir.listFiles((d, n) -> n.startsWith("evdator") && n.endsWith(".html"));
	}
}
