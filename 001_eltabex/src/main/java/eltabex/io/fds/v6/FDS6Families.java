package eltabex.io.fds.v6;

import java.util.List;

import eltabex.io.fds.FDSFamily;

/** The families of FDS 6 records, in the order they are written (and read). */
public final class FDS6Families
{
	private static final SettingsFamily s_settings = new SettingsFamily();

	private static final List<FDSFamily> s_families = List.of(
			s_settings,
			new MeshFamily(),
			new SpecFamily(),
			new ReacFamily(),
			new MatlFamily(),
			new SurfFamily(),
			new PartFamily(),
			new PropFamily(),
			new DevcFamily(),
			new CtrlFamily(),
			new ZoneFamily(),
			new GeomFamily(),
			new HvacFamily(),
			new OutputFamily());

	private FDS6Families()
	{
	}

	/** The families in FDS order. */
	public static List<FDSFamily> families()
	{
		return s_families;
	}

	/** Whether the family writes the model's settings (HEAD, TIME, MISC, ...) rather than objects. */
	public static boolean isSettings(FDSFamily family)
	{
		return family == s_settings;
	}
}
