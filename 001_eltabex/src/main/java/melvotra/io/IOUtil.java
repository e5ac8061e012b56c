package melvotra.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

/** Small file helpers. */
public class IOUtil
{
	private static final String WIN32_LONG_PATH_PREFIX = "\\\\?\\";

	private IOUtil()
	{
	}

	/** The file without the Windows long-path prefix "\\?\" (the file itself when it has none). */
	public static File scrubWin32LongPathPrefix(File f)
	{
		if (f == null)
			return null;
		String path = f.getPath();
		return path.startsWith(WIN32_LONG_PATH_PREFIX) ? new File(path.substring(WIN32_LONG_PATH_PREFIX.length())) : f;
	}

	/** A writer that writes the file in UTF-8. */
	public static PrintWriter newPrintWriterUTF8(String filename) throws FileNotFoundException
	{
		return new PrintWriter(new OutputStreamWriter(new FileOutputStream(filename), StandardCharsets.UTF_8));
	}

	/** True when every one of the names exists in the folder. */
	public static boolean testFolderContainsAll(File folder, String[] names)
	{
		for (String name : names)
			if (!new File(folder, name).exists())
				return false;
		return true;
	}
}
