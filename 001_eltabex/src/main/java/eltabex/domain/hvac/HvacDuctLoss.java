/*
 * Records pressure-loss coefficients at a node between two ducts, one per flow direction. The duct
 * the flow comes from chooses the value.
 */
package eltabex.domain.hvac;

import java.util.Collection;

import eltabex.domain.IPyroObject;
import eltabex.domain.bridge.ABridgeObj;

import melvotra.units.UnitDouble;

public class HvacDuctLoss extends ABridgeObj {
	static final long serialVersionUID = 1;

	public final HvacNode node;
	public final HvacDuct duct1;
	public final HvacDuct duct2;
	public final UnitDouble fwdLoss;
	public final UnitDouble revLoss;

	public HvacDuctLoss(final HvacNode node, final HvacDuct duct1, final HvacDuct duct2, final UnitDouble fwdLoss, final UnitDouble revLoss) {
		this.node = node;
		this.duct1 = duct1;
		this.duct2 = duct2;
		this.fwdLoss = fwdLoss;
		this.revLoss = revLoss;
	}

	public boolean equals(final Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof HvacDuctLoss)) {
			return false;
		}
		final HvacDuctLoss hdl = (HvacDuctLoss)obj;
		// Ducts are matched in either order; the losses are then compared per source duct, so a
		// pair with the ducts and losses swapped counts as equal.
		return ((hdl.duct1 == duct1 && hdl.duct2 == duct2) || (hdl.duct1 == duct2 && hdl.duct2 == duct1))
				&& hdl.getLoss(duct1).equals(getLoss(duct1)) && hdl.getLoss(duct2).equals(getLoss(duct2));
	}

	public int hashCode() {
		// Adding the hash codes together makes the result independent of order, so swapped duct
		// and loss pairs hash the same.
		return 0x324f83fa ^ (node.hashCode() + duct1.hashCode() + duct2.hashCode() + fwdLoss.hashCode() + revLoss.hashCode());
	}

	public boolean isEquiv(final Object obj) {
		return equals(obj);
	}

	/**
	 * duct1 as source gives fwdLoss and duct2 gives revLoss. Any other duct gives null.
	 */
	public UnitDouble getLoss(final HvacDuct source) {
		if (source == duct1) {
			return fwdLoss;
		} else if (source == duct2) {
			return revLoss;
		}
		return null;
	}

	/**
	 * Returns null when the given duct is neither end.
	 */
	public HvacDuct otherDuct(final HvacDuct duct) {
		if (duct == duct1) {
			return duct2;
		} else if (duct == duct2) {
			return duct1;
		}
		return null;
	}

	public void getBridgedObjects(final Collection<IPyroObject> objs) {
		objs.add(node);
		objs.add(duct1);
		objs.add(duct2);
	}
}
