package evdator.feature.runsim;

import static evdator.feature.GJobs.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import evdator.data.EvdatorData;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.feature.sourcesink.SourceSink;
import evdator.feature.sourcesink.SourceSinkFeature;
import evdator.feature.sourcesink.SourceSinkRoot;
import evdator.gui.RunSimDlg;

/** Analysis>Run Simulation... up to the solver (absent here): save, .prj in the scenario folder, old output, errors, log. */
class RunSimulationJobTest
{
	@TempDir
	Path d_dir;

	/** Waits until the run's worker is done (it takes its log handler off the root logger then). */
	private static RunSimDlg runUntilSolverStart(int handlers) throws Exception
	{
		RunSimDlg dlg = waitFor(RunSimDlg.class);
		until(() -> Logger.getLogger("").getHandlers().length <= handlers);
		return dlg;
	}

	@Test
	void runSavesTheModelWritesThePrjItHandsTheMissingSolverAndSavesItsLog() throws Exception
	{
		EvdatorData md = newModel();
		SchematicRoom room = room(md, 0, 0, 4, 3);
		int handlers = Logger.getLogger("").getHandlers().length;
		menu("Run Simulation...");
		chooseFile(d_dir.resolve("house.vnts").toFile());
		RunSimDlg dlg = runUntilSolverStart(handlers);

		assertTrue(Files.exists(d_dir.resolve("house.vnts")));
		String prj = Files.readString(d_dir.resolve("house/house.prj"));
		assertEquals("36", zone(prj, room.getName())[7]); // its volume, 4 x 3 x 3 m
		assertFalse(Files.exists(d_dir.resolve("log.txt")));
		assertEquals("Cancel", edt(() -> dlg.getButton(1).getText()));

		click(dlg, "Save Log...");
		chooseFile(d_dir.resolve("run.txt").toFile());
		String log = until(() -> Files.exists(d_dir.resolve("run.txt")) ? Files.readString(d_dir.resolve("run.txt")) : null);
		assertTrue(log.contains("CMD: [") && log.contains("contamx3.exe, house.prj]") && !log.contains("EXIT CODE"), log);
		edt(dlg::dispose);
	}

	@Test
	void oldOutputIsDeletedOnlyWhenConfirmed() throws Exception
	{
		EvdatorData md = newModel();
		edt(() -> md.filename = d_dir.resolve("m.vnts").toString());
		Path old = d_dir.resolve("m/m.xlog");
		Files.createDirectories(old.getParent());
		Files.writeString(old, "old");

		menu("Run Simulation...");
		close(dialog("Delete Old Output Files"), "Cancel");
		Thread.sleep(500);
		assertTrue(Files.exists(old));
		assertFalse(Files.exists(d_dir.resolve("m/m.prj")));

		int handlers = Logger.getLogger("").getHandlers().length;
		menu("Run Simulation...");
		close(dialog("Delete Old Output Files"), "OK");
		RunSimDlg dlg = runUntilSolverStart(handlers);
		assertFalse(Files.exists(old));
		assertTrue(Files.exists(d_dir.resolve("m/m.prj")));
		edt(dlg::dispose);
	}

	/** A source/sink in no zone and without element is a critical model error. */
	@Test
	void runStopsWhenTheSaveIsCancelledOrTheModelHasErrors() throws Exception
	{
		EvdatorData md = newModel();
		menu("Run Simulation...");
		chooseFile(null);
		Thread.sleep(500);
		assertEquals(List.of(), List.of(d_dir.toFile().list()));

		edt(() -> {
			md.filename = d_dir.resolve("m.vnts").toString();
			((SourceSinkRoot)md.getComponentData(SourceSinkFeature.GUID)).add(new SourceSink("Lost"));
		});
		menu("Run Simulation...");
		close(dialog("Model Errors"), "OK");
		Thread.sleep(500);
		assertFalse(Files.exists(d_dir.resolve("m/m.prj")));
	}
}
