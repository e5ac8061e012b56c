package evdator.actions.floorextract;

import static evdator.mv.ViewDriver.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import melvotra.geometry.AABox;
import melvotra.gui.guiComboBox;
import melvotra.gui.tool.ToolToggleButton;

import evdator.EditJobs;
import evdator.EvdatorApp;
import evdator.IoJobs;
import evdator.TestTools;
import evdator.builders.ToolName;
import evdator.data.EvdatorData;
import evdator.data.ImportType;
import evdator.data.ImportedGeom;
import evdator.data.schematics.geom.SchematicDoor;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.data.schematics.geom.SchematicStair;
import evdator.mv.gui.SelectionEditorPanel;

/**
 * Rooms from imported geometry, as the user makes them: an OBJ file imported through File > Import, the objects' types
 * set with the ribbon's "Import Type:" combo, then the floor-extract tool, the ribbon's Generate Model button, or the
 * context menu's Exclude from room extraction.
 */
class ImportedFloorJobsTest
{
	@TempDir
	File d_dir;

	private final StringBuilder d_obj = new StringBuilder();
	/**
	 * Vertices written so far; later boxes' faces must index past them.
	 */
	private int d_verts;

	/** Starts a group of the OBJ file: the boxes after it are one imported object. */
	private void group(String name)
	{
		d_obj.append("g ").append(name).append('\n');
	}

	/** Adds a box to the OBJ file, given in the model's axes (z up, m); the file's axes are y up. */
	private void box(double x0, double y0, double z0, double x1, double y1, double z1)
	{
		// Model (x, y, z) becomes OBJ (x, z, -y), a rotation, so faces still wind outward; e.g.
		// (6, 4, 0) is written "v 6 0 -4".
		for (int i = 0; i < 8; i++)
			d_obj.append("v ").append((i & 1) == 0 ? x0 : x1).append(' ').append((i & 4) == 0 ? z0 : z1).append(' ')
				.append(-((i & 2) == 0 ? y0 : y1)).append('\n');
		for (int[] q : new int[][] {{0, 2, 3, 1}, {4, 5, 7, 6}, {0, 1, 5, 4}, {2, 6, 7, 3}, {0, 4, 6, 2}, {1, 3, 7, 5}})
			d_obj.append(String.format("f %d %d %d %d%n", d_verts + q[0] + 1, d_verts + q[1] + 1, d_verts + q[2] + 1, d_verts + q[3] + 1));
		d_verts += 8;
	}

	/** Imports the OBJ file through File > Import into the current model; @return the imported objects by name */
	private Map<String, ImportedGeom> importObj(EvdatorData md) throws Exception
	{
		File f = new File(d_dir, "plan.obj");
		// Writes every group added so far in this test.
		Files.writeString(f.toPath(), d_obj);
		IoJobs.choose("Open", f);
		// Registered before the menu opens the import wizard; the callback steps through it.
		EditJobs.answer("Import", null, d -> {
			EditJobs.press(d, "Into the current model");
			EditJobs.press(d, "Next >");
			EditJobs.press(d, "Next >");
			EditJobs.press(d, "Finish");
		});
		menu("File", "Import...");
		Map<String, ImportedGeom> objs = new HashMap<>();
		// Keyed by the OBJ group names.
		md.sceneGeom.getDeepMembers(ImportedGeom.class).forEach(g -> objs.put(g.getName(), g));
		return objs;
	}

	/** Imports a 6 x 4 m slab with a 1 x 1 m pillar standing on it (both obstructions, as OBJ objects come in). */
	private Map<String, ImportedGeom> importSlabWithPillar(EvdatorData md) throws Exception
	{
		group("Slab");
		box(0, 0, -0.2, 6, 4, 0);
		group("Pillar");
		box(2, 1, 0, 3, 2, 3);
		return importObj(md);
	}

	/** The component of the type shown in the main window (it and the panels holding it visible) that passes the test. */
	private static <T extends Component> T shown(Class<T> type, Predicate<T> test)
	{
		JFrame frame = EvdatorApp.getApp().getMainFrame();
		return EditJobs.all(frame, type).stream().filter(c -> {
			// Each ancestor up to the frame must be visible, so components on hidden panels are
			// skipped.
			for (Component p = c; p != frame; p = p.getParent())
				if (!p.isVisible())
					return false;
			return test.test(c);
		}).findFirst().orElseThrow(() -> new AssertionError("not shown: " + type.getSimpleName()));
	}

