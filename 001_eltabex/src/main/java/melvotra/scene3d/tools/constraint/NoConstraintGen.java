/*
 * Supplies one shared generator that gives no constraint to any tool.
 */
package melvotra.scene3d.tools.constraint;

import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.scene3d.tools.IAdvancedTool;

/** No constraint: points stay where they snap. */
public final class NoConstraintGen implements IConstraintGen
{
	public static final NoConstraintGen INSTANCE = new NoConstraintGen();

	private NoConstraintGen()
	{
	}

	@Override
	public ISnapConstraint getConstraint(IAdvancedTool tool)
	{
		// Returns null whatever the tool's view, points or properties.
		return null;
	}
}
