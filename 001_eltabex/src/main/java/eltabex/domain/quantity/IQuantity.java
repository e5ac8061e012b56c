package eltabex.domain.quantity;

/**
 * What a device, slice or other output measures: a {@link Quantity} taken of no objects, or an
 * {@link ObjectQuantity} (a quantity with the objects it is taken of).
 */
public interface IQuantity
{
	/** The quantity measured. */
	Quantity get();

	/** The text the quantity shows as, e.g. <tt>VOLUME FRACTION (CARBON DIOXIDE)</tt>. */
	String getDescription();
}
