/*
 * Drives the shared test application through its main window's menus to check the start-up window,
 * FDS import, project Save and Open, and FDS export. Each test gets the application from TestApp,
 * starts a new model and writes the FDS text into its temporary folder. Where a menu item opens a
 * file dialog, the file is passed to IoJobs.choose under that dialog's title before the click. The
 * helpers do their Swing work through invokeAndWait, so the asserts run after each click has
 * finished on the event thread.
 */
package eltabex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eltabex.domain.INamed;
import eltabex.domain.geom.Obstruction;
import eltabex.treeview.PyroTreeView;
import eltabex.treeview.TVEntryPoints;

import evdator.IoJobs;

/** EltaBex's start (main window, model tree), File > Save/Open of a project and File > Import/Export of FDS input. */
class EltaBexTest
{
	/**
	 * The FDS input all three tests use: a 10x10x10 mesh over a 1 m cube, a brick material, a wall
	 * surface made of it, an obstruction spanning x 0.2–0.8, y 0.4–0.6, z 0–1 with that surface,
	 * and a temperature device; the final "" makes the text end with a newline.
	 */
	private static final String FDS = String.join("\n", "&HEAD CHID='room' /", "&MESH ID='M1', IJK=10,10,10, XB=0,1,0,1,0,1 /",
			"&MATL ID='BRICK', DENSITY=1900, CONDUCTIVITY=0.69, SPECIFIC_HEAT=0.84 /",
			"&SURF ID='WALL', MATL_ID='BRICK', THICKNESS=0.1 /", "&OBST ID='Wall', XB=0.2,0.8,0.4,0.6,0,1, SURF_ID='WALL' /",
			"&DEVC ID='T1', XYZ=0.5,0.5,0.9, QUANTITY='TEMPERATURE' /", "&TAIL /", "");

	/**
	 * JUnit gives each test a new temporary folder, so files written by one test are not seen by
	 * another.
	 */
	@TempDir
	File d_dir;

	@Test
	void startShowsTheCategoriesAndAnImportedFDSFilesObjects() throws Exception
	{
		EltaBex app = TestApp.get();
		TestApp.newModel();
		assertTrue(app.getMainFrame().isShowing());
		// A model with no file yet shows "Untitled" after the application's name.
		assertEquals(Version.FULL_APP_NAME + " - Untitled", app.getMainFrame().getTitle());
		JMenuBar bar = app.getMainFrame().getJMenuBar();
		List<String> menus = new ArrayList<>();
		for (int i = 0; i < bar.getMenuCount(); i++)
		{
			menus.add(bar.getMenu(i).getText());
		}
		assertEquals(List.of("File", "Edit", "View", "Selection", "Model", "Output", "Analysis", "Tools"), menus);
		// Without expansion only the top-level categories are rows; the mesh row carries its
		// count, 0 for the empty model.
		assertEquals(List.of("Views", "Tags", "Meshes (0)", "Zones", "Species", "Reactions", "Particles", "Materials", "Surfaces",
				"Devices", "Controls", "Results", "HVAC", "Model", "Model Checks"), rows(app.getTreeView(), false));

		File f = write("room.fds", FDS);
		// The import's file dialog is titled "Open", so the file is passed under that title before
		// the menu click that opens it.
		IoJobs.choose("Open", f);
		menu("Import FDS File...");
		List<String> rows = rows(app.getTreeView(), true);
		assertTrue(rows.containsAll(List.of("BRICK", "WALL", "T1", "Wall")), rows.toString());
		// A mesh row has more text after its name, so M1 is matched by prefix.
		assertTrue(rows.stream().anyMatch(r -> r.startsWith("M1 (")), rows.toString());
	}

