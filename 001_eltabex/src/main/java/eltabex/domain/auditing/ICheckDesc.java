package eltabex.domain.auditing;

import java.io.Serializable;
import java.util.Collection;

import eltabex.PyroMod;

/** What a {@link ModelCheck} checks in the model. */
public interface ICheckDesc extends Serializable
{
	/** Runs the check on the model: the warnings (results) to show, each naming the objects it is about. */
	Collection<ModelWarning> getModelWarnings(PyroMod pyroMod, ModelCheck check);
}
