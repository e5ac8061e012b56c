package eltabex.domain.output;

import java.util.List;

/** The HVAC node output of the model: the node quantities (pressure, temperature, ...) written for every node. */
public class HvacNodeOutput extends AQuantityOutput
{
	private static final long serialVersionUID = 1L;

	public HvacNodeOutput()
	{
		super(List.of());
	}
}