	@Test
	void projectSavedWithFileSaveReadsBackWithFileOpen() throws Exception
	{
		EltaBex app = TestApp.get();
		PyroMod md = TestApp.newModel();
		File fds = write("room.fds", FDS);
		// open runs on the event thread as a menu action would; with the .fds file it fills the
		// model that Save then writes.
		SwingUtilities.invokeAndWait(() -> app.open(fds));
		File psm = new File(d_dir, "room.psm");
		IoJobs.choose("Save", psm);
		menu("Save");
		assertTrue(app.getMainFrame().getTitle().endsWith("room.psm"));
		// a later Save writes to the same file without asking
		Obstruction old = (Obstruction) md.getObstructions().getMembers().get(0);
		// The rename gives the second Save a change to write; the reopened model must show "Wall2"
		// to prove the second Save reached room.psm.
		SwingUtilities.invokeAndWait(() -> md.getTaskManager().exec(TVEntryPoints.ep(old).getRenameTask(md, old, "Wall2"), "Rename"));
		menu("Save");

		menu("New");
		// New clears the same model object, so md keeps showing the application's current model
		// after Open.
		assertTrue(md.getObstructions().getMembers().isEmpty());
		IoJobs.choose("Open", psm);
		menu("Open...");
		Obstruction wall = (Obstruction) md.getObstructions().getMembers().get(0);
		assertEquals("Wall2", wall.getName());
		// The bounds are listed min then max per axis, the same order as XB in the FDS text.
		assertEquals("[0.2, 0.8, 0.4, 0.6, 0.0, 1.0]", bounds(wall));
		// the wall refers to the surface of the opened model, which refers to its material
		assertSame(md.getSurfaceMgr().flatten().stream().filter(s -> "WALL".equals(s.getName())).findFirst().orElseThrow(),
				wall.getSurfaces()[0]);
		assertEquals(List.of("T1"), md.getDevices().getMembers().stream().map(d -> ((INamed) d).getName()).toList());
		assertTrue(app.getMainFrame().getTitle().endsWith("room.psm"));
	}

	@Test
	void exportFDSWritesTheModelToTheChosenFile() throws Exception
	{
		EltaBex app = TestApp.get();
		TestApp.newModel();
		File fds = write("room.fds", FDS);
		SwingUtilities.invokeAndWait(() -> app.open(fds));
		File out = new File(d_dir, "out.fds");
		IoJobs.choose("Export FDS File", out);
		menu("Export FDS File...");
		String text = Files.readString(out.toPath());
		// Export writes 0 as 0.0 and puts no space before the slash, and writes the device's
		// QUANTITY before XYZ although the input has them the other way round.
		assertTrue(text.contains("&OBST ID='Wall', XB=0.2,0.8,0.4,0.6,0.0,1.0, SURF_ID='WALL'/"), text);
		assertTrue(text.contains("&DEVC ID='T1', QUANTITY='TEMPERATURE', XYZ=0.5,0.5,0.9/"), text);
	}

	/** Chooses the item of the main window's menus, as a click does. */
	private static void menu(String item) throws Exception
	{
		JMenuBar bar = TestApp.get().getMainFrame().getJMenuBar();
		// Only the items directly inside a top-level menu are searched, and the first one with the
		// text is clicked; the AssertionError for a missing item reaches the test wrapped in an
		// InvocationTargetException.
		SwingUtilities.invokeAndWait(() -> {
			for (int i = 0; i < bar.getMenuCount(); i++)
			{
				for (java.awt.Component c : bar.getMenu(i).getMenuComponents())
				{
					if (c instanceof JMenuItem mi && item.equals(mi.getText()))
					{
						mi.doClick();
						return;
					}
				}
			}
			throw new AssertionError(item);
		});
	}

	/** The texts the tree shows, row by row; all expanded if asked. */
	private static List<String> rows(PyroTreeView tree, boolean expand) throws Exception
	{
		List<String> rows = new ArrayList<>();
		SwingUtilities.invokeAndWait(() -> {
			// Expanding a row adds its children below it, so getRowCount grows during the loop and
			// nested rows are expanded too.
			for (int r = 0; expand && r < tree.getRowCount(); r++)
			{
				tree.expandRow(r);
			}
			for (int r = 0; r < tree.getRowCount(); r++)
			{
				Object node = tree.getPathForRow(r).getLastPathComponent();
				// The row's text is taken from the component the tree's renderer would paint; this
				// needs a renderer whose component is a JLabel.
				rows.add(((JLabel) tree.getCellRenderer().getTreeCellRendererComponent(tree, node, false, false, false, r, false))
						.getText());
			}
		});
		return rows;
	}

	private static String bounds(Obstruction obst)
	{
		var b = obst.getBounds();
		// Listed in XB order: x min and max, then y, then z.
		return List.of(b.getMinX(), b.getMaxX(), b.getMinY(), b.getMaxY(), b.getMinZ(), b.getMaxZ()).toString();
	}

	private File write(String name, String text) throws Exception
	{
		File f = new File(d_dir, name);
		Files.writeString(f.toPath(), text);
		return f;
	}
}
