package evdator.geom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.vecmath.Point3d;

import org.junit.jupiter.api.Test;

import melvotra.geometry.Plane3d;
import melvotra.geometry.nmt.Edge;
import melvotra.geometry.nmt.Model;

/** The constrictions of U-shaped rooms (the close-gaps rule). */
class ModelConstrictorTest
{
	/**
	 * Group 1 marks walls. Every edge is either a wall or internal, any edge may be split, and
	 * only walls are split targets.
	 */
	private static final ModelConstrictor.IEdgeClassifier WALLS = new ModelConstrictor.IEdgeClassifier()
	{
		@Override
		public boolean isBoundary(Edge edge)
		{
			return edge.partOfGroup(1);
		}

		@Override
		public boolean isInternal(Edge edge)
		{
			return !edge.partOfGroup(1);
		}

		@Override
		public boolean canSplit(Edge edge)
		{
			return true;
		}

		@Override
		public boolean isSplitTarget(Edge edge)
		{
			return isBoundary(edge);
		}
	};

	/** A floor with the outline, all its edges walls. */
	private static Model room(double... xy)
	{
		Point3d[] pts = new Point3d[xy.length / 2];
		for (int m = 0; m < pts.length; ++m)
			pts[m] = new Point3d(xy[2 * m], xy[2 * m + 1], 0);
		Model model = new Model();
		model.addPolygonFace(0, new Plane3d(0, 0, 1, 0), pts);
		for (Edge e : model.getEdges())
			e.groups = new int[] {1};
		return model;
	}

	@Test
	void thinBaseOfAUIsCutAtBothSides()
	{
		// a 3x3 U whose base under the 1 wide notch is 0.1 thick
		Model u = room(0, 0, 3, 0, 3, 3, 2, 3, 2, 0.1, 1, 0.1, 1, 3, 0, 3);
		// The 0.1 thick base is under the 0.5 limit, so it is cut at each side of the notch.
		List<List<Point3d>> edges = ModelConstrictor.findConstrictionEdges(u, WALLS, 0.5);
		assertEquals(2, edges.size());
		for (List<Point3d> edge : edges)
		{
			Point3d a = edge.get(0), b = edge.get(1);
			assertEquals(0.1, a.distance(b), 1e-9);
			assertEquals(a.x, b.x, 1e-9);
			// The cuts lie at x = 1 and x = 2, the two sides of the notch.
			assertTrue(a.x == 1 || a.x == 2);
		}
	}

	@Test
	void narrowNotchOutsideTheRoomIsNoConstriction()
	{
		// the arms are 1.45 wide; the 0.1 wide notch between them lies outside the room
		Model u = room(0, 0, 3, 0, 3, 3, 1.55, 3, 1.55, 1, 1.45, 1, 1.45, 3, 0, 3);
		// Both arms are 1.45 wide, over 0.5. The 0.1 gap is outside the floor, so nothing is cut.
		assertTrue(ModelConstrictor.findConstrictionEdges(u, WALLS, 0.5).isEmpty());
	}
}
