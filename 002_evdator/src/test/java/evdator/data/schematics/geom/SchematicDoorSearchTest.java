/*
 * Checks door placement between rectangular rooms. room builds one face at z = 0 and tags every
 * edge as boundary. findDoor is given the rooms, a click point and sizes, and returns a result
 * whose door may be thin, thick or an exit. For a room narrower than the door, the result itself
 * is null.
 */
package evdator.data.schematics.geom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import javax.vecmath.Point3d;

import org.junit.jupiter.api.Test;

import melvotra.geometry.Plane3d;
import melvotra.geometry.nmt.Edge;
import melvotra.geometry.nmt.Model;

/** Finding a door on the wall between two rooms. */
class SchematicDoorSearchTest
{
	/**
	 * This 10° value is passed as findDoor's last argument in every call.
	 */
	private static final double ANGLE = Math.toRadians(10);

	private static SchematicRoom room(String name, double x0, double y0, double x1, double y1)
	{
		Model model = new Model();
		model.addPolygonFace(0, new Plane3d(0, 0, 1, 0), new Point3d(x0, y0, 0), new Point3d(x1, y0, 0),
			new Point3d(x1, y1, 0), new Point3d(x0, y1, 0));
		// Every edge is tagged as boundary, so all four sides can hold a door.
		for (Edge e : model.getEdges())
			e.groups = new int[] {ISchematicComp.MODELID_BOUNDARY};
		return new SchematicRoom(name, model, 0);
	}

	@Test
	void thinDoorInASharedWall()
	{
		SchematicRoom a = room("A", 0, 0, 5, 4), b = room("B", 5, 0, 10, 4);
		// The click at x = 5.01 is just inside B, beside the wall at x = 5 that A and B share. The
		// 0.9 matches the door edge length checked below.
		SchematicDoor door = SchematicDoor.findDoor(List.of(a, b), new Point3d(5.01, 2, 0), "D", false, 0.4, 0.9, 0, 0.3,
			ANGLE).door;
		assertEquals(Set.of(a, b), Set.of(door.getRoom1(), door.getRoom2()));
		assertTrue(door.isThin());
		assertFalse(door.isExit());
		assertEquals(0.9, door.getEdge1().length(), 1e-9);
		// The door is centered on the click's y of 2.
		assertEquals(2, door.getEdge1().get(0.5).y, 1e-9);
	}

	@Test
	void thickDoorSpansTheWallAndKeepsToTheEdge()
	{
		// A ends at x = 5 and C starts at 5.2, leaving a 0.2 gap, which is a thick wall.
		SchematicRoom a = room("A", 0, 0, 5, 4), c = room("C", 5.2, 0, 10, 4);
		// near the corner: the door slides along the wall to fit
		SchematicDoor door = SchematicDoor.findDoor(List.of(a, c), new Point3d(4.99, 3.9, 0), "D", false, 0.4, 0.9, 0, 0.3,
			ANGLE).door;
		assertEquals(a, door.getRoom1());
		assertEquals(c, door.getRoom2());
		assertFalse(door.isThin());
		// The second edge lies on C's face of the wall, at x = 5.2.
		assertEquals(5.2, door.getEdge2().p1.x, 1e-9);
		// The click at y = 3.9 would put half of the 0.9 door past the room's top at y = 4.
		// Instead, the door's upper end is placed at exactly 4.0.
		assertEquals(4.0, Math.max(door.getEdge1().p1.y, door.getEdge1().p2.y), 1e-9);
		// deeper than the wall allows: an exit
		assertNull(SchematicDoor.findDoor(List.of(a, c), new Point3d(4.99, 2, 0), "D", false, 0.4, 0.9, 0, 0.1, ANGLE).door
			.getRoom2());
	}

	@Test
	void outerWallGivesAnExitUnlessTooNarrow()
	{
		SchematicRoom a = room("A", 0, 0, 5, 4), b = room("B", 5, 0, 10, 4);
		// A click at x = 0 lies on A's outer wall, which has no room beyond it.
		SchematicDoor exit = SchematicDoor.findDoor(List.of(a, b), new Point3d(0, 2, 0), "D", false, 0.4, 0.9, 0, 0.3,
			ANGLE).door;
		assertEquals(a, exit.getRoom1());
		assertNull(exit.getRoom2());
		assertTrue(exit.isExit());
		// This room is only 0.3 wide, less than the 0.9 door, so the whole result, not just the
		// door, is null.
		assertNull(SchematicDoor.findDoor(List.of(room("N", 0, 0, 0.3, 4)), new Point3d(0.15, 0, 0), "D", false, 0.4, 0.9,
			0, 0.3, ANGLE));
	}
}
