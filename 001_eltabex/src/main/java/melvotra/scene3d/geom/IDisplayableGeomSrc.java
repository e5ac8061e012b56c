package melvotra.scene3d.geom;

import melvotra.geometry.AABox;

/** An object that shows as display geometry in a 3D scene. */
public interface IDisplayableGeomSrc
{
	DisplayGeom getDisplayGeom(IDisplayProps props);

	boolean isVisible();

	void setVisible(boolean visible);

	AABox getBounds();
}
