package eltabex.io.fds;

import java.io.Serializable;

import eltabex.FDSVersion;
import eltabex.Version;

/** How the FDS input is written: the FDS version it is for and the precision of its numbers. */
public class FDSRenderProps implements Serializable
{
	private static final long serialVersionUID = 1L;

	private FDSVersion d_version = Version.FDS_DESIGN;
	private int d_precision = 6;

	public FDSVersion getVersion()
	{
		return d_version;
	}

	public void setVersion(FDSVersion version)
	{
		d_version = version;
	}

	/** The number of significant digits numbers are written with. */
	public int getPrecision()
	{
		return d_precision;
	}

	public void setPrecision(int precision)
	{
		d_precision = precision;
	}
}
