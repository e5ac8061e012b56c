package eltabex.domain.appearance;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import eltabex.domain.NamedPyroObject;
import eltabex.geom.Geometry;

import melvotra.image.IImage;
import melvotra.io.FilenameManager;
import melvotra.scene3d.geom.IAdvancedMaterial;
import melvotra.scene3d.geom.IMatAttrs;
import melvotra.scene3d.geom.MatAttrs;
import melvotra.scene3d.geom.MatChannel;
import melvotra.scene3d.geom.MatFile;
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

	/**
	 * Reads an appearance from its file (XML properties); it is named after the file, and its texture image is
	 * a file in the same folder.
	 */
	public static Material load(File dir, String fileName) throws IOException
	{
		MatFile file = MatFile.read(dir, fileName, MaterialDB::loadImage);
		Material mat = new Material(FilenameManager.splitFilename(fileName)[0], file.attrs);
		mat.d_width = new UnitDouble(file.width, Geometry.LU);
		mat.d_height = new UnitDouble(file.height, Geometry.LU);
		return mat;
	}

	/** Writes the appearance to a file; its texture is named by its image's file name. */
	public void save(File dir, String fileName) throws IOException
	{
		new MatFile(d_attrs, d_width.getValue(Geometry.LU), d_height.getValue(Geometry.LU)).write(dir, fileName, getName());
	}
}