	/** Picks the object (as a click in the view does) and sets its type with the ribbon's "Import Type:" combo. */
	@SuppressWarnings("unchecked")
	private static void setType(EvdatorData md, ImportedGeom g, ImportType type) throws Exception
	{
		EditJobs.select(md, g);
		EditJobs.onEdt(() -> {
			SelectionEditorPanel.EditorPanel sect = shown(SelectionEditorPanel.EditorPanel.class,
				p -> EditJobs.all(p, JLabel.class).stream().anyMatch(l -> "Import Type:".equals(l.getText())));
			guiComboBox<ImportType> combo = EditJobs.find(sect, guiComboBox.class);
			combo.setModified(true);
			combo.setSelectedItem(type);
		});
		EditJobs.onEdt(() -> {}); // the ribbon sets the type once the pick is handled
		assertSame(type, g.getImportedType(), g.getName());
	}

	@Test
	void extractToolMakesARoomOfTheClickedFloorLessTheObstructionsOnIt() throws Exception
	{
		EvdatorData md = newModel();
		importSlabWithPillar(md);
		view(VIEW_TOP);
		menu("View", "Reset View to All Objects");

		EditJobs.onEdt(() -> shown(ToolToggleButton.class, b -> ToolName.EXTRACT_ROOM.get().equals(b.getAction().getValue(Action.NAME)))
			.doClick());
		// A point on the slab, clear of the pillar at x 2 to 3, y 1 to 2.
		click(screen(4.5, 3, 0), MouseEvent.BUTTON1);
		EditJobs.onEdt(() -> shown(AbstractButton.class, b -> "Extract".equals(b.getText())).doClick());

		// 6 x 4 = 24 m2 of slab less the 1 x 1 pillar gives 23.
		assertEquals(List.of(23.0), TestTools.areas(md));
		tool(ToolName.SELECT); // the ribbon back for the tests after
	}

	@Test
	void generateModelMakesRoomsADoorAndAStairAndARoomOfEachRoomObject() throws Exception
	{
		EvdatorData md = EditJobs.newModel();
		tool(ToolName.SELECT);
		group("Slab");
		box(0, 0, -0.2, 10, 4, 0);
		group("Wall");
		// A wall 0.2 m thick at x = 5, with a 1 m opening from y 1.5 to 2.5 that the door fills up
		// to 2.1 m.
		box(4.9, 0, 0, 5.1, 1.5, 3);
		box(4.9, 2.5, 0, 5.1, 4, 3);
		group("Door");
		box(4.9, 1.5, 0, 5.1, 2.5, 2.1);
		group("Stair"); // 14 treads rising 0.2 along y from the slab's edge to the upper slab's
		for (int k = 1; k <= 14; k++)
			box(1, 4 + 0.25 * (k - 1), 0.2 * k - 0.05, 2.5, 4 + 0.25 * k, 0.2 * k);
		group("Upper");
		box(0, 7.5, 2.8, 4, 11, 3);
		group("Space");
		// A 3 x 2 m box to be typed as a room, giving the 6 m2 room.
		box(6, 1, 0, 9, 3, 2.7);
		Map<String, ImportedGeom> objs = importObj(md);
		setType(md, objs.get("Slab"), ImportType.FLOOR);
		setType(md, objs.get("Upper"), ImportType.FLOOR);
		setType(md, objs.get("Door"), ImportType.DOOR);
		setType(md, objs.get("Stair"), ImportType.STAIR);
		setType(md, objs.get("Space"), ImportType.ROOM);
		// Becomes enabled once the objects are typed.
		assertTrue(shown(AbstractButton.class, b -> "Generate Model from Selection...".equals(b.getText())).isEnabled());

		EditJobs.select(md);
		EditJobs.answer("Generate Settings", "Generate", null);
		EditJobs.onEdt(() -> shown(AbstractButton.class, b -> "Generate Model...".equals(b.getText())).doClick());

		// the slab less the walls and door, on either side of the wall; the space its own room; the upper slab
		assertEquals(List.of(6.0, 13.6, 14.0, 19.6), TestTools.areas(md));
		Map<Double, SchematicRoom> rooms = new HashMap<>();
		// Areas are rounded to 4 decimals so that float results match the keys; here all four
		// areas differ, so none is overwritten.
		md.floors.flatten(SchematicRoom.class).forEach(r -> rooms.put(Math.round(r.getRoomArea() * 1e4) / 1e4, r));
		AABox space = rooms.get(6.0).getBounds();
		assertEquals(List.of(6.0, 1.0, 0.0), List.of(space.getMinX(), space.getMinY(), space.getMinZ()));
		List<SchematicDoor> doors = List.copyOf(md.floors.flatten(SchematicDoor.class));
		assertEquals(1, doors.size());
		// The door joins the rooms on either side of the wall.
		assertEquals(Set.of(rooms.get(19.6), rooms.get(13.6)), Set.of(doors.get(0).getRoom1(), doors.get(0).getRoom2()));
		List<SchematicStair> stairs = List.copyOf(md.floors.flatten(SchematicStair.class));
		assertEquals(1, stairs.size());
		// The stair joins the ground room on the left to the upper slab's room.
		assertEquals(Set.of(rooms.get(19.6), rooms.get(14.0)), Set.copyOf(stairs.get(0).getConnections()));
	}

