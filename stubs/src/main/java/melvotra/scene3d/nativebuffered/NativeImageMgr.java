/*
 * Stand-in for the maker's native OpenGL renderer (melvotra.scene3d.nativebuffered), which is not rebuilt:
 * the scene is painted plainly with Java2D, the camera math is real.
 */
package melvotra.scene3d.nativebuffered;

import java.awt.image.BufferedImage;
import java.util.Map;
import java.util.WeakHashMap;

import melvotra.image.IImage;

/** Keeps one device image per image. */
public class NativeImageMgr
{
	private static final Map<IImage, NativeImage> s_images = new WeakHashMap<>();

	private NativeImageMgr()
	{
	}

	/** An image prepared for painting. */
	public static final class NativeImage
	{
		private final IImage d_base;
		private BufferedImage d_pixels;

		private NativeImage(IImage base)
		{
			d_base = base;
		}

		public IImage getBaseImage()
		{
			return d_base;
		}

		synchronized BufferedImage getPixels()
		{
			if (d_pixels == null)
				d_pixels = d_base.toBufferedImage();
			return d_pixels;
		}
	}

	public static synchronized NativeImage getImage(IImage image)
	{
		return s_images.computeIfAbsent(image, NativeImage::new);
	}
}
