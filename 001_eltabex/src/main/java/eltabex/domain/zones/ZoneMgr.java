/*
 * A composite that holds Zone members, named with the localized "Zones" label.
 */
package eltabex.domain.zones;

import eltabex.Intl;
import eltabex.domain.Composite;

/** The model's pressure zones. */
public class ZoneMgr extends Composite<Zone>
{
	private static final long serialVersionUID = 1L;

	public ZoneMgr()
	{
		super(Intl.intl("Zones"), Zone.class);
	}
}
