package eltabex.domain.boundcond.surf;

/**
 * The surface descriptions without parameters: a surface of one of these kinds is fully described by the
 * kind. Two descriptions of the same kind are equal.
 */
public abstract class SurfDescStatic implements ISurfDesc
{
	private static final long serialVersionUID = 1L;

	private SurfDescStatic()
	{
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj != null && obj.getClass() == getClass();
	}

	@Override
	public int hashCode()
	{
		return getClass().getName().hashCode();
	}

	/** A solid surface at the ambient temperature that exchanges no heat (FDS INERT). */
	public static final class Inert extends SurfDescStatic
	{
		private static final long serialVersionUID = 1L;
	}

	/** A passive opening to the outside (FDS OPEN). */
	public static final class Open extends SurfDescStatic
	{
		private static final long serialVersionUID = 1L;
	}

	/** A symmetry plane (FDS MIRROR). */
	public static final class Mirror extends SurfDescStatic
	{
		private static final long serialVersionUID = 1L;
	}

	/** A boundary whose flow leaves through the opposite boundary (FDS PERIODIC). */
	public static final class Periodic extends SurfDescStatic
	{
		private static final long serialVersionUID = 1L;
	}

	/** The connection of an HVAC system (FDS HVAC). */
	public static final class Hvac extends SurfDescStatic
	{
		private static final long serialVersionUID = 1L;
	}

	/** A solid surface through which no heat passes (written with ADIABATIC=.TRUE.). */
	public static final class Adiabatic extends SurfDescStatic
	{
		private static final long serialVersionUID = 1L;
	}
}
