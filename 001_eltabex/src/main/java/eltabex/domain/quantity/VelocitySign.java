package eltabex.domain.quantity;

import eltabex.Intl;

/** The sign a velocity magnitude is given (FDS <tt>VELO_INDEX</tt>). */
public enum VelocitySign
{
	ALWAYS_POSITIVE(0, Intl.intl("Always positive")),
	SIGN_OF_U(1, Intl.intl("Sign of U-Velocity")),
	SIGN_OF_V(2, Intl.intl("Sign of V-Velocity")),
	SIGN_OF_W(3, Intl.intl("Sign of W-Velocity"));

	/** The FDS <tt>VELO_INDEX</tt>. */
	public final int veloIndex;
	private final String d_desc;

	VelocitySign(int veloIndex, String desc)
	{
		this.veloIndex = veloIndex;
		d_desc = desc;
	}

	/** The sign of the given FDS <tt>VELO_INDEX</tt>. */
	public static VelocitySign fromVeloIndex(int index)
	{
		for (VelocitySign sign : values())
		{
			if (sign.veloIndex == index)
			{
				return sign;
			}
		}
		return ALWAYS_POSITIVE;
	}

	@Override
	public String toString()
	{
		return d_desc;
	}
}
