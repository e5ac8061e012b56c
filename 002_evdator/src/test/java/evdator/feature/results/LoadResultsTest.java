/*
 * Posts the events of simulation runs through ResultsJobs and checks the Results tree they leave:
 * one SimulationRoot per run, its loaded files, the link and zone tables, and the vector leaves of
 * paths and zones. The second test covers a new batch clearing the old results, a missing text
 * file, a .sqlite3 that is no database, and a run that ends with a non-zero code. errors() reads
 * an object's data errors through its tree view entry point.
 */
package evdator.feature.results;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import javax.vecmath.Vector3d;

import org.junit.jupiter.api.Test;

import evdator.EditJobs;
import evdator.EntryPointFactory;
import evdator.data.ICompElement;
import evdator.data.schematics.SimError;

/** The results a finished run leaves, loaded on SimulationComplete into the Results tree. */
class LoadResultsTest
{
	private static List<String> names(DataNode node)
	{
		// The member names in tree order, with the node cast to a Composite.
		return ((evdator.data.Composite<?>)node).getMembers().stream().map(ICompElement::getName).toList();
	}

	@Test
	void completedRunLoadsFilesTablesAndVectors() throws Exception
	{
		ResultsJobs r = new ResultsJobs();
		// Exit code 0 and one complete set of output files from writeOutput.
		r.run(0, ResultsJobs.writeOutput("run", null));

		DataNode.ResultsRoot root = r.results();
		// The two shared table nodes come first, then one node per run, named after its PRJ file.
		assertEquals(List.of("Node-Zone Data", "Link-Path Flows", "run"), names(root));
		DataNode.SimulationRoot sim = root.flatten(DataNode.SimulationRoot.class).iterator().next();
		// Nine members in a fixed order; the steps below read the LFR text at index 2 and the
		// database dump at index 6.
		assertEquals(List.of("Input File (PRJ)", "Log File (XLOG)", "Link Flows (LFR)", "Node Flows (NFR)",
			"Node Concentrations (NCR)", "Cross Reference (XRF)", "Data Tables (SQLITE3)", "Path Data", "Zone Data"), names(sim));
		DataNode.TextData lfr = (DataNode.TextData)sim.getMembers().get(2);
		// A text file's content is loaded as written by writeOutput.
		assertEquals("run.lfr <text>\n", lfr.get(NodeProps.STR_CONTENT));
		String dump = (String)((DataNode.TextData)sim.getMembers().get(6)).get(NodeProps.STR_CONTENT);
		assertTrue(dump.contains("LINKPATHDATA") && dump.contains("NODEZONECCDATA") && dump.contains("3600.0"), dump);

		DataTable links = root.linkPathData.getData();
		assertArrayEquals(new String[] {"id", "PathName", "Time (s)", "dP", "Flow0", "Flow1"}, links.headers);
		// Row 1 is path P at 3600 s, with dP -4 and Flow0 1 as inserted.
		assertArrayEquals(new String[] {"run", "P", "3600.0", "-4.0", "1.0", "0.0"}, links.data[1]);
		DataTable zones = root.nodeZoneFlows.getData();
		// Column 6 is named after the species CO2 of the PRJ data.
		assertEquals("CO2 Concentration (kg/kg)", zones.headers[6]);
		// One row per zone per time step: A and B at 0 s, then A and B at 3600 s.
		assertEquals(List.of("A", "B", "A", "B"), List.of(zones.data[0][1], zones.data[1][1], zones.data[2][1], zones.data[3][1]));

		// vectors scaled by the largest |value| of all paths; the batch end shows the first run
		DataNode.VisLeaf leaf = root.getLeavesForFlowpath(r.path).iterator().next();
		assertArrayEquals(new double[] {2, -4}, leaf.getDifferentialPressures());
		assertEquals(0.25, ((Vector3d)leaf.getProperty(NodeProps.DP_DIR)).length(), 1e-9);
		assertTrue(leaf.isVisible());
		assertEquals(r.path, root.getFlowpathForVisleaf(leaf));
		DataNode.ZoneVisLeaf zoneB = root.getLeavesForZone(r.roomB).iterator().next();
		// Zone B's pressure is 2 Pa at both time steps, as inserted.
		assertArrayEquals(new double[] {2, 2}, zoneB.getPressures());
		assertArrayEquals(new double[] {0.002, 0.002}, zoneB.getConcentrations("CO2"));

		// a model edit marks the vectors out of date
		EditJobs.onEdt(() -> r.roomA.setName("A2"));
		assertTrue(leaf.isStale());
		// The stale leaf reports a MODERATE error.
		assertEquals(SimError.Level.MODERATE, errors(r, leaf).get(0).level);
	}

	@Test
	void failedRunKeepsInputAndLogAndBrokenOutputStopsLoading() throws Exception
	{
		ResultsJobs r = new ResultsJobs();
		File failed = ResultsJobs.writeOutput("failed", null);
		r.run(0, ResultsJobs.writeOutput("old", null));
		// The new batch has two runs: "partial" lacks its .nfr, and "nodb" has a .sqlite3 that is
		// not a database.
		r.run(0, ResultsJobs.writeOutput("partial", ".nfr"), ResultsJobs.writeOutput("nodb", ".sqlite3"));

		// a new batch clears the old results; a missing file stops loading; a broken database leaves no data
		DataNode.ResultsRoot root = r.results();
		// The "old" run is gone, as the new batch began by clearing the tree.
		assertEquals(List.of("Node-Zone Data", "Link-Path Flows", "partial", "nodb"), names(root));
		// Loading of "partial" stops at the missing NFR file, so only the three files before it
		// are kept.
		assertEquals(List.of("Input File (PRJ)", "Log File (XLOG)", "Link Flows (LFR)"), names((DataNode)root.getMembers().get(2)));
		DataNode.SimulationRoot nodb = (DataNode.SimulationRoot)root.getMembers().get(3);
		// The other files of "nodb" load, but its database node holds only an error text.
		assertEquals("Error loading SQLITE3 data.", ((DataNode.TextData)nodb.getMembers().get(6)).get(NodeProps.STR_CONTENT));
		// With no readable database in the batch, the link table has no rows and no vector leaves
		// exist.
		assertEquals(0, root.linkPathData.getData().data.length);
		assertTrue(root.flatten(DataNode.VisLeaf.class).isEmpty());

		// Exit code 1 for a run whose files were written before the other runs.
		r.run(1, failed);
		DataNode.SimulationRoot sim = root.flatten(DataNode.SimulationRoot.class).iterator().next();
		// A failed run keeps only its input and log files.
		assertEquals(List.of("Input File (PRJ)", "Log File (XLOG)"), names(sim));
		DataNode.XLogData log = (DataNode.XLogData)sim.getMembers().get(1);
		assertTrue(log.hasErrors());
		assertEquals(SimError.Level.CRITICAL, errors(r, log).get(0).level);
		// The CRITICAL error belongs to the log, not to the input file.
		assertFalse(errors(r, sim.getMembers().get(0)).stream().anyMatch(e -> e.level == SimError.Level.CRITICAL));
	}

	private static List<? extends SimError> errors(ResultsJobs r, ICompElement obj)
	{
		// The data errors of the object, copied into a list.
		return List.copyOf(EntryPointFactory.get(obj).tvEntryPoint.getErrors(r.md, obj));
	}
}
