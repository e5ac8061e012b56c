package melvotra.image;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

/** Loads image files; the same file gives the same image instance while it is unchanged. */
public class ImageManager {
	/** Option: keep the file's data in memory. */
	public static final int CACHE = 1;
	/** Option: return null unless ImageIO can decode the file. */
	public static final int VERIFY = 2;

	private static final Map<String, Entry> s_images = new HashMap<>();

	private record Entry(long modified, IImage image) {}

	private ImageManager() {}

	/** The image in the file (decoded to check it), or null if it is not a readable image. */
	public static IImage getImage(String path) {
		return getImage(path, VERIFY, 0);
	}

	/**
	 * The image in the file, or null if the file cannot be read (or, with {@link #VERIFY},
	 * decoded).
	 * @param options {@link #CACHE}, {@link #VERIFY}
	 * @param reserved no use; pass 0
	 */
	public static IImage getImage(String path, int options, int reserved) {
		File file = new File(path).getAbsoluteFile();
		if (!file.isFile())
			return null;
		String key = file.getPath() + "#" + options;
		synchronized (s_images) {
			Entry entry = s_images.get(key);
			if (entry != null && entry.modified == file.lastModified())
				return entry.image;
		}
		IImage img = new Image(file.getPath(), null);
		try {
			if ((options & CACHE) != 0)
				img = img.cacheImage();
			if ((options & VERIFY) != 0 && img.toBufferedImage() == null)
				return null;
		} catch (UncheckedIOException e) {
			return null;
		}
		synchronized (s_images) {
			s_images.put(key, new Entry(file.lastModified(), img));
		}
		return img;
	}
}
