/*
 * Lists five FDS versions as major, minor and patch numbers; toString joins them with dots, so
 * V6_9_1 prints as 6.9.1.
 */
package eltabex;

/** The FDS versions whose input EltaBex writes. */
public enum FDSVersion
{
	V6_7_0(6, 7, 0),
	V6_7_9(6, 7, 9),
	V6_8_0(6, 8, 0),
	V6_9_1(6, 9, 1),
	V7_0_0(7, 0, 0);

	public final int major;
	public final int minor;
	public final int patch;

	private FDSVersion(int major, int minor, int patch)
	{
		this.major = major;
		this.minor = minor;
		this.patch = patch;
	}

	@Override
	public String toString()
	{
		return major + "." + minor + "." + patch;
	}
}
