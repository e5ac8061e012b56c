package eltabex.io.fds;

import eltabex.PyroMod;

/** Makes the readers and writers of FDS input files. */
public final class FDS
{
	private FDS()
	{
	}

	/** A reader of FDS input files of the major version (6; FDS 7 input is read as FDS 6). */
	public static FDSParser newParser(int majorVersion)
	{
		return new FDSParser(majorVersion);
	}

	/** A writer of the model as FDS input. */
	public static FDSRenderer newRenderer(PyroMod pyroMod, FDSRenderProps props, FDSRenderer.RENDER_ORIGIN origin)
	{
		return new FDSRenderer(pyroMod, props, origin);
	}
}
