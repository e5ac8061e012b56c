package melvotra.image;

import java.awt.image.BufferedImage;
import java.io.Serializable;

/** A raster image kept as its encoded data (a file, or bytes in memory). */
public interface IImage extends Serializable {
	/** Path of the image file, or the name given to an image held in memory. */
	String getFilename();

	/** Decodes the image; null if the data is not an image ImageIO can read. */
	BufferedImage toBufferedImage();

	/** An image of the same data held in memory (this one if it already is). */
	IImage cacheImage();

	/** A view of this image that is equal to any image with the same data. */
	IImage makeHashable();

	/**
	 * Writes the image to the path.
	 * @param options {@link Image#SAVE_COPY}: copy the data as it is; otherwise encode in the
	 * format the path's extension names.
	 * @return false if it could not be written
	 */
	boolean save(String path, int options);
}
