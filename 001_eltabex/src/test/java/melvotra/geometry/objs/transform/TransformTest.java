/*
 * Checks transforms built by TransformUtil and ScaleXform: the order in which a concatenation
 * applies its parts, searching a chain for a scaling step, and which degrees of freedom a
 * transform is accepted under. It also checks reflection across a plane.
 */
package melvotra.geometry.objs.transform;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.vecmath.Point3d;

import org.junit.jupiter.api.Test;

import melvotra.geometry.Plane3d;
import melvotra.geometry.objs.IDOF;

class TransformTest
{
	@Test
	void concatenationAppliesTheArgumentFirst()
	{
		// flatten to z = 0, then lift to z = 5
		TransformInfo ti = TransformUtil.translate(0, 0, 5).concatenate(new ScaleXform(1, 1, 0)).getInfo();
		// (1, 2, 7) is flattened to (1, 2, 0), then lifted to (1, 2, 5); in the other order the
		// result would be (1, 2, 0).
		Point3d p = ti.getTransformer().transformNew(new Point3d(1, 2, 7));
		assertTrue(p.epsilonEquals(new Point3d(1, 2, 5), 1e-12));
		assertNotNull(TransformUtil.findTransformLastToFirst(ti.xform, TransformUtil.SCALING_FILTER));
		// A translation combined with a mirror holds no step the scaling filter matches, so the
		// search returns null.
		assertNull(TransformUtil.findTransformLastToFirst(TransformUtil.translate(1, 2, 3)
			.concatenate(TransformUtil.mirror(new Plane3d(1, 0, 0, 0))), TransformUtil.SCALING_FILTER));
	}

	@Test
	void degreesOfFreedom()
	{
		TransformInfo flatten = new ScaleXform(1, 1, 0).getInfo();
		TransformInfo squash = new ScaleXform(1, 1, 1e-9).getInfo();
		// An exact zero scale is accepted only under FREE. A tiny nonzero scale also passes
		// ALIGNED but not NONE, and the identity passes even NONE.
		assertTrue(flatten.isAccepted(IDOF.FREE));
		assertFalse(flatten.isAccepted(IDOF.ALIGNED));
		assertTrue(squash.isAccepted(IDOF.ALIGNED));
		assertFalse(squash.isAccepted(IDOF.NONE));
		assertTrue(TransformUtil.IDENTITY_INFO.isAccepted(IDOF.NONE));
	}

	@Test
	void mirrorReflectsAcrossThePlane()
	{
		TransformInfo ti = TransformUtil.mirror(new Plane3d(0, 0, 2, -4)).getInfo(); // z = 2
		// 2z - 4 = 0 is z = 2; z = 5 lies 3 above it, so its mirror image lies 3 below at z = -1.
		assertTrue(ti.getTransformer().transformNew(new Point3d(1, 1, 5)).epsilonEquals(new Point3d(1, 1, -1), 1e-12));
	}
}
