/*
 * Builds record-check rows with one overload per value type, so the row's type parameter follows
 * from the value's static type; the row's constructor is package-private.
 */
package eltabex.domain.auditing;

import melvotra.units.UnitDouble;

/** Makes the rows of a record check, by the type of the value compared. */
public final class FilterFactory
{
	private FilterFactory()
	{
	}

	public static ModelCheckFilter<UnitDouble> create(ModelCheck.Op op, String record, String field,
			ModelCheck.Condition condition, UnitDouble value)
	{
		return new ModelCheckFilter<>(op, record, field, condition, value);
	}

	/**
	 * A null value gives a row that matches no record.
	 */
	public static ModelCheckFilter<Double> create(ModelCheck.Op op, String record, String field,
			ModelCheck.Condition condition, Double value)
	{
		return new ModelCheckFilter<>(op, record, field, condition, value);
	}

	/**
	 * The int is boxed; numbers compare as doubles within a relative tolerance, so a record value
	 * 3.0 equals 3.
	 */
	public static ModelCheckFilter<Integer> create(ModelCheck.Op op, String record, String field,
			ModelCheck.Condition condition, int value)
	{
		return new ModelCheckFilter<>(op, record, field, condition, value);
	}

	/**
	 * Only EQ and NEQ can match a boolean row.
	 */
	public static ModelCheckFilter<Boolean> create(ModelCheck.Op op, String record, String field,
			ModelCheck.Condition condition, boolean value)
	{
		return new ModelCheckFilter<>(op, record, field, condition, value);
	}

	/**
	 * Compared as text ignoring case, so "inert" equals "INERT".
	 */
	public static ModelCheckFilter<String> create(ModelCheck.Op op, String record, String field,
			ModelCheck.Condition condition, String value)
	{
		return new ModelCheckFilter<>(op, record, field, condition, value);
	}
}