	@Test
	void generateModelJoinsEachDoorToTheRoomsOfItsStorey() throws Exception
	{
		EvdatorData md = EditJobs.newModel();
		tool(ToolName.SELECT);
		for (int storey = 0; storey < 2; storey++) // a wall across each slab, a door in it
		{
			// Storeys are 3 m apart; each slab's top is at z.
			double z = 3 * storey;
			group("Slab" + storey);
			box(0, 0, z - 0.2, 10, 4, z);
			group("Wall" + storey);
			box(4.9, 0, z, 5.1, 1.5, z + 3);
			box(4.9, 2.5, z, 5.1, 4, z + 3);
			group("Door" + storey);
			box(4.9, 1.5, z, 5.1, 2.5, z + 2.1);
		}
		Map<String, ImportedGeom> objs = importObj(md);
		for (int storey = 0; storey < 2; storey++)
		{
			setType(md, objs.get("Slab" + storey), ImportType.FLOOR);
			setType(md, objs.get("Door" + storey), ImportType.DOOR);
		}

		EditJobs.select(md);
		EditJobs.answer("Generate Settings", "Generate", null);
		EditJobs.onEdt(() -> shown(AbstractButton.class, b -> "Generate Model...".equals(b.getText())).doClick());

		List<SchematicDoor> doors = List.copyOf(md.floors.flatten(SchematicDoor.class));
		assertEquals(2, doors.size());
		Set<Double> storeys = new HashSet<>();
		for (SchematicDoor door : doors)
		{
			AABox room1 = door.getRoom1().getBounds(), room2 = door.getRoom2().getBounds();
			// Both rooms lie on the door's storey, at x 0 and 5.1 either side of the wall.
			assertEquals(room1.getMinZ(), room2.getMinZ(), door.getName());
			assertEquals(Set.of(0.0, 5.1), Set.of(room1.getMinX(), room2.getMinX()), door.getName());
			storeys.add(room1.getMinZ());
		}
		// One door on each storey, at heights 0 and 3.
		assertEquals(Set.of(0.0, 3.0), storeys);
	}

	@Test
	void excludeFromRoomExtractionIgnoresTheSelectedObjects() throws Exception
	{
		EvdatorData md = EditJobs.newModel();
		Map<String, ImportedGeom> objs = importSlabWithPillar(md);
		String exclude = "Exclude from room extraction";

		EditJobs.select(md);
		// Without an imported object selected, the item is left off the context menu.
		EditJobs.onEdt(() -> assertTrue(EditJobs.all(EvdatorApp.getApp().getContextMenu(), JMenuItem.class).stream()
			.noneMatch(i -> exclude.equals(i.getText())), "nothing imported selected"));
		EditJobs.select(md, objs.get("Pillar"));
		EditJobs.onEdt(() -> EditJobs.all(EvdatorApp.getApp().getContextMenu(), JMenuItem.class).stream()
			.filter(i -> exclude.equals(i.getText())).findFirst().orElseThrow().doClick());

		assertSame(ImportType.IGNORED, objs.get("Pillar").getImportedType());
		// Only the selected object changes; the slab keeps the type it was imported with.
		assertSame(ImportType.OBSTRUCTION, objs.get("Slab").getImportedType());
	}
}
