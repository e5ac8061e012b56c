package eltabex.domain.output;

import java.util.List;

/** The HVAC duct output of the model: the duct quantities (velocity, flow, ...) written for every duct. */
public class HvacDuctOutput extends AQuantityOutput
{
	private static final long serialVersionUID = 1L;

	public HvacDuctOutput()
	{
		super(List.of());
	}
}
