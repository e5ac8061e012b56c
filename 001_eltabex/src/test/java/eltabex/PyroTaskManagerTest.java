package eltabex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import eltabex.domain.IPyroObject;
import eltabex.domain.appearance.Material;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.rasterization.FDSRasterizationTest;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.SelectTask;

import evdator.EditJobs;
import melvotra.geometry.AABox;
import melvotra.scene3d.geom.IMatAttrs;
import melvotra.scene3d.geom.MatAttrs;
import melvotra.scene3d.geom.MatChannel;
import melvotra.util.IEventObserver;
import melvotra.util.Task;

/** Changes made through the task manager: undo, redo, the updates of dependents, write protection, selection. */
public class PyroTaskManagerTest
{
	/** The test's observer: the events hold their observers weakly. */
	private static IEventObserver s_observer;

	/** The objects changed with the keys (without keys: changed otherwise than selected) in what is delivered from now on. */
	private static List<IPyroObject> watch(PyroMod md, Object... keys)
	{
		List<IPyroObject> changed = new ArrayList<>();
		s_observer = e -> changed.addAll(keys.length == 0 ? e.getEvents(IPyroObject.class).getChangedNotOfType(PyroMod.EVT_SEL)
				: e.getEvents(IPyroObject.class).getChangedObjs(keys));
		md.getEvents().addObserver(s_observer);
		return changed;
	}

	private static void exec(PyroMod md, Task task) throws Exception
	{
		// Tasks run on the event thread, and the test waits until they finish.
		SwingUtilities.invokeAndWait(() -> md.getTaskManager().exec(task, "Edit"));
	}

	/** A block whose surface has the appearance, in a new model that also holds the appearance. */
	private static Obstruction block(Material look) throws Exception
	{
		Obstruction obst = FDSRasterizationTest.meshAndBlock(new AABox(0, 0, 0, 1, 1, 1), new Surface("WALL", Color.GRAY, look));
		exec(obst.getDomain(), new AddTask<>(obst.getDomain().getAppearances(), look));
		return obst;
	}

	/** Gives the appearance another color, as one task. */
	private static Task recolor(Material look, Color color)
	{
		// The current attributes are the value to go back to; set applies whichever value the task
		// is putting in place.
		return new AReplaceRefTask<IMatAttrs>(look.getAttributes(), new MatAttrs().applyColorToDiffuseAndOpacity(color))
		{
			@Override
			protected void set(IMatAttrs attrs)
			{
				look.setAttributes(attrs);
			}
		};
	}

	/** The job: a change is undone and redone, and the surface using the changed appearance is updated on both. */
	@Test
	void taskUndoesRedoesAndUpdatesDependent() throws Exception
	{
		Material look = new Material("BRICK", new MatAttrs().applyColorToDiffuseAndOpacity(Color.RED));
		PyroMod md = block(look).getDomain();
		Surface wall = md.getSurfaceMgr().get("WALL");
		List<IPyroObject> changed = watch(md);
		exec(md, recolor(look, Color.BLUE));
		assertEquals(Color.BLUE, look.getAttributes().getColor(MatChannel.DIFFUSE));
		// Only the appearance was edited; the surface shows up because it depends on the
		// appearance.
		assertTrue(changed.contains(wall));
		// Cleared so the undo's reports are checked on their own.
		changed.clear();
		SwingUtilities.invokeAndWait(md.getTaskManager()::undo);
		assertEquals(Color.RED, look.getAttributes().getColor(MatChannel.DIFFUSE));
		assertTrue(changed.contains(wall));
		SwingUtilities.invokeAndWait(md.getTaskManager()::redo);
		assertEquals(Color.BLUE, look.getAttributes().getColor(MatChannel.DIFFUSE));
	}

	/** The updates go on through the dependents of dependents: appearance to surface to the block with the surface. */
	@Test
	void updatesReachDependentsOfDependents() throws Exception
	{
		Material look = new Material("BRICK", new MatAttrs());
		Obstruction obst = block(look);
		List<IPyroObject> changed = watch(obst.getDomain());
		exec(obst.getDomain(), recolor(look, Color.GREEN));
		// The block itself was not edited; it is reached through its surface, which depends on the
		// appearance.
		assertTrue(changed.contains(obst));
	}

	/** A write-protected model refuses the task with a message, and is left unchanged. */
	@Test
	void writeProtectedModelRefusesTask() throws Exception
	{
		PyroMod md = TestApp.newModel();
		md.setWriteProtected(true);
		// Each message shown is answered with OK, and its text is collected in texts.
		List<String> texts = EditJobs.answer("Message", "OK", null);
		exec(md, new AddTask<>(md.getSurfaceMgr(), new Surface("WALL")));
		assertEquals(List.of("This model is write-protected. Operation aborted."), texts);
		assertTrue(md.getSurfaceMgr().flatten(Surface.class, s -> "WALL".equals(s.getName())).isEmpty());
		// A refused task leaves nothing to undo.
		assertFalse(md.getTaskManager().canUndo());
	}

	/** Selecting through a task reports the selection change to observers; Undo brings the earlier selection back. */
	@Test
	void selectTaskFiresSelectionAndUndoes() throws Exception
	{
		PyroMod md = TestApp.newModel();
		Surface wall = new Surface("WALL");
		exec(md, new AddTask<>(md.getSurfaceMgr(), wall));
		// Watching starts after the surface is added, so only the selection change is collected.
		List<IPyroObject> sel = watch(md, PyroMod.EVT_SEL);
		exec(md, new SelectTask(md, wall));
		assertEquals(Set.of(wall), md.getSelectionModel().getSelection());
		assertEquals(List.of(wall), sel);
		sel.clear();
		// Undoes one step, the selection, and leaves the added surface in the model.
		SwingUtilities.invokeAndWait(md.getTaskManager()::undoStep);
		assertTrue(md.getSelectionModel().getSelection().isEmpty());
		assertEquals(List.of(wall), sel);
		assertTrue(md.getSurfaceMgr().containsDeep(wall));
	}
}
