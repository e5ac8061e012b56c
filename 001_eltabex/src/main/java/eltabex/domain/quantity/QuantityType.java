package eltabex.domain.quantity;

/** Where a quantity is measured. */
public enum QuantityType
{
	/** In the gas: at a point, on a plane or in a volume. */
	GAS,
	/** On or in a solid surface. */
	SOLID,
	/** Of the particles. */
	PARTICLE,
	/** In an HVAC duct or node. */
	HVAC,
	/** Of the whole simulation (time, controls). */
	GENERAL
}
