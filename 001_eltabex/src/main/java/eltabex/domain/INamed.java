package eltabex.domain;

/** An object with a name. */
public interface INamed
{
	String getName();

	void setName(String name);
}
