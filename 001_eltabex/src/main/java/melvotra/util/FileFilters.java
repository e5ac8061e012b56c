/*
 * Holds one shared ExtensionFilter for each file type the file choosers offer, pairing a
 * description passed through Intl.intl with one or more glob patterns. Every filter is built once,
 * when the class is initialized, so each description is fixed at that moment. Later changes to
 * what Intl.intl returns do not reach these filters.
 */
package melvotra.util;

import javafx.stage.FileChooser.ExtensionFilter;
import melvotra.Intl;

/** The file-type filters of the file choosers. */
public final class FileFilters {
	public static final ExtensionFilter EXT_FILTER_TEXT = new ExtensionFilter(Intl.intl("Text Files (*.txt)"), "*.txt");
	public static final ExtensionFilter EXT_FILTER_JSON = new ExtensionFilter(Intl.intl("JSON Files (*.json)"), "*.json");
	public static final ExtensionFilter EXT_FILTER_LICENSE = new ExtensionFilter(Intl.intl("License Files (*.lic)"), "*.lic");
	public static final ExtensionFilter EXT_FILTER_PSLIB = new ExtensionFilter(Intl.intl("Library Files (*.pslib)"), "*.pslib");
	/**
	 * The FDS 6 database, FDS 4 and FDS 6 filters all match "*.fds" and differ only in
	 * description. Which of them a chooser had selected can therefore be told only by the filter
	 * object, not by its extensions.
	 */
	public static final ExtensionFilter EXT_FILTER_FDS6_DATABASE = new ExtensionFilter(Intl.intl("FDS 6 Databases (*.fds)"), "*.fds");
	public static final ExtensionFilter EXT_FILTER_FDS4 = new ExtensionFilter(Intl.intl("FDS 4 Files (*.fds)"), "*.fds");
	public static final ExtensionFilter EXT_FILTER_FDS6 = new ExtensionFilter(Intl.intl("FDS 6 Files (*.fds)"), "*.fds");
	public static final ExtensionFilter EXT_FILTER_ELTABEX = new ExtensionFilter(Intl.intl("Eltabex Models (*.psm)"), "*.psm");
	public static final ExtensionFilter EXT_FILTER_CONTAM = new ExtensionFilter(Intl.intl("CONTAM Project Files (*.prj)"), "*.prj");
	public static final ExtensionFilter EXT_FILTER_GEOM = new ExtensionFilter(Intl.intl("Geometry Files (*.geom)"), "*.geom");
	public static final ExtensionFilter EXT_FILTER_WAVEFRONT = new ExtensionFilter(Intl.intl("Wavefront OBJ Files (*.obj)"), "*.obj");
	public static final ExtensionFilter EXT_FILTER_PNG = new ExtensionFilter(Intl.intl("PNG Images (*.png)"), "*.png");
	public static final ExtensionFilter EXT_FILTER_BMP = new ExtensionFilter(Intl.intl("Bitmap Images (*.bmp)"), "*.bmp");
	public static final ExtensionFilter EXT_FILTER_GIF = new ExtensionFilter(Intl.intl("GIF Images (*.gif)"), "*.gif");
	/**
	 * The description names two extensions, but the filter also matches "*.jpe" and "*.jfif".
	 */
	public static final ExtensionFilter EXT_FILTER_JPEG_ALL = new ExtensionFilter(Intl.intl("JPEG Images (*.jpg, *.jpeg)"), "*.jpg", "*.jpeg", "*.jpe", "*.jfif");
	public static final ExtensionFilter EXT_FILTER_TARGA = new ExtensionFilter(Intl.intl("Targa Images (*.tga)"), "*.tga");
	public static final ExtensionFilter EXT_FILTER_TIFF = new ExtensionFilter(Intl.intl("TIFF Images (*.tif, *.tiff)"), "*.tif", "*.tiff");

	/**
	 * No instances are made; the class only carries the constants.
	 */
	private FileFilters() {
	}
}
