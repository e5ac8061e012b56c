package eltabex.domain.auditing;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import eltabex.io.fds.FDSRenderRecord;

import melvotra.units.UnitDouble;

/**
 * One row of a record check: the records of a type (e.g. OBST) whose field compares to the value as the
 * condition says, joined to the rows before by AND or OR. Made by {@link FilterFactory}.
 *
 * @param <T> the type of the value: UnitDouble, Double, Integer, Boolean or String.
 */
public class ModelCheckFilter<T> implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** Relative tolerance of numbers compared as equal. */
	private static final double EPS = 1e-9;

	private final ModelCheck.Op d_op;
	private final String d_record;
	private final String d_field;
	private final ModelCheck.Condition d_condition;
	private final T d_value;

	ModelCheckFilter(ModelCheck.Op op, String record, String field, ModelCheck.Condition condition, T value)
	{
		d_op = op;
		d_record = record;
		d_field = field;
		d_condition = condition;
		d_value = value;
	}

	public ModelCheck.Op getOp()
	{
		return d_op;
	}

	/** The FDS record type, e.g. OBST. */
	public String getRecord()
	{
		return d_record;
	}

	/** The FDS parameter compared. */
	public String getField()
	{
		return d_field;
	}

	public ModelCheck.Condition getCondition()
	{
		return d_condition;
	}

	public T getValue()
	{
		return d_value;
	}

	/** The records of the type whose field meets the condition; a record not giving the field does not. */
	public Collection<FDSRenderRecord> filter(Collection<FDSRenderRecord> records)
	{
		List<FDSRenderRecord> result = new ArrayList<>();
		for (FDSRenderRecord record : records)
		{
			if (d_record.equalsIgnoreCase(record.getType()) && matches(record.getValue(d_field)))
			{
				result.add(record);
			}
		}
		return result;
	}

	/** Whether the record's value compares to this filter's value as the condition says. */
	boolean matches(Object recValue)
	{
		if (recValue == null || d_value == null)
		{
			return false;
		}
		int cmp;
		if (d_value instanceof UnitDouble val && recValue instanceof UnitDouble rv)
		{
			cmp = compare(rv.getValue(val.getUnit()), val.getValue(val.getUnit()));
		}
		else if (d_value instanceof Number val && recValue instanceof Number rv)
		{
			cmp = compare(rv.doubleValue(), val.doubleValue());
		}
		else if (d_value instanceof Boolean val && recValue instanceof Boolean rv)
		{
			if (d_condition != ModelCheck.Condition.EQ && d_condition != ModelCheck.Condition.NEQ)
			{
				return false;
			}
			cmp = rv.equals(val) ? 0 : 1;
		}
		else
		{
			cmp = recValue.toString().compareToIgnoreCase(d_value.toString());
		}
		return switch (d_condition)
		{
			case EQ -> cmp == 0;
			case NEQ -> cmp != 0;
			case LT -> cmp < 0;
			case GT -> cmp > 0;
			case LTE -> cmp <= 0;
			case GTE -> cmp >= 0;
		};
	}

	private static int compare(double a, double b)
	{
		double tol = EPS * Math.max(1, Math.max(Math.abs(a), Math.abs(b)));
		return Math.abs(a - b) <= tol ? 0 : Double.compare(a, b);
	}
}
