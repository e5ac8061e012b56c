/*
 * Stand-in for the maker's native OpenGL renderer (melvotra.scene3d.nativebuffered), which is not rebuilt:
 * the scene is painted plainly with Java2D, the camera math is real.
 */
package melvotra.scene3d.nativebuffered;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

/** Paints its own layers, like its render component's, at a chosen size into an image file. */
public class RenderFile
{
	private static final int MAX_SIZE = 8192;
	private final RenderComponent d_comp;
	private final RenderPanel d_root = new RenderPanel();
	private int d_width = 640, d_height = 480;

	public RenderFile(RenderComponent comp)
	{
		d_comp = comp;
	}

	public RenderPanel getRootPanel()
	{
		return d_root;
	}

	public Dimension getMaximumSize()
	{
		return new Dimension(MAX_SIZE, MAX_SIZE);
	}

	public void setSize(int width, int height)
	{
		d_width = width;
		d_height = height;
	}

	/** Writes the image; the file name's extension gives the format (png, jpg, bmp, gif ...). */
	public void writeFile(String filename)
	{
		BufferedImage img = new BufferedImage(d_width, d_height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(java.awt.Color.BLACK);
		g.fillRect(0, 0, d_width, d_height);
		d_root.paint(g, new RenderContext(d_comp, d_width, d_height));
		g.dispose();
		int dot = filename.lastIndexOf('.');
		String format = dot >= 0 ? filename.substring(dot + 1).toLowerCase() : "png";
		try
		{
			if (!ImageIO.write(img, format.equals("jpeg") ? "jpg" : format, new File(filename)))
				ImageIO.write(img, "png", new File(filename));
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}
}
