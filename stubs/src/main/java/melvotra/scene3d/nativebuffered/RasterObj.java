/*
 * Stand-in for the maker's native OpenGL renderer (melvotra.scene3d.nativebuffered), which is not rebuilt:
 * the scene is painted plainly with Java2D, the camera math is real.
 */
package melvotra.scene3d.nativebuffered;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import melvotra.geometry.AABox;

/** An image placed in the world: its pixel (col, row) lies at transform * (col, height - row, 0). */
public class RasterObj extends Object3D
{
	private volatile NativeImageMgr.NativeImage d_image;
	private volatile Matrix4d d_xform = identity();
	private volatile double d_opacity = 1;
	private volatile boolean d_selected;

	private static Matrix4d identity()
	{
		Matrix4d m = new Matrix4d();
		m.setIdentity();
		return m;
	}

	public NativeImageMgr.NativeImage getImage()
	{
		return d_image;
	}

	public void setImage(NativeImageMgr.NativeImage image)
	{
		d_image = image;
	}

	public void setTransform(Matrix4d xform)
	{
		d_xform = xform == null ? identity() : new Matrix4d(xform);
	}

	public void setOpacity(double opacity)
	{
		d_opacity = opacity;
	}

	public void setSelected(boolean selected)
	{
		d_selected = selected;
	}

	public boolean isSelected()
	{
		return d_selected;
	}

	private Point3d[] corners(BufferedImage img)
	{
		Point3d[] c = {new Point3d(0, 0, 0), new Point3d(img.getWidth(), 0, 0), new Point3d(img.getWidth(), img.getHeight(), 0),
			new Point3d(0, img.getHeight(), 0)};
		for (Point3d p : c)
			d_xform.transform(p);
		return c;
	}

	@Override
	void paint(Painter painter)
	{
		NativeImageMgr.NativeImage image = d_image;
		if (image == null)
			return;
		BufferedImage img = image.getPixels();
		painter.image(img, img.getWidth(), img.getHeight(), d_xform, (float)d_opacity);
		if (d_selected)
			painter.polygon(List.<Point3d[]>of(corners(img)), null, new Color(255, 200, 40), 2);
	}

	@Override
	void addBounds(AABox box)
	{
		NativeImageMgr.NativeImage image = d_image;
		if (image != null)
			for (Point3d p : corners(image.getPixels()))
				box.add(p);
	}
}
