package eltabex.domain.tasks;

import eltabex.PyroMod;
import eltabex.domain.INamed;

import melvotra.util.AUndoableTask;

/**
 * Gives an object about to be added to the model a name that is not taken yet in its name group (its
 * own name if it is free); undoing gives the old name back.
 *
 * @param <T> the type of the object.
 */
public class AutoRenameTask<T extends INamed> extends AUndoableTask
{
	private final PyroMod d_domain;
	private final T d_obj;
	private String d_oldName;

	public AutoRenameTask(PyroMod domain, T obj)
	{
		d_domain = domain;
		d_obj = obj;
	}

	@Override
	public void run()
	{
		d_oldName = d_obj.getName();
		d_obj.setName(d_domain.getNames(d_obj).generateName(d_oldName));
	}

	@Override
	public void undo()
	{
		d_obj.setName(d_oldName);
	}
}
