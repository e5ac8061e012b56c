package eltabex.domain.controls;

import eltabex.domain.NamedPyroObject;
import eltabex.domain.dependencies.IDirectDependent;

/** The base of the controls that are objects of the model (kept in the {@link ControlMgr}). */
public abstract class AControl extends NamedPyroObject implements IControl, IDirectDependent
{
	private static final long serialVersionUID = 1L;

	protected AControl(String name)
	{
		super(name);
	}

	/** The name a control of this kind has while it is given none. */
	protected abstract String getDefaultName();

	/** The name, or the default name of the kind of control while it has none. */
	@Override
	public String getName()
	{
		String name = super.getName();
		return name != null ? name : getDefaultName();
	}
}
