package evdator.mv.snappers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.concurrent.atomic.AtomicInteger;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;

import melvotra.units.UnitDouble;

/** Snapping to the drawing grid. */
class GridSnapperTest
{
	@Test
	void snapsToTheNearestCrossingOfThePlaneFacingTheRay()
	{
		GridSnapper grid = new GridSnapper(new UnitDouble(0.5, SI.METER));
		// top view: the ray goes down onto z = 0
		assertEquals(new Point3d(1.0, 1.0, 0), grid.snap(new Point3d(1.2, 0.9, 10), new Vector3d(0, 0, -1)));
		// front view: the ray goes along y onto y = 0
		assertEquals(new Point3d(-1.5, 0, 2.0), grid.snap(new Point3d(-1.6, -10, 2.2), new Vector3d(0, 1, 0)));
		// a slanted ray is followed to the plane
		assertEquals(new Point3d(1.0, 0.5, 0), grid.snap(new Point3d(0, 0.6, 2), new Vector3d(0.5, 0, -1)));
		// the spacing is a length in any unit
		grid.setSpacing(new UnitDouble(1, NonSI.FOOT));
		Point3d p = grid.snap(new Point3d(0.7, 0.1, 1), new Vector3d(0, 0, -1));
		assertEquals(2 * 0.3048, p.x, 1e-9);
		assertEquals(0, p.y, 1e-9);
		grid.setOriginOnly(true);
		assertEquals(new Point3d(0, 0, 0), grid.snap(new Point3d(0.7, 0.1, 1), new Vector3d(0, 0, -1)));
		assertNull(grid.snap(new Point3d(0, 0, 1), new Vector3d(0, 0, 0)));
	}

	@Test
	void observersHearOfSpacingChanges()
	{
		GridSnapper grid = new GridSnapper(new UnitDouble(0.5, SI.METER));
		AtomicInteger heard = new AtomicInteger();
		grid.addObserver((o, arg) -> heard.incrementAndGet());
		grid.setSpacing(new UnitDouble(0.5, SI.METER));
		assertEquals(0, heard.get());
		grid.setSpacing(new UnitDouble(1, SI.METER));
		assertEquals(1, heard.get());
		assertEquals(new UnitDouble(1, SI.METER), grid.getSpacing());
	}
}
