package eltabex.treeview;

/**
 * What to do when a pasted object clashes with an object of the model (see
 * {@link TVEntryPoint#getConflict} and {@link TVEntryPoint#paste}).
 */
public enum ConflictResolution
{
	/** The pasted object takes the place of the existing one: what referred to the existing one refers to it. */
	OVERWRITE_EXISTING,
	/** The pasted object is added under a name that is not taken yet; the existing one stays. */
	RENAME_NEW
}
