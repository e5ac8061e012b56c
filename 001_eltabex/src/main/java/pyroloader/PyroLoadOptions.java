package pyroloader;

import java.util.Set;

import javax.swing.JFrame;

import melvotra.geometry.objs.IGeom;

/** What the importing application asks of a {@link PyroLoader} load. */
public class PyroLoadOptions
{
	private String d_appName;
	private String d_installDir;
	private JFrame d_frame;
	private boolean d_cutHoles;
	private Set<Class<? extends IGeom>> d_geomTypes;

	/** Sets the importing application's name, install folder and the frame that owns the loader's dialogs. */
	public void setApplicationData(String appName, String installDir, JFrame frame)
	{
		d_appName = appName;
		d_installDir = installDir;
		d_frame = frame;
	}

	public String getAppName()
	{
		return d_appName;
	}

	public String getInstallDir()
	{
		return d_installDir;
	}

	public JFrame getFrame()
	{
		return d_frame;
	}

	/** Sets whether holes are cut out of the objects they pierce (and left out as objects). */
	public void setCutHoles(boolean cutHoles)
	{
		d_cutHoles = cutHoles;
	}

	public boolean isCutHoles()
	{
		return d_cutHoles;
	}

	/**
	 * Sets the geometry classes the application takes: the loader hands objects only with geometry of these
	 * (converting other geometry to one of them, or leaving the object out); null takes any.
	 */
	public void setSupportedGeomTypes(Set<Class<? extends IGeom>> types)
	{
		d_geomTypes = types;
	}

	public Set<Class<? extends IGeom>> getSupportedGeomTypes()
	{
		return d_geomTypes;
	}
}
