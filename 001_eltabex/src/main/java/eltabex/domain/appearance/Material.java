package eltabex.domain.appearance;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

import eltabex.domain.NamedPyroObject;
import eltabex.geom.Geometry;

import melvotra.image.IImage;
import melvotra.io.FilenameManager;
import melvotra.scene3d.geom.IAdvancedMaterial;
import melvotra.scene3d.geom.IMatAttrs;
import melvotra.scene3d.geom.MatAttrs;
import melvotra.scene3d.geom.MatChannel;
import melvotra.scene3d.geom.MatUtil;
import melvotra.scene3d.geom.Texture;
import melvotra.units.UnitDouble;

/**
 * An appearance given to surfaces and imported geometry: color, opacity and texture, with the size one repeat
 * of the texture covers (FDS TEXTURE_WIDTH, TEXTURE_HEIGHT). Kept in the model's {@link MaterialDB}; an
 * appearance of the library is also stored as a file.
 */
public class Material extends NamedPyroObject implements IAdvancedMaterial
{
	private static final long serialVersionUID = 1L;

	private static final UnitDouble DEF_SIZE = new UnitDouble(1.0, Geometry.LU);

	private MatAttrs d_attrs;
	private UnitDouble d_width = DEF_SIZE;
	private UnitDouble d_height = DEF_SIZE;

	public Material(String name, IMatAttrs attrs)
	{
		super(name);
		d_attrs = toMatAttrs(attrs);
	}

	private static MatAttrs toMatAttrs(IMatAttrs attrs)
	{
		return attrs instanceof MatAttrs m ? m.clone() : new MatAttrs().mergeWith(attrs, IMatAttrs.ALL);
	}

	@Override
	public IMatAttrs getAttributes()
	{
		return d_attrs;
	}

	public void setAttributes(IMatAttrs attrs)
	{
		d_attrs = toMatAttrs(attrs);
		changedEvt();
	}

	/** The width one repeat of the texture covers. */
	public UnitDouble getWidth()
	{
		return d_width;
	}

	/** The height one repeat of the texture covers. */
	public UnitDouble getHeight()
	{
		return d_height;
	}

	public void setSize(UnitDouble width, UnitDouble height)
	{
		d_width = width;
		d_height = height;
		changedEvt();
	}

	/** The images of the textures, in the order of the channels. */
	public List<IImage> getImages()
	{
		List<IImage> images = new ArrayList<>();
		for (MatChannel ch : MatChannel.values())
		{
			Texture tex = d_attrs.getTexture(ch);
			if (tex != null)
			{
				images.add(tex.image);
			}
		}
		return images;
	}

	/** Gives the textures other images: one a texture, in the order of {@link #getImages()}. */
	public void setImages(List<IImage> images)
	{
		MatAttrs attrs = d_attrs.clone();
		Iterator<IImage> it = images.iterator();
		for (MatChannel ch : MatChannel.values())
		{
			Texture tex = attrs.getTexture(ch);
			if (tex != null && it.hasNext())
			{
				attrs.setTexture(ch, Texture.repeated(it.next(), tex.uvSet));
			}
		}
		d_attrs = attrs;
		changedEvt();
	}

	/** Whether the other has the same name and looks the same (textures compared by their image files). */
	public boolean pseudoEquals(Material other)
	{
		return other != null && Objects.equals(getName(), other.getName()) && contentKey().equals(other.contentKey());
	}

	/** What {@link #pseudoEquals} compares besides the name. */
	List<Object> contentKey()
	{
		return Arrays.asList(MatUtil.makeImagesHashable(d_attrs), d_width, d_height);
	}

	@Override
	public boolean isEquiv(Object obj)
	{
		return obj instanceof Material m && pseudoEquals(m);
	}

	@Override
	public Material clone()
	{
		Material clone = (Material) super.clone();
		clone.d_attrs = d_attrs.clone();
		return clone;
	}

	// ==== appearance files ====

	private static final String COLOR = "color", OPACITY = "opacity", TEXTURE = "texture", UVSET = "uvset",
			WIDTH = "width", HEIGHT = "height";

	/**
	 * Reads an appearance from its file (XML properties); it is named after the file, and its texture image is
	 * a file in the same folder.
	 */
	public static Material load(File dir, String fileName) throws IOException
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
				IImage img = MaterialDB.loadImage(new File(dir, tex).getPath());
				if (img == null)
				{
					throw new IOException("Missing texture image " + tex);
				}
				attrs.setTexture(MatChannel.DIFFUSE, Texture.repeated(img, p.getProperty(UVSET)));
			}
			Material mat = new Material(FilenameManager.splitFilename(fileName)[0], attrs);
			mat.d_width = new UnitDouble(Double.parseDouble(p.getProperty(WIDTH, "1")), Geometry.LU);
			mat.d_height = new UnitDouble(Double.parseDouble(p.getProperty(HEIGHT, "1")), Geometry.LU);
			return mat;
		}
		catch (NumberFormatException e)
		{
			throw new IOException("Invalid appearance file " + fileName, e);
		}
	}

	/** Writes the appearance to a file; its texture is named by its image's file name. */
	public void save(File dir, String fileName) throws IOException
	{
		Properties p = new Properties();
		p.setProperty(COLOR, Integer.toHexString(d_attrs.getColor(MatChannel.DIFFUSE).getRGB()));
		p.setProperty(OPACITY, Double.toString(d_attrs.getOpacity()));
		Texture tex = d_attrs.getTexture(MatChannel.DIFFUSE);
		if (tex != null)
		{
			p.setProperty(TEXTURE, new File(tex.image.getFilename()).getName());
			if (tex.uvSet != null)
			{
				p.setProperty(UVSET, tex.uvSet);
			}
		}
		p.setProperty(WIDTH, Double.toString(d_width.getValue(Geometry.LU)));
		p.setProperty(HEIGHT, Double.toString(d_height.getValue(Geometry.LU)));
		try (OutputStream out = new FileOutputStream(new File(dir, fileName)))
		{
			p.storeToXML(out, getName());
		}
	}
}
