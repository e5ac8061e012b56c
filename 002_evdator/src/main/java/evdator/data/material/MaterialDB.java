package evdator.data.material;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.stage.FileChooser.ExtensionFilter;

import melvotra.image.IImage;
import melvotra.image.Image;
import melvotra.image.ImageManager;
import melvotra.io.FilenameManager;
import melvotra.scene3d.geom.MatAttrs;
import melvotra.scene3d.geom.MatChannel;
import melvotra.scene3d.geom.Texture;
import melvotra.scene3d.gui.materialdlg.IMaterialDB;
import melvotra.util.FileFilters;

import evdator.data.ICompElement;
import evdator.data.Composite;

/**
 * The materials of a model. Permanent materials come from the material database, the files in the
 * "textures" folder of the library folder (one XML file per material, next to its texture images); local
 * materials belong to the model only. A model is saved with its local materials and the permanent ones it
 * uses; on loading, those equal to a database material take its place.
 */
public class MaterialDB extends Composite<Material> implements IMaterialDB
{
	private static final long serialVersionUID = 1L;
	private static final Logger LOGGER = Logger.getLogger(MaterialDB.class.getName());

	public static final String TEX_DIR_NAME = "textures";
	private static final String INFO_EXTN = "xml";
	/** Image loading options: kept in memory and checked to be an image. */
	public static final int FS_OPTIONS = ImageManager.CACHE | ImageManager.VERIFY;

	/** The library folder; null if there is no database. */
	private final transient File d_libDir;
	/** For each material, true if it is local. */
	private transient Map<Material, Boolean> d_local = new IdentityHashMap<>();

	public MaterialDB(File libDir, String name)
	{
		super(name);
		d_libDir = libDir;
	}

	/** The folder of the database's material files, null if there is no database. */
	public File getTexDir()
	{
		return d_libDir == null ? null : new File(d_libDir, TEX_DIR_NAME);
	}

	public boolean isLocal(Material mat)
	{
		return Boolean.TRUE.equals(d_local.get(mat));
	}

	public boolean isPermanent(Material mat)
	{
		return Boolean.FALSE.equals(d_local.get(mat));
	}

	/** Reloads the permanent materials from the database folder. */
	public void scan()
	{
		pauseUpdates();
		for(Material mat : getMembers(Material.class))
			if(isPermanent(mat))
				remove(mat, false);
		File texDir = getTexDir();
		File[] files = texDir == null ? null
			: texDir.listFiles((dir, name) -> FilenameManager.getExtension(name).equalsIgnoreCase(INFO_EXTN));
		if(files != null)
			for(File file : files)
			{
				try
				{
					add(Material.load(texDir, file.getName()), false);
				}
				catch(IOException e)
				{
					LOGGER.log(Level.WARNING, "Could not load material " + file, e);
				}
			}
		resumeUpdates();
	}

	/** Adds a local material. */
	@Override
	public void add(ICompElement obj)
	{
		if(obj instanceof Material mat)
			add(mat, true);
	}

	protected void add(Material mat, boolean local)
	{
		super.add(mat);
		d_local.put(mat, local);
	}

	@Override
	public boolean remove(ICompElement obj)
	{
		return obj instanceof Material mat && remove(mat, true);
	}

	/** Removes the material; with deleteFiles the file of a permanent material is deleted too. */
	public boolean remove(Material mat, boolean deleteFiles)
	{
		if(!super.remove(mat))
			return false;
		Boolean local = d_local.remove(mat);
		if(deleteFiles && Boolean.FALSE.equals(local))
			getPropsFile(mat).delete();
		return true;
	}

	@Override
	public void clear()
	{
		super.clear();
		d_local.clear();
	}

	/** Removes the local materials. */
	public void reset()
	{
		pauseUpdates();
		for(Material mat : getMembers(Material.class))
			if(isLocal(mat))
				remove(mat, false);
		resumeUpdates();
	}

