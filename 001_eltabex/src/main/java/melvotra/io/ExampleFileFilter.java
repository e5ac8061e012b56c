package melvotra.io;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/** Accepts folders and the files of one extension (any case). */
public class ExampleFileFilter extends FileFilter
{
	private final String d_extension;

	/** @param extension The extension, without the dot. */
	public ExampleFileFilter(String extension)
	{
		d_extension = extension;
	}

	@Override
	public boolean accept(File f)
	{
		return f.isDirectory() || FilenameManager.getExtension(f.getName()).equalsIgnoreCase(d_extension);
	}

	@Override
	public String getDescription()
	{
		return "*." + d_extension;
	}
}
