package eltabex.domain.dependencies;

/** How a dependent depends on an object it refers to, which decides what deleting that object does. */
public enum DLink
{
	/** The reference is cleared (replaced by null) when the object is deleted. */
	WEAK,
	/** The dependent is deleted along with the object. */
	STRONG,
	/** The object cannot be deleted while the dependent exists. */
	REQUIRED
}
