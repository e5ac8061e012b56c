package eltabex.domain.output;

import java.util.List;

import eltabex.domain.quantity.Quantity;

/**
 * The Plot3D output of the model (FDS <tt>DUMP</tt> <tt>PLOT3D_QUANTITY(1:5)</tt>): up to five gas-phase
 * quantities written over the whole domain at intervals. The default is FDS's.
 */
public class Plot3d extends AQuantityOutput
{
	private static final long serialVersionUID = 1L;

	public Plot3d()
	{
		super(List.of(Quantity.TEMPERATURE.create(), Quantity.U_VELOCITY.create(), Quantity.V_VELOCITY.create(),
				Quantity.W_VELOCITY.create(), Quantity.HRRPUV.create()));
	}
}
