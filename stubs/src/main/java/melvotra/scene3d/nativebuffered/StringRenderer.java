/*
 * Stand-in for the maker's native OpenGL renderer (melvotra.scene3d.nativebuffered), which is not rebuilt:
 * the scene is painted plainly with Java2D, the camera math is real.
 */
package melvotra.scene3d.nativebuffered;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;

/** A text label at a world point, drawn in the style of its text renderer. */
public class StringRenderer extends Object3D
{
	private volatile TextRenderer d_renderer = new TextRenderer();
	private volatile String d_text = "";
	private volatile Point3d d_loc = new Point3d();

	public void setRenderer(TextRenderer renderer)
	{
		d_renderer = renderer;
	}

	public void setString(String text)
	{
		d_text = text;
	}

	/** @param offset world offset of the label from loc, null for none */
	public void setLocation(Point3d loc, Vector3d offset)
	{
		Point3d p = new Point3d(loc);
		if (offset != null)
			p.add(offset);
		d_loc = p;
	}

	@Override
	void paint(Painter painter)
	{
		painter.text(d_loc, d_text, d_renderer);
	}

	@Override
	void addBounds(AABox box)
	{
		box.add(d_loc);
	}
}
