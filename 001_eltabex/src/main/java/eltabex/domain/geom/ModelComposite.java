package eltabex.domain.geom;

import eltabex.Intl;
import eltabex.domain.Composite;

/**
 * A group of the model's geometry tree: obstructions, holes, vents, init regions, particle clouds, imported
 * geometry and sub-groups. The model's root group is {@link eltabex.PyroMod#getObstructions()}.
 */
public class ModelComposite extends Composite<IModelObj>
{
	private static final long serialVersionUID = 1L;

	/** A group named "Group". */
	public ModelComposite()
	{
		this(Intl.intl("Group"));
	}

	public ModelComposite(String name)
	{
		super(name, IModelObj.class);
	}
}
