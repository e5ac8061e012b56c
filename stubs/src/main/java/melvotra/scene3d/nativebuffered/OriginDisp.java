/*
 * Stand-in for the maker's native OpenGL renderer (melvotra.scene3d.nativebuffered), which is not rebuilt:
 * the scene is painted plainly with Java2D, the camera math is real.
 */
package melvotra.scene3d.nativebuffered;

import java.awt.Color;

import javax.vecmath.Point3d;

import melvotra.geometry.AABox;
import melvotra.io.nativexfer.INativeStream;

/** A cross marking the world origin in a 2D view, a fixed number of pixels long. */
public class OriginDisp extends ARenderable
{
	private static final double PIXELS = 30;
	private volatile Color d_color = Color.RED;

	public void setColor(Color c)
	{
		d_color = c;
		markNativeDirty();
	}

	@Override
	void paint(Painter painter)
	{
		Camera cam = painter.camera;
		double len = PIXELS / cam.pixelsPerUnit(cam.getRefDepth(), painter.ctx.height);
		int n = GridSnapperDisp.viewAxis(cam);
		for (int axis = 0; axis < 3; axis++)
		{
			if (axis == n)
				continue;
			double[] a = new double[3], b = new double[3];
			a[axis] = -len;
			b[axis] = len;
			painter.line(new Point3d(a), new Point3d(b), d_color, 2, 0x1FFFF);
		}
	}

	@Override
	void addBounds(AABox box)
	{
		// the mark has no extent of its own
	}

	@Override
	public void writeNativeData(INativeStream writer)
	{
		writer.writeBoolean(isVisible());
		writer.writeFloats(d_color.getComponents(new float[4]));
	}
}
