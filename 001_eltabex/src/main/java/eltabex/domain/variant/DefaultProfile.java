/*
 * A variant profile of type DEFAULT whose starting value is Variant.def(), so no constant or ramp
 * is set.
 */
package eltabex.domain.variant;

/** The value is left to FDS's default. */
public class DefaultProfile extends VariantProfile.Profile
{
	private static final long serialVersionUID = 1L;

	public DefaultProfile(String name)
	{
		super(name);
	}

	@Override
	public Variant.Type getType()
	{
		return Variant.Type.DEFAULT;
	}

	@Override
	public Variant getDefault()
	{
		return Variant.def();
	}
}
