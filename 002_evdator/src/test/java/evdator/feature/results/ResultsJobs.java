package evdator.feature.results;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import evdator.EditJobs;
import evdator.EvdatorApp;
import evdator.actions.AddObject;
import evdator.actions.UIHook;
import evdator.actions.Undo;
import evdator.data.Composite;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.feature.EvdatorEvents;
import evdator.feature.flowpaths.FlowElement;
import evdator.feature.flowpaths.FlowPath;
import evdator.io.contamx.PrjData;
import evdator.treeview.Model;
import evdator.treeview.TreeView;

/**
 * What the results job tests share: a model with two rooms and a flow path, the input data a run hands
 * to CONTAM, the output files and .sqlite3 database CONTAM and simread write for it, and the events a run posts.
 */
final class ResultsJobs
{
	final EvdatorData md;
	final SchematicRoom roomA, roomB;
	final FlowPath path;
	final PrjData prj = new PrjData();

	/** A new model (File>New) with rooms A, B and flow path P from A to B, and its PRJ input data with species CO2. */
	ResultsJobs() throws Exception
	{
		md = EditJobs.newModel();
		roomA = EditJobs.room(md, "A", 0, 0, 4, 3);
		roomB = EditJobs.room(md, "B", 4, 0, 8, 3);
		// P uses the first element of the library.
		path = new FlowPath("P", ((Composite<?>)md.getComponentData("flowelements.data")).getDeepMembers(FlowElement.class).get(0));
		// Both ends lie on the shared wall x = 4. The normals point toward A (-x) and B (+x).
		path.set(FlowPath.START_LOCATION, new Point3d(4, 1, 1));
		path.set(FlowPath.END_LOCATION, new Point3d(4, 1, 1));
		path.set(FlowPath.START_NORMAL, new Vector3d(-1, 0, 0));
		path.set(FlowPath.END_NORMAL, new Vector3d(1, 0, 0));
		// Added on the EDT under the write lock and inside an undo step, as the tools do.
		EditJobs.onEdt(() -> {
			try(EvdatorData.WriteLock lock = md.lockWrite())
			{
				Undo.begin("Create Flow Path");
				@SuppressWarnings("unchecked")
				Composite<FlowPath> paths = (Composite<FlowPath>)md.getComponentData("flowpaths.data");
				AddObject.add(md, paths, 0, path);
				Undo.end(md);
			}
		});
		PrjData.AirFlowPath afp = new PrjData.AirFlowPath(path);
		// nr 1 matches PathNumber 1 in the database; "P" is the PathName the tables show.
		afp.nr = 1;
		afp.vntsDesc = "P";
		prj.airFlowPathList.add(afp);
		prj.npath = 1;
		for(SchematicRoom room : new SchematicRoom[] {roomA, roomB})
		{
			PrjData.Zone z = new PrjData.Zone(room);
			// Zones are numbered 1, 2 in the order A, B, matching ZoneNumber in the database.
			z.nr = prj.zoneList.size() + 1;
			z.name = room.getName();
			prj.zoneList.add(z);
		}
		prj.nzone = 2;
		PrjData.Species co2 = new PrjData.Species(null);
		co2.nr = 1;
		co2.name = "CO2";
		prj.speciesList.add(co2);
		prj.contaminantsList.add(1);
		prj.nctm = 1;
		// 2 zones × 1 contaminant = 2.
		prj.nn = prj.nzone * prj.nctm;
	}

