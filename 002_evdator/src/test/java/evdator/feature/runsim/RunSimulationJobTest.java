/*
 * Runs Analysis>Run Simulation end to end through the GJobs UI helpers. Each test builds a small
 * model, saves it into a JUnit temporary folder, waits for the run worker to finish, then checks
 * the log, the PRJ and the results loaded back into the model. run() is the shared path: menu,
 * save chooser, RunSimDlg, waiting until the root logger's handler count drops back, then flushing
 * the event queue. It returns the log file. Other tests cover a model the solver refuses, the
 * prompt about old output, a cancelled save and a model with critical errors, each asserting which
 * files do or do not appear.
 */
package evdator.feature.runsim;

import static evdator.feature.GJobs.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import melvotra.units.UnitDouble;

import evdator.EditJobs;
import evdator.TestTools;
import evdator.data.Composite;
import evdator.data.EvdatorData;
import evdator.data.ICompElement;
import evdator.data.RestorableProperties;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.feature.flowpaths.FJobs;
import evdator.feature.flowpaths.FlowPath;
import evdator.feature.flowpaths.NewFlowPath1Pt;
import evdator.feature.results.DataNode;
import evdator.feature.results.NodeProps;
import evdator.feature.simparams.SimParamsFeature;
import evdator.feature.simparams.SimParamsProps;
import evdator.feature.sourcesink.NewSourceSinkTool;
import evdator.feature.sourcesink.SourceSink;
import evdator.feature.sourcesink.SourceSinkBuilder;
import evdator.feature.sourcesink.SourceSinkElement;
import evdator.feature.sourcesink.SourceSinkElementData;
import evdator.feature.sourcesink.SourceSinkElementRoot;
import evdator.feature.sourcesink.SourceSinkFeature;
import evdator.feature.sourcesink.SourceSinkRoot;
import evdator.feature.species.Species;
import evdator.feature.species.SpeciesData;
import evdator.feature.species.SpeciesRoot;
import evdator.gui.RunSimDlg;

/** Analysis>Run Simulation...: save, .prj in the scenario folder, the solver (the stand-in in the install folder), old output, errors, log; the results loaded from what it wrote. */
class RunSimulationJobTest
{
	/**
	 * JUnit gives each test a fresh, empty directory; the cancelled-save test relies on that when
	 * it asserts the folder holds nothing.
	 */
	@TempDir
	Path d_dir;

	/** Room A and a room B beside it, joined by a flow path, each with a path outdoors, 5 Pa of wind on A's; CO2 made in A; a transient run of 10 min in steps of 1 min. */
	private static FlowPath house(EvdatorData md, SchematicRoom a) throws Exception
	{
		// Room B spans x 4 to 8, beside room A at x 0 to 4, so x = 4 lies on their shared wall.
		EditJobs.room(md, "B", 4, 0, 8, 3);
		NewFlowPath1Pt.Tool paths = TestTools.useTool(NewFlowPath1Pt.Tool.class);
		// The clicks fall on the shared wall, A's outer wall at x = 0 and B's outer wall at x = 8.
		// The list is then used in that order: index 0 is the A–B path and index 1 is A's path
		// outdoors.
		for(double x : new double[] {4, 0, 8})
			FJobs.click(paths, md, new Point3d(x, 1.5, 1));
		List<FlowPath> made = FJobs.paths(md);
		Species co2 = new Species("CO2");
		SourceSinkElement gen = new SourceSinkElement("Gen", co2);
		gen.set(SourceSinkElement.GENERATION_RATE, new UnitDouble(1e-5, SI.KILOGRAM.divide(SI.SECOND)));
		SourceSinkBuilder source = builder(NewSourceSinkTool.class, SourceSinkBuilder.class);
		// All model edits run on the event thread in one task.
		edt(() -> {
			made.get(1).set(FlowPath.WIND_PRESSURE, new UnitDouble(5, SI.PASCAL));
			((SpeciesRoot)md.getComponentData(SpeciesData.GUID)).add(co2);
			((SourceSinkElementRoot)md.getComponentData(SourceSinkElementData.GUID)).add(gen);
			RestorableProperties sim = (RestorableProperties)md.getComponentData(SimParamsFeature.GUID);
			sim.set(SimParamsProps.contaminantSimMethod, SimParamsProps.ContaminantSimMethod.TRANSIENT);
			// 10 minutes in 60 s steps gives 11 time points, 0 through 10, which is why later
			// checks count 11 values or rows.
			sim.set(SimParamsProps.simulationTime, new UnitDouble(10, NonSI.MINUTE));
			sim.set(SimParamsProps.simulationTimestep, new UnitDouble(60, SI.SECOND));
			source.setLocation(a, new Vector3d(0, 0, 1), new Point3d(1, 1, 0));
			source.create(null);
		});
		return made.get(0);
	}

