package evdator.data.material;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.jscience.physics.units.SI;

import melvotra.io.FilenameManager;
import melvotra.scene3d.geom.IAdvancedMaterial;
import melvotra.scene3d.geom.IMatAttrs;
import melvotra.scene3d.geom.MatAttrs;
import melvotra.scene3d.geom.MatChannel;
import melvotra.scene3d.geom.MatFile;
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

	/** Reads the material from its file; the material is named after the file. */
	public static Material load(File dir, String fileName) throws IOException
	{
		MatFile file = MatFile.read(dir, fileName, MaterialDB::loadImage);
		Material mat = new Material(FilenameManager.splitFilename(fileName)[0], file.attrs);
		mat.d_width = new UnitDouble(file.width, Geometry.LENGTH_UNIT);
		mat.d_height = new UnitDouble(file.height, Geometry.LENGTH_UNIT);
		return mat;
	}

	/** Writes the material to a file; a texture is referred to by its image's file name in the same folder. */
	public void save(File dir, String fileName) throws IOException
	{
		new MatFile(d_attrs, d_width.getValue(Geometry.LENGTH_UNIT), d_height.getValue(Geometry.LENGTH_UNIT)).write(dir, fileName, getName());
	}
}
