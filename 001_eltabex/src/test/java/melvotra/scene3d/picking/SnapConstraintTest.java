/*
 * Checks the planar and line snap constraints on rays and points, and ConstraintUtil.conflict
 * between them. GO_ON is an empty Runnable passed wherever the snapping calls take one.
 */
package melvotra.scene3d.picking;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collection;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.jupiter.api.Test;

import melvotra.geometry.Plane3d;
import melvotra.util.Pair;

class SnapConstraintTest
{
	private static final Runnable GO_ON = () -> {};

	@Test
	void aPlanarConstraintTakesRaysAndPointsOntoItsPlane()
	{
		// Coefficients 0, 0, 1, -1 give z - 1 = 0, the plane z = 1.
		PlanarConstraint c = new PlanarConstraint(new Plane3d(0, 0, 1, -1));
		// From (0,0,5) along (1,0,-1), z reaches 1 at t = 4, which gives (4,0,1).
		Pair<Point3d, Collection<IsectInfo>> hit = c.snapRay(GO_ON, new Point3d(0, 0, 5), new Vector3d(1, 0, -1));
		assertTrue(hit.v1.epsilonEquals(new Point3d(4, 0, 1), 1e-12));
		assertSame(c, hit.v2.iterator().next().obj);
		// A ray parallel to the plane never meets it, so the result is null.
		assertNull(c.snapRay(GO_ON, new Point3d(0, 0, 5), new Vector3d(1, 0, 0)));
		// With no direction given, the point drops straight onto the plane: (2,3,7) becomes
		// (2,3,1).
		assertTrue(c.snapPoint(GO_ON, new Point3d(2, 3, 7)).iterator().next().isectPoint.epsilonEquals(new Point3d(2, 3, 1), 1e-12));

		// a snapped point is moved along the projection direction, one on the plane keeps what it snapped to
		IsectInfo off = new IsectInfo(GeomType.VERTEX, "v", new Point3d(1, 1, 3));
		// From (1,1,3) along (1,0,-1), z reaches 1 at t = 2, giving (3,1,1).
		Point3d moved = c.snapPoint(GO_ON, List.of(off), new Vector3d(1, 0, -1)).iterator().next().isectPoint;
		assertTrue(moved.epsilonEquals(new Point3d(3, 1, 1), 1e-12));
		IsectInfo on = new IsectInfo(GeomType.VERTEX, "v", new Point3d(1, 1, 1));
		assertSame(on, c.snapPoint(GO_ON, List.of(on), null).iterator().next());
	}

	@Test
	void aLineConstraintTakesTheNearestPointAndConflictsWithWhatIsParallel()
	{
		// A line through (0,1,0) along x; the direction (2,0,0) is not of unit length.
		LineConstraint line = new LineConstraint(new Point3d(0, 1, 0), new Vector3d(2, 0, 0));
		// The nearest point on the line keeps x = 5 and takes y 1 and z 0.
		assertTrue(line.snapPoint(GO_ON, new Point3d(5, 4, 2)).iterator().next().isectPoint.epsilonEquals(new Point3d(5, 1, 0), 1e-12));
		// the ray x = 3, y = 1 - t (from above) passes over the line at x = 3
		assertTrue(line.snapRay(GO_ON, new Point3d(3, 5, 4), new Vector3d(0, -1, -1)).v1.epsilonEquals(new Point3d(3, 1, 0), 1e-12));

		// A line conflicts with itself and with a parallel line, even one that is offset and
		// points the other way.
		assertTrue(ConstraintUtil.conflict(line, line));
		assertTrue(ConstraintUtil.conflict(line, new LineConstraint(new Point3d(0, 0, 5), new Vector3d(-1, 0, 0))));
		// A line along y is not parallel, so there is no conflict.
		assertFalse(ConstraintUtil.conflict(line, new LineConstraint(new Point3d(), new Vector3d(0, 1, 0))));
		// The line is parallel to the plane z = 0 and conflicts with it. The plane x = 2 crosses
		// it and does not.
		assertTrue(ConstraintUtil.conflict(line, new PlanarConstraint(new Plane3d(0, 0, 1, 0))));
		assertFalse(ConstraintUtil.conflict(line, new PlanarConstraint(new Plane3d(1, 0, 0, -2))));
	}
}