	/** Runs the new model as the user does, saving it as house.vnts; waits for the run's end and its results. Gives the run's summary file. */
	private String run() throws Exception
	{
		// The count is taken before the menu opens, so the wait below compares against the number
		// from before the run.
		int handlers = Logger.getLogger("").getHandlers().length;
		menu("Run Simulation...");
		chooseFile("Save", d_dir.resolve("house.vnts").toFile());
		RunSimDlg dlg = waitFor(RunSimDlg.class);
		until(() -> Logger.getLogger("").getHandlers().length <= handlers); // the worker takes its log handler off at its end
		for(int i = 0; i < 3; i++)
			edt(() -> {}); // the results of the run's events
		// Button 1 reads "OK" only once the run is over.
		assertEquals("OK", edt(() -> dlg.getButton(1).getText()));
		edt(dlg::dispose);
		// The returned text is log.txt from the temporary folder, next to house.vnts.
		return Files.readString(d_dir.resolve("log.txt"));
	}

	private static DataNode.ResultsRoot results(EvdatorData md)
	{
		return (DataNode.ResultsRoot)md.getComponentData("results.data");
	}

	private static List<String> names(Composite<?> node)
	{
		return node.getMembers().stream().map(ICompElement::getName).toList();
	}

	@Test
	void runSolvesTheFlowsAndConcentrationsTheResultsShow() throws Exception
	{
		EvdatorData md = newModel();
		SchematicRoom a = EditJobs.room(md, "A", 0, 0, 4, 3);
		FlowPath ab = house(md, a);
		String log = run();
		// Both programs must have been started on house.prj.
		assertTrue(log.contains("contamx3.exe, house.prj]") && log.contains("simread.exe, house.prj]"), log);
		// Splitting on the marker and subtracting one counts its occurrences, e.g. "a EXIT CODE: 0
		// b EXIT CODE: 0 c" gives 3 pieces, so 2. split drops trailing empty strings, so a log
		// that ends with the marker counts one fewer.
		assertEquals(2, log.split("EXIT CODE: 0").length - 1, log);

		DataNode.ResultsRoot root = results(md);
		double[] flows = root.getLeavesForFlowpath(ab).iterator().next().getPrimaryFlows();
		assertEquals(11, flows.length);
		// All 11 flows must equal the first and exceed 1e-3 in size: the wind is constant, so the
		// flow is the same at every step.
		assertTrue(Arrays.stream(flows).allMatch(f -> Math.abs(f) > 1e-3 && f == flows[0]), Arrays.toString(flows));
		double[] co2 = root.getLeavesForZone(a).iterator().next().getConcentrations("CO2");
		// CO2 is generated in A at a constant rate, so its concentration must rise strictly from
		// each step to the next.
		for(int i = 1; i < co2.length; i++)
			assertTrue(co2[i] > co2[i - 1], Arrays.toString(co2));
	}

	@Test
	void resultsOfTheRunLoadItsFilesAndTables() throws Exception
	{
		EvdatorData md = newModel();
		FlowPath ab = house(md, EditJobs.room(md, "A", 0, 0, 4, 3));
		run();

		DataNode.SimulationRoot sim = results(md).flatten(DataNode.SimulationRoot.class).iterator().next();
		// These nine members, in this order, appear when both programs succeed.
		assertEquals(List.of("Input File (PRJ)", "Log File (XLOG)", "Link Flows (LFR)", "Node Flows (NFR)", "Node Concentrations (NCR)",
			"Cross Reference (XRF)", "Data Tables (SQLITE3)", "Path Data", "Zone Data"), names(sim));
		// Member 2 is the Link Flows text.
		String lfr = (String)((DataNode.TextData)sim.getMembers().get(2)).get(NodeProps.STR_CONTENT);
		// (?s) lets .* span line breaks. The pattern needs a tab-separated row at 00:10:00 with
		// the path's name, from A to B.
		assertTrue(lfr.matches("(?s).*Jan01\t00:10:00\t\\d+\t" + ab.getName() + "\tA\tB\t.*"), lfr);
		String ncr = (String)((DataNode.TextData)sim.getMembers().get(4)).get(NodeProps.STR_CONTENT);
		assertTrue(ncr.startsWith("Node concentrations, house.prj, kg/m3"), ncr); // simread's units as the run answers them

		DataNode.ResultsRoot root = results(md);
		// Rows are matched on the model name "house" in column 0 and the path's name in column 1,
		// one row per time point.
		assertEquals(11, Arrays.stream(root.linkPathData.getData().data).filter(r -> r[0].equals("house") && r[1].equals(ab.getName())).count());
		assertEquals("CO2 Concentration (kg/kg)", root.nodeZoneFlows.getData().headers[6]);
		assertEquals(11, Arrays.stream(root.nodeZoneFlows.getData().data).filter(r -> r[1].equals("A")).count());
	}

