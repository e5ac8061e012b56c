package eltabex.domain.output;

import eltabex.Intl;
import eltabex.domain.Composite;

/** The statistics of the model, in groups. */
public class StatisticMgr extends Composite<IMeasurementStat>
{
	private static final long serialVersionUID = 1L;

	public StatisticMgr()
	{
		super(Intl.intl("Statistics"), IMeasurementStat.class);
	}
}