	/**
	 * Takes the materials of another model's database (as loaded from its file) in place of this one's
	 * local materials: one equal to a permanent material replaces it and is permanent.
	 */
	public void loadFrom(MaterialDB db)
	{
		pauseUpdates();
		reset();
		for(Material mat : db.getMembers(Material.class))
		{
			if(!db.isLocal(mat))
				continue;
			Material existing = getMembers(Material.class).stream().filter(mat::surrogateEquals).findFirst().orElse(null);
			if(existing != null)
				remove(existing, false);
			add(mat, existing == null);
		}
		resumeUpdates();
	}

	/** Writes a changed permanent material back to its file. */
	public void updateFile(Material mat) throws IOException
	{
		if(isPermanent(mat))
			saveDBMat(mat);
	}

	/**
	 * Makes a local material permanent: its texture image is copied into the database folder and the
	 * material is written there (renamed if the name is taken).
	 * @return false if the material was not local
	 */
	public boolean importToDB(Material mat) throws IOException
	{
		if(!isLocal(mat))
			return false;
		File texDir = getTexDir();
		if(texDir == null)
			throw new IOException("No material database");
		texDir.mkdirs();
		Texture tex = mat.getAttributes().getTexture(MatChannel.DIFFUSE);
		if(tex != null)
		{
			File dest = new File(texDir, new File(tex.image.getFilename()).getName());
			IImage existing = dest.exists() ? loadImage(dest.getPath()) : null;
			if(existing == null || !existing.makeHashable().equals(tex.image.makeHashable()))
			{
				dest = findNewFilename(dest);
				if(!tex.image.save(dest.getPath(), Image.SAVE_COPY))
					throw new IOException("Could not save image to " + dest.getAbsolutePath());
			}
			MatAttrs attrs = ((MatAttrs)mat.getAttributes()).clone();
			attrs.setTexture(MatChannel.DIFFUSE, Texture.repeated(loadImage(dest.getPath()), tex.uvSet));
			mat.setAttributes(attrs);
		}
		File propsFile = getPropsFile(mat);
		if(propsFile.exists())
			mat.setName(FilenameManager.splitFilename(findNewFilename(propsFile).getName())[0]);
		saveDBMat(mat);
		d_local.put(mat, false);
		mat.changedEvt();
		return true;
	}

	private void saveDBMat(Material mat) throws IOException
	{
		File file = getPropsFile(mat);
		mat.save(file.getParentFile(), file.getName());
	}

	private File getPropsFile(Material mat)
	{
		return new File(getTexDir(), mat.getName() + "." + INFO_EXTN);
	}

	/** The file, or the first free "name_N.ext" beside it. */
	private static File findNewFilename(File file)
	{
		String[] name = FilenameManager.splitFilename(file.getName());
		for(int id = 1; file.exists(); id++)
			file = new File(file.getParentFile(), name[0] + "_" + id + "." + name[1]);
		return file;
	}

	public static IImage loadImage(String path)
	{
		return ImageManager.getImage(path, FS_OPTIONS, 0);
	}

	/** The image files a texture can be imported from. */
	public ExtensionFilter[] getFileFilters()
	{
		return new ExtensionFilter[] {FileFilters.EXT_FILTER_PNG, FileFilters.EXT_FILTER_JPEG_ALL, FileFilters.EXT_FILTER_BMP,
			FileFilters.EXT_FILTER_GIF, FileFilters.EXT_FILTER_TIFF, FileFilters.EXT_FILTER_TARGA};
	}

	// ==== saving ====

	/** The local materials and the permanent ones the model uses. */
	@Override
	protected Collection<? extends ICompElement> getSerializedMembers()
	{
		Set<Material> inUse = getDomain() != null ? getDomain().getMaterialsInUse() : Collections.emptySet();
		List<Material> result = new ArrayList<>();
		for(Material mat : getMembers(Material.class))
			if(isLocal(mat) || inUse.contains(mat))
				result.add(mat);
		return result;
	}

	/** The materials read from a file are local until {@link #loadFrom(MaterialDB)} matches them. */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		d_local = new IdentityHashMap<>();
		for(Material mat : getMembers(Material.class))
			d_local.put(mat, true);
	}
}
