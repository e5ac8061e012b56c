package eltabex.io.fds.v6;

import java.util.List;

import eltabex.io.fds.FDSFamily;
import eltabex.io.fds.FDSWriteContext;

/**
 * A family of the objects of one type.
 *
 * @param <T> the type of the objects written.
 */
abstract class AFamily<T> implements FDSFamily
{
	private final Class<T> d_type;
	private final List<String> d_groups;

	AFamily(Class<T> type, String... groups)
	{
		d_type = type;
		d_groups = List.of(groups);
	}

	@Override
	public List<String> getGroups()
	{
		return d_groups;
	}

	@Override
	public boolean accepts(Object obj)
	{
		return d_type.isInstance(obj);
	}

	@Override
	public void write(FDSWriteContext ctx, Object obj)
	{
		if (d_type.isInstance(obj))
		{
			writeObj(ctx, d_type.cast(obj));
		}
	}

	/** Writes the object's records. */
	abstract void writeObj(FDSWriteContext ctx, T obj);
}