	/**
	 * Writes the output of a run of name.prj in a new folder: the text files and the .sqlite3 database with
	 * times 0 and 3600 s (path P: dP 2 then -4 Pa, Flow0 0.5 then 1 kg/s; zones at 293.15 K, pressure 1 and 2 Pa,
	 * CO2 0.001 and 0.002 kg/kg), less the broken one: a text file left out, or a .sqlite3 that is no database.
	 * Returns the .prj file.
	 */
	static File writeOutput(String name, String broken) throws Exception
	{
		File dir = Files.createTempDirectory("results").toFile();
		// Each text file holds its own name, e.g. "run.lfr <text>\n", which the tests read back.
		for(String ext : new String[] {".prj", ".xlog", ".lfr", ".nfr", ".ncr", ".xrf"})
			if(!ext.equals(broken))
				Files.writeString(new File(dir, name + ext).toPath(), name + ext + " <text>\n");
		File db = new File(dir, name + ".sqlite3");
		// This file is not a database, so opening it fails. The text files are all present.
		if(".sqlite3".equals(broken))
		{
			Files.writeString(db.toPath(), "no database");
			return new File(dir, name + ".prj");
		}
		try(Connection c = DriverManager.getConnection("jdbc:sqlite:" + db.getPath());
			Statement st = c.createStatement())
		{
			// TimeID 1 is 0 s and TimeID 2 is 3600 s; rows of the other tables refer to these IDs.
			st.executeUpdate("CREATE TABLE TIME (TimeID INTEGER PRIMARY KEY, Time REAL)");
			st.executeUpdate("CREATE TABLE LINKPATHDATA (TimeID INTEGER, PathNumber INTEGER, dP REAL, Flow0 REAL, Flow1 REAL)");
			st.executeUpdate("CREATE TABLE NODEZONEFLOWDATA (TimeID INTEGER, ZoneNumber INTEGER, Temperature REAL, Pressure REAL, Density REAL)");
			st.executeUpdate("CREATE TABLE NODEZONECCDATA (TimeID INTEGER, ZoneNumber INTEGER, C0 REAL)");
			st.executeUpdate("INSERT INTO TIME VALUES (1, 0), (2, 3600)");
			st.executeUpdate("INSERT INTO LINKPATHDATA VALUES (1, 1, 2.0, 0.5, 0), (2, 1, -4.0, 1.0, 0)");
			// 293.15 K is 20 °C.
			st.executeUpdate("INSERT INTO NODEZONEFLOWDATA VALUES (1, 1, 293.15, 1.0, 1.2), (1, 2, 293.15, 2.0, 1.2),"
				+ " (2, 1, 293.15, 1.0, 1.2), (2, 2, 293.15, 2.0, 1.2)");
			st.executeUpdate("INSERT INTO NODEZONECCDATA VALUES (1, 1, 0.001), (1, 2, 0.002), (2, 1, 0.001), (2, 2, 0.002)");
		}
		// Returns the .prj path, which the completion event names.
		return new File(dir, name + ".prj");
	}

	/** Posts a run's events as RunSimulation's worker does (batch begin, one completion per file, batch end) and waits for their handling. */
	void run(int code, File... prjFiles) throws Exception
	{
		post(new EvdatorEvents.SimulationBatchBegin());
		for(File f : prjFiles)
			post(new EvdatorEvents.SimulationComplete(prj, f, code));
		post(new EvdatorEvents.SimulationBatchEnd());
		// Handlers queue work of their own. Three empty tasks let that work run before the test
		// reads results.
		for(int i = 0; i < 3; i++)
			SwingUtilities.invokeAndWait(() -> {});
	}

	private void post(Object evt)
	{
		md.uiLater(() -> {
			try(EvdatorData.WriteLock lock = md.lockWrite())
			{
				// The event reaches listeners as the one changed object, under the write lock.
				md.getEvents().changed(EvdatorEvents.EVT_OBJ, new Object[] {evt});
			}
		});
	}

	/** The main menu item with the text, in the menus and their submenus. */
	static JMenuItem menuItem(String text) throws Exception
	{
		List<JMenuItem> found = new ArrayList<>();
		EditJobs.onEdt(() -> {
			JMenuBar bar = EvdatorApp.getApp().getMainFrame().getJMenuBar();
			for(int i = 0; i < bar.getMenuCount(); i++)
				find(bar.getMenu(i), text, found);
		});
		// Takes the first match in menu order. Throws when no item has the text.
		return found.get(0);
	}

	private static void find(JMenu menu, String text, List<JMenuItem> found)
	{
		// Submenus are searched, not matched themselves.
		for(Component c : menu.getMenuComponents())
			if(c instanceof JMenu sub)
				find(sub, text, found);
			else if(c instanceof JMenuItem item && text.equals(item.getText()))
				found.add(item);
	}

	/** The action of the main menu item with the text. */
	static UIHook menuHook(String text) throws Exception
	{
		return (UIHook)menuItem(text).getAction();
	}

	/** Double-clicks the object in the tree as the user does: selects it, then clicks its row twice. */
	void doubleClick(Object obj) throws Exception
	{
		EditJobs.select(md, obj);
		EditJobs.onEdt(() -> {
			TreeView tree = EvdatorApp.getApp().getTreeView();
			// makeVisible expands the parents. Without it getPathBounds is null for a row not
			// shown.
			TreePath p = ((Model)tree.getModel()).getPath(obj);
			tree.makeVisible(p);
			Rectangle b = tree.getPathBounds(p);
			// Sends one event with click count 2, 2 px inside the row's bounds.
			tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_CLICKED, 0, 0, b.x + 2, b.y + 2, 2, false, MouseEvent.BUTTON1));
		});
	}

	DataNode.ResultsRoot results()
	{
		// The results tree is the component data stored under ResultsDataComp.GUID.
		return (DataNode.ResultsRoot)md.getComponentData(ResultsDataComp.GUID);
	}
}
