package eltabex.domain;

/** An object with a name. */
public interface INamed
{
	String getName();

	void setName(String name);

	/** False if the user cannot name the object (its name follows from its settings). */
	default boolean isSetNameSupported()
	{
		// Most objects can be named, so true unless overridden.
		return true;
	}
}
