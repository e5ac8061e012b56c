package eltabex.domain.variant;

import java.io.Serializable;
import java.util.List;

/**
 * The kinds of {@link Variant} a value may take (FDS default, constant, ramp, ...), each as a profile an
 * editor offers; the first profile gives the value's default.
 */
public class VariantProfile implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** One kind of variant a value may take, with the name it is offered under. */
	public abstract static class Profile implements Serializable
	{
		private static final long serialVersionUID = 1L;

		private final String d_name;

		protected Profile(String name)
		{
			d_name = name;
		}

		public String getName()
		{
			return d_name;
		}

		/** The kind of variant of this profile. */
		public abstract Variant.Type getType();

		/** The variant a value of this profile starts with. */
		public abstract Variant getDefault();

		/** True if the variant is of this profile. */
		public boolean accepts(Variant v)
		{
			return v != null && v.getType() == getType();
		}

		@Override
		public String toString()
		{
			return d_name;
		}
	}

	private final List<Profile> d_profiles;

	public VariantProfile(Profile... profiles)
	{
		if (profiles.length == 0)
		{
			throw new IllegalArgumentException("A value needs one profile at least");
		}
		d_profiles = List.of(profiles);
	}

	public List<Profile> getProfiles()
	{
		return d_profiles;
	}

	/** The default of the first profile. */
	public Variant getDefault()
	{
		return d_profiles.get(0).getDefault();
	}

	/** The profile the variant is of, or null if none is. */
	public Profile getProfile(Variant v)
	{
		for (Profile p : d_profiles)
		{
			if (p.accepts(v))
			{
				return p;
			}
		}
		return null;
	}

	/** True if the variant is of one of the profiles. */
	public boolean accepts(Variant v)
	{
		return getProfile(v) != null;
	}
}
