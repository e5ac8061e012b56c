/*
 * Holds the model's materials as one named collection whose members must be Material.
 */
package eltabex.domain.boundcond.mat;

import eltabex.Intl;
import eltabex.domain.Composite;

/** The model's materials (FDS MATL records). */
public class MaterialManager extends Composite<Material>
{
	private static final long serialVersionUID = 1L;

	public MaterialManager()
	{
		super(Intl.intl("Materials"), Material.class);
	}
}
