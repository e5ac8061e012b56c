package melvotra.scene3d.tools.constraint;

import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.scene3d.tools.IAdvancedTool;

/** Gives the constraint an advanced tool keeps its points on. */
@FunctionalInterface
public interface IConstraintGen
{
	/** @return the constraint, null for none */
	ISnapConstraint getConstraint(IAdvancedTool tool);
}
