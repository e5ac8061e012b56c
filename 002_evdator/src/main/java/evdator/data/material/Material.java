package evdator.data.material;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.jscience.physics.units.SI;

import melvotra.image.IImage;
import melvotra.io.FilenameManager;
import melvotra.scene3d.geom.IAdvancedMaterial;
import melvotra.scene3d.geom.IMatAttrs;
import melvotra.scene3d.geom.MatAttrs;
import melvotra.scene3d.geom.MatChannel;
import melvotra.scene3d.geom.Texture;
import melvotra.units.UnitDouble;
import melvotra.util.Sets;

import evdator.data.ICompElement;
import evdator.data.NamedMerlinObj;
import evdator.geom.Geometry;

/**
 * An appearance given to faces: colour, opacity and texture, with the size one repeat of the texture
 * covers. Kept in the model's {@link MaterialDB}; a material of the database is also stored as a file.
 */
public class Material extends NamedMerlinObj implements ICompElement, IAdvancedMaterial
{
	private static final long serialVersionUID = 1L;

	public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(NAME);
	private static final UnitDouble DEF_SIZE = new UnitDouble(1.0, SI.METER);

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
		return attrs instanceof MatAttrs m ? m : new MatAttrs().mergeWith(attrs, IMatAttrs.ALL);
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

	@Override
	public Set<Object> getPropTypes(int options)
	{
		return PROP_TYPES;
	}

	@Override
	public Object getProperty(Object key)
	{
		return key == NAME ? getName() : NOT_SUPPORTED;
	}

	@Override
	public <T> void setProperty(Object key, T value)
	{
		if(key == NAME)
			setName((String)value);
	}

	/** Same name and the same appearance (textures compared by their image data). */
	@Override
	public boolean surrogateEquals(Object other)
	{
		return other instanceof Material m && contentKey().equals(m.contentKey());
	}

	private List<Object> contentKey()
	{
		Texture tex = d_attrs.getTexture(MatChannel.DIFFUSE);
		return Arrays.asList(getName(), d_attrs.getColor(MatChannel.DIFFUSE), d_attrs.getOpacity(),
			tex == null ? null : tex.image.makeHashable(), tex == null ? null : tex.uvSet, d_width, d_height);
	}

	@Override
	public Material clone()
	{
		Material clone = (Material)super.clone();
		clone.d_attrs = d_attrs.clone();
		return clone;
	}

	// ==== material files ====

	private static final String COLOR = "color", OPACITY = "opacity", TEXTURE = "texture", UVSET = "uvset",
		WIDTH = "width", HEIGHT = "height";

	/** Reads the material from its file; the material is named after the file. */
	public static Material load(File dir, String fileName) throws IOException
	{
		Properties p = new Properties();
		try(InputStream in = new FileInputStream(new File(dir, fileName)))
		{
			p.loadFromXML(in);
		}
		MatAttrs attrs = new MatAttrs();
		try
		{
			attrs.setColor(MatChannel.DIFFUSE, new Color((int)Long.parseLong(p.getProperty(COLOR, "ffffffff"), 16), true));
			attrs.setOpacity(Double.parseDouble(p.getProperty(OPACITY, "1")));
			String tex = p.getProperty(TEXTURE);
			if(tex != null)
			{
				IImage img = MaterialDB.loadImage(new File(dir, tex).getPath());
				if(img == null)
					throw new IOException("Missing texture image " + tex);
				attrs.setTexture(MatChannel.DIFFUSE, Texture.repeated(img, p.getProperty(UVSET)));
			}
			Material mat = new Material(FilenameManager.splitFilename(fileName)[0], attrs);
			mat.d_width = new UnitDouble(Double.parseDouble(p.getProperty(WIDTH, "1")), Geometry.LENGTH_UNIT);
			mat.d_height = new UnitDouble(Double.parseDouble(p.getProperty(HEIGHT, "1")), Geometry.LENGTH_UNIT);
			return mat;
		}
		catch(NumberFormatException e)
		{
			throw new IOException("Invalid material file " + fileName, e);
		}
	}

	/** Writes the material to a file; a texture is referred to by its image's file name in the same folder. */
	public void save(File dir, String fileName) throws IOException
	{
		Properties p = new Properties();
		p.setProperty(COLOR, Integer.toHexString(d_attrs.getColor(MatChannel.DIFFUSE).getRGB()));
		p.setProperty(OPACITY, Double.toString(d_attrs.getOpacity()));
		Texture tex = d_attrs.getTexture(MatChannel.DIFFUSE);
		if(tex != null)
		{
			p.setProperty(TEXTURE, new File(tex.image.getFilename()).getName());
			if(tex.uvSet != null)
				p.setProperty(UVSET, tex.uvSet);
		}
		p.setProperty(WIDTH, Double.toString(d_width.getValue(Geometry.LENGTH_UNIT)));
		p.setProperty(HEIGHT, Double.toString(d_height.getValue(Geometry.LENGTH_UNIT)));
		try(OutputStream out = new FileOutputStream(new File(dir, fileName)))
		{
			p.storeToXML(out, getName());
		}
	}
}
