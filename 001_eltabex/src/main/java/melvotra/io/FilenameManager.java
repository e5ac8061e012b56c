package melvotra.io;

/** Splits file names into their base and extension. */
public class FilenameManager
{
	private FilenameManager()
	{
	}

	/**
	 * Splits a file name (or path) at the dot of its extension: {"dir/name", "ext"}. A name without an
	 * extension gives {name, ""}; a dot in a folder name or at the start of the file name is not one.
	 */
	public static String[] splitFilename(String filename)
	{
		int sep = Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\'));
		int dot = filename.lastIndexOf('.');
		if (dot <= sep + 1)
			return new String[] { filename, "" };
		return new String[] { filename.substring(0, dot), filename.substring(dot + 1) };
	}

	/** The extension of a file name, without the dot ("" when there is none). */
	public static String getExtension(String filename)
	{
		return splitFilename(filename)[1];
	}
}
