package eltabex.domain.hvac;

import java.util.List;
import java.util.Objects;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.variant.DefRampProfile;
import eltabex.domain.variant.Variant;
import eltabex.domain.variant.VariantProfile;
import eltabex.unitsystem.UnitSystem;

import melvotra.units.UnitDouble;

/**
 * A filter of the HVAC network (FDS <tt>HVAC</tt> with <tt>TYPE_ID='FILTER'</tt>), placed in a node. It removes
 * the species <tt>SPEC_ID</tt> with their <tt>EFFICIENCY</tt>, starting from their <tt>LOADING</tt>; its pressure
 * loss (<tt>opt_loss_ramp</tt>) grows linearly from <tt>CLEAN_LOSS</tt> with the loading (times the
 * <tt>LOADING_MULTIPLIER</tt>), or follows a ramp of the loading.
 */
public class HvacFilter extends HvacComponent implements IHvacObject
{
	private static final long serialVersionUID = 1L;

	/** How the loss of the filter is given. */
	public enum LossModel
	{
		/** Clean loss plus loading times multiplier. */
		LINEAR,
		/** A ramp of the loading. */
		CUSTOM
	}

	/** The loss of the filter as a ramp of its total loading. */
	public static final VariantProfile FUNC_PROF = new VariantProfile(new DefRampProfile(Intl.intl("Custom"), UnitSystem.FRACTION,
			new DefRampProfile.Input[] { DefRampProfile.Input.MASS }));

	private Variant d_customLoss = FUNC_PROF.getDefault();

	public HvacFilter(String id)
	{
		super(id);
		setProp("TYPE_ID", "FILTER");
		// A new filter uses the linear loss model with zero clean loss. It removes no species, so
		// all four per-species lists start empty.
		setProp("opt_loss_ramp", LossModel.LINEAR);
		setProp("CLEAN_LOSS", new UnitDouble(0, Unit.ONE));
		setProp("LOSS", List.of(new UnitDouble(0, Unit.ONE)));
		setProp("SPEC_ID", List.of());
		setProp("EFFICIENCY", List.of());
		setProp("LOADING", List.of());
		setProp("LOADING_MULTIPLIER", List.of());
	}

	/** The loss ramp (used by the custom loss model). */
	public Variant getCustomLoss()
	{
		return d_customLoss;
	}

	public void setCustomLoss(Variant customLoss)
	{
		d_customLoss = customLoss;
		changedEvt();
	}

	/** The filter refers to the species it removes. */
	@Override
	public void takeDepSnapshot(DepList deps)
	{
		super.takeDepSnapshot(deps);
		// Each species in SPEC_ID becomes a dependency, so deleting or replacing a species reaches
		// the filter.
		addDep(deps, "SPEC_ID");
	}

	@Override
	public Object clone()
	{
		HvacFilter clone = (HvacFilter) super.clone();
		// The loss ramp is copied so the clone's ramp can be edited on its own.
		clone.d_customLoss = d_customLoss.clone();
		return clone;
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj == this || super.equals(obj) && obj instanceof HvacFilter f && Objects.equals(d_customLoss, f.d_customLoss);
	}

	@Override
	public int hashCode()
	{
		// Hashing by the superclass alone is consistent with equals, since equal filters are equal
		// in the superclass.
		return super.hashCode();
	}
}
