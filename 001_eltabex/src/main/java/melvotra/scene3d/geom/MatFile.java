package melvotra.scene3d.geom;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.function.Function;

import melvotra.image.IImage;

/**
 * The file of a material (an appearance): its color, opacity, texture image (a file of the same folder) and
 * the size its texture covers, as XML properties.
 */
public final class MatFile
{
	private static final String COLOR = "color", OPACITY = "opacity", TEXTURE = "texture", UVSET = "uvset",
			WIDTH = "width", HEIGHT = "height";

	public final MatAttrs attrs;
	/** The size the texture covers, in meters. */
	public final double width, height;

	public MatFile(MatAttrs attrs, double width, double height)
	{
		this.attrs = attrs;
		this.width = width;
		this.height = height;
	}

	/** Reads the file; loadImage gives the image of a path (null if it cannot be read). */
	public static MatFile read(File dir, String fileName, Function<String, IImage> loadImage) throws IOException
	{
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(new File(dir, fileName)))
		{
			p.loadFromXML(in);
		}
		try
		{
			MatAttrs attrs = new MatAttrs();
			attrs.setColor(MatChannel.DIFFUSE, new Color((int) Long.parseLong(p.getProperty(COLOR, "ffffffff"), 16), true));
			attrs.setOpacity(Double.parseDouble(p.getProperty(OPACITY, "1")));
			String tex = p.getProperty(TEXTURE);
			if (tex != null)
			{
				IImage img = loadImage.apply(new File(dir, tex).getPath());
				if (img == null)
				{
					throw new IOException("Missing texture image " + tex);
				}
				attrs.setTexture(MatChannel.DIFFUSE, Texture.repeated(img, p.getProperty(UVSET)));
			}
			return new MatFile(attrs, Double.parseDouble(p.getProperty(WIDTH, "1")), Double.parseDouble(p.getProperty(HEIGHT, "1")));
		}
		catch (NumberFormatException e)
		{
			throw new IOException("Invalid material file " + fileName, e);
		}
	}

	/** Writes the file; the texture is named by its image's file name. */
	public void write(File dir, String fileName, String comment) throws IOException
	{
		Properties p = new Properties();
		p.setProperty(COLOR, Integer.toHexString(attrs.getColor(MatChannel.DIFFUSE).getRGB()));
		p.setProperty(OPACITY, Double.toString(attrs.getOpacity()));
		Texture tex = attrs.getTexture(MatChannel.DIFFUSE);
		if (tex != null)
		{
			p.setProperty(TEXTURE, new File(tex.image.getFilename()).getName());
			if (tex.uvSet != null)
			{
				p.setProperty(UVSET, tex.uvSet);
			}
		}
		p.setProperty(WIDTH, Double.toString(width));
		p.setProperty(HEIGHT, Double.toString(height));
		try (OutputStream out = new FileOutputStream(new File(dir, fileName)))
		{
			p.storeToXML(out, comment);
		}
	}
}