	@Test
	void aModelTheSolverRefusesShowsItsErrorAndNoResults() throws Exception
	{
		EvdatorData md = newModel();
		SchematicRoom room = room(md, 0, 0, 4, 3);
		String log = run();

		assertEquals("36", zone(Files.readString(d_dir.resolve("house/house.prj")), room.getName())[7]); // its volume, 4 x 3 x 3 m
		// The solver's error names the room, the exit code is 1, and simread is never started.
		assertTrue(log.contains("ERROR zone " + room.getName() + " is joined to the outdoors by no flow path") && log.contains("EXIT CODE: 1")
			&& !log.contains("simread"), log);
		DataNode.SimulationRoot sim = results(md).flatten(DataNode.SimulationRoot.class).iterator().next();
		// After a refused run only the PRJ and the log are loaded.
		assertEquals(List.of("Input File (PRJ)", "Log File (XLOG)"), names(sim));
		DataNode.XLogData xlog = (DataNode.XLogData)sim.getMembers().get(1);
		assertTrue(xlog.hasErrors() && ((String)xlog.get(NodeProps.STR_CONTENT)).contains("ERROR zone " + room.getName()));
	}

	@Test
	void oldOutputIsDeletedOnlyWhenConfirmed() throws Exception
	{
		EvdatorData md = newModel();
		room(md, 0, 0, 4, 3); // a run the solver refuses: it writes only its log
		// With a filename already set, the run goes straight to the old-output prompt, with no
		// save chooser.
		edt(() -> md.filename = d_dir.resolve("house.vnts").toString());
		// The old output sits in the scenario folder "house" next to house.vnts, where the run
		// writes.
		Path old = d_dir.resolve("house/house.lfr");
		Files.createDirectories(old.getParent());
		Files.writeString(old, "old");

		menu("Run Simulation...");
		close(dialog("Delete Old Output Files"), "Cancel");
		// The pause gives any run time to start before the test checks that nothing changed.
		Thread.sleep(500);
		assertTrue(Files.exists(old));
		assertFalse(Files.exists(d_dir.resolve("house/house.prj")));

		int handlers = Logger.getLogger("").getHandlers().length;
		menu("Run Simulation...");
		close(dialog("Delete Old Output Files"), "OK");
		RunSimDlg dlg = waitFor(RunSimDlg.class);
		until(() -> Logger.getLogger("").getHandlers().length <= handlers);
		// Confirming deletes the old file before the new PRJ is written.
		assertFalse(Files.exists(old));
		assertTrue(Files.exists(d_dir.resolve("house/house.prj")));

		click(dlg, "Save Log...");
		chooseFile("Save", d_dir.resolve("run.txt").toFile());
		// until keeps polling while the lambda returns null, and hands back the file's text once
		// it exists.
		String log = until(() -> Files.exists(d_dir.resolve("run.txt")) ? Files.readString(d_dir.resolve("run.txt")) : null);
		assertTrue(log.contains("EXIT CODE: 1"), log);
		edt(dlg::dispose);
	}

	/** A source/sink in no zone and without element is a critical model error. */
	@Test
	void runStopsWhenTheSaveIsCancelledOrTheModelHasErrors() throws Exception
	{
		EvdatorData md = newModel();
		menu("Run Simulation...");
		// A null file cancels the save chooser, so nothing may be written to the folder.
		chooseFile("Save", null);
		Thread.sleep(500);
		assertEquals(List.of(), List.of(d_dir.toFile().list()));

		edt(() -> {
			// The filename is set so the second attempt skips the save, and the lone source/sink
			// with neither zone nor element makes the model invalid.
			md.filename = d_dir.resolve("m.vnts").toString();
			((SourceSinkRoot)md.getComponentData(SourceSinkFeature.GUID)).add(new SourceSink("Lost"));
		});
		menu("Run Simulation...");
		close(dialog("Model Errors"), "OK");
		Thread.sleep(500);
		// Closing the error dialog must stop the run before any PRJ is written.
		assertFalse(Files.exists(d_dir.resolve("m/m.prj")));
	}
}
