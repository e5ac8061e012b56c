package evdator.mv;

import static evdator.mv.ViewDriver.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.jupiter.api.Test;

import melvotra.scene3d.nativebuffered.Camera;
import melvotra.scene3d.nativebuffered.OrthoCamera;
import melvotra.scene3d.nativebuffered.PerspectiveCamera;

import evdator.EditJobs;
import evdator.builders.ToolName;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.SchematicRoom;

/** View job: the standard views, resetting and filling the view, painting and picking rooms, the navigation tools. */
class ViewNavigationTest
{
	private static boolean inView(Point p)
	{
		return p.x >= 0 && p.x <= 800 && p.y >= 0 && p.y <= 600;
	}

	@Test
	void standardViewsResetAndFill() throws Exception
	{
		EvdatorData md = newModel();
		SchematicRoom a = EditJobs.room(md, "A", 0, 0, 4, 3);
		EditJobs.room(md, "B", 4, 0, 8, 3);
		EditJobs.select(md);

		view(VIEW_TOP);
		assertInstanceOf(OrthoCamera.class, mv().getMainView().getCamera());
		menu("View", "Reset View to All Objects");
		Point o = screen(0, 0, 0), far = screen(8, 3, 0);
		assertTrue(inView(o) && inView(far) && far.x > o.x && far.y < o.y, o + " " + far); // x right, y up
		view(VIEW_FRONT);
		menu("View", "Reset View to All Objects");
		assertTrue(screen(0, 0, 3).y < screen(0, 0, 0).y && screen(8, 0, 0).x > screen(0, 0, 0).x); // z up, x right
		view(VIEW_LEFT);
		menu("View", "Reset View to All Objects");
		assertTrue(screen(0, 3, 0).x < screen(0, 0, 0).x); // seen from -x: y goes left

		view(VIEW_PERSP);
		Camera persp = mv().getMainView().getCamera();
		assertInstanceOf(PerspectiveCamera.class, persp);
		EditJobs.select(md, a);
		menu("View", "Reset View to Selected Objects");
		assertTrue(inView(screen(0, 0, 0)) && inView(screen(4, 3, 3)) && !inView(screen(8, 3, 0)));
		EditJobs.onEdt(() -> persp.orbit(0.5, 0.3));
		Vector3d dir = persp.getViewVector();
		dir.normalize();
		menu("View", "Fill View");
		Vector3d filled = persp.getViewVector();
		filled.normalize();
		assertTrue(filled.epsilonEquals(dir, 1e-9));
		assertTrue(inView(screen(8, 3, 3)) && inView(screen(0, 0, 0)));
	}

	@Test
	void roomsArePaintedAndPickedAndToolsMoveTheCamera() throws Exception
	{
		EvdatorData md = newModel();
		SchematicRoom a = EditJobs.room(md, "A", 0, 0, 4, 3);
		EditJobs.select(md);
		view(VIEW_TOP);
		menu("View", "Reset View to All Objects");
		Point inA = screen(2.2, 1.3, 0);
		assertNotEquals(pixel(screen(5.2, 1.3, 0)), pixel(inA), "the room covers the background");
		click(inA, MouseEvent.BUTTON1);
		assertEquals(Set.of(a), md.selection.getSelected(Object.class));
		click(screen(-1.5, 1.3, 0), MouseEvent.BUTTON1);
		assertTrue(md.selection.isEmpty());

		tool(ToolName.PAN);
		Point o = screen(0, 0, 0);
		drag(new Point(400, 300), new Point(450, 280));
		assertEquals(new Point(o.x + 50, o.y - 20), screen(0, 0, 0));

		tool(ToolName.ZOOM);
		int w = screen(4, 0, 0).x - screen(0, 0, 0).x;
		drag(new Point(400, 300), new Point(400, 250));
		assertTrue(screen(4, 0, 0).x - screen(0, 0, 0).x > w * 1.5);

		tool(ToolName.ZOOM_BOX);
		drag(screen(0, 0, 0), screen(4, 3, 0));
		assertEquals(0, screen(0, 0, 0).x, 1, "the box's corners at the view's corners");
		assertEquals(600, screen(0, 0, 0).y, 1);
		assertEquals(800, screen(4, 3, 0).x, 1);

		view(VIEW_PERSP);
		menu("View", "Reset View to All Objects");
		Camera cam = mv().getMainView().getCamera();
		Point3d ref = new Point3d(cam.getLocation());
		ref.add(cam.getViewVector());
		double dist = cam.getViewVector().length();
		tool(ToolName.ORBIT);
		drag(new Point(400, 300), new Point(400, 250));
		assertTrue(Math.abs(cam.getViewVector().z) < dist * 0.99, "tilted");
		assertEquals(dist, cam.getLocation().distance(ref), 1e-6);
	}
}
