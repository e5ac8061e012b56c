package melvotra.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Copies files. */
public class CopyFile
{
	private CopyFile()
	{
	}

	/** Copies <tt>src</tt> to <tt>dst</tt>, replacing what is there. */
	public static void copy(File src, File dst) throws IOException
	{
		Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
