/*
 * Holds an image either as encoded bytes in memory or as a file name whose file is read when the
 * bytes are needed. getData supplies the bytes in both cases, and decoding, saving, caching and
 * the Hashable wrapper all go through it. load reads a stream whole into memory, and cacheImage
 * turns a file-backed image into one held in memory. save either copies the bytes or re-encodes
 * them with ImageIO in the format taken from the file extension.
 */
package melvotra.image;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;

import javax.imageio.ImageIO;

import melvotra.io.streamsrc.IStreamSrc;

/** An image file, or encoded image data held in memory; decoded with ImageIO. */
public class Image implements IImage {
	private static final long serialVersionUID = 1L;

	/** Save option: copy the encoded data as it is. */
	public static final int SAVE_COPY = 1;

	private final String d_filename;
	/** Encoded data, or null to read the file when needed. */
	private final byte[] d_data;

	Image(String filename, byte[] data) {
		d_filename = filename;
		d_data = data;
	}

	/** Reads the whole stream into an image held in memory under the given name. */
	public static Image load(String name, IStreamSrc src) throws IOException {
		try (InputStream in = src.openStream()) {
			return new Image(name, in.readAllBytes());
		}
	}

	@Override
	public String getFilename() {
		return d_filename;
	}

	/** The encoded data. */
	byte[] getData() {
		try {
			// A file-backed image reads its file again on each call, so a file changed or deleted
			// between calls gives new data or an UncheckedIOException.
			return d_data != null ? d_data : Files.readAllBytes(new File(d_filename).toPath());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public BufferedImage toBufferedImage() {
		try {
			// ImageIO.read returns null when no reader recognizes the data; that null is passed on
			// to the caller.
			return ImageIO.read(new ByteArrayInputStream(getData()));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public IImage cacheImage() {
		// Reads the file once, so later calls on the result no longer touch the file.
		return d_data != null ? this : new Image(d_filename, getData());
	}

	@Override
	public IImage makeHashable() {
		return new Hashable(this);
	}

	@Override
	public boolean save(String path, int options) {
		File dest = new File(path);
		try {
			if ((options & SAVE_COPY) != 0) {
				Files.write(dest.toPath(), getData());
				return true;
			}
			String name = dest.getName();
			// The format is the text after the last dot, lowercased: "Out.PNG" gives "png"; with
			// no dot, lastIndexOf gives -1, so the whole name is used.
			String format = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
			BufferedImage img = toBufferedImage();
			// False when the data could not be decoded or ImageIO has no writer for the format.
			return img != null && ImageIO.write(img, format, dest);
		} catch (IOException | UncheckedIOException e) {
			return false;
		}
	}

	@Override
	public String toString() {
		return d_filename;
	}

	/** Equal to any image with the same encoded data. */
	private static class Hashable implements IImage {
		private static final long serialVersionUID = 1L;
		private final Image d_img;

		Hashable(Image img) {
			d_img = img;
		}

		@Override public String getFilename() { return d_img.getFilename(); }
		@Override public BufferedImage toBufferedImage() { return d_img.toBufferedImage(); }
		@Override public IImage cacheImage() { return d_img.cacheImage(); }
		@Override public IImage makeHashable() { return this; }
		@Override public boolean save(String path, int options) { return d_img.save(path, options); }

		@Override
		public boolean equals(Object obj) {
			// Accepts either a Hashable or a plain Image; any other object is never equal.
			Image other = obj instanceof Hashable h ? h.d_img : obj instanceof Image i ? i : null;
			try {
				return other != null && Arrays.equals(d_img.getData(), other.getData());
			} catch (UncheckedIOException e) {
				return false;
			}
		}

		@Override
		public int hashCode() {
			// Hashes the same bytes that equals compares, so equal images get equal hash codes.
			return Arrays.hashCode(d_img.getData());
		}
	}
}
