/*
 * Provides static Swing helpers: loading images in the background with a cache, building icons
 * from SVG and from materials, toolbar and menu builders, combo boxes, removing and later
 * restoring listeners, keyboard shortcuts, dialogs and a progress runner. Images are cached per
 * resource, filter and size constraint. Each cache slot holds a future: it starts as a pending
 * load on the shared pool and is replaced by a completed future once the result is ready. A
 * DISABLED variant is always built from the NORMAL variant with the same constraints, so both
 * share one decode. loadIcon and createCursor block on these futures, while the paint helpers
 * check isDone, paint a placeholder or nothing, and request a repaint once loading finishes.
 */
package melvotra.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.FocusManager;
import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.AbstractTableModel;
import javax.swing.text.AttributeSet;
import javax.swing.text.DefaultCaret;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.Position;
import javax.swing.text.html.CSS;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.StyleSheet;

import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.ImageTranscoder;
import org.apache.batik.transcoder.image.PNGTranscoder;
import org.apache.commons.io.IOUtils;

import melvotra.Intl;
import melvotra.gui.colorscheme.ColorButton;
import melvotra.image.IImage;
import melvotra.io.IOUtil;
import melvotra.io.TeciLogging;
import melvotra.scene3d.geom.IAdvancedMaterial;
import melvotra.scene3d.geom.IMatAttrs;
import melvotra.scene3d.geom.IMaterial;
import melvotra.scene3d.geom.MatChannel;
import melvotra.scene3d.geom.Texture;
import melvotra.util.IPropertySet;
import melvotra.util.Pair;
import melvotra.util.TaskProgress;
import melvotra.util.TriConsumer;

public class guiUtil {
	private static final Logger LOGGER = Logger.getLogger(guiUtil.class.getSimpleName());
	
	/**
	 * Brightening gray filter with a 50 percent gray level, exposed as a shared constant;
	 * filterImage and createDisabledIcon call GrayFilter.createDisabledImage rather than this
	 * instance.
	 */
	public static final GrayFilter DISABLED_FILTER = new GrayFilter(true, 50);
	/**
	 * NORMAL leaves an image as decoded and resized; DISABLED sends it through
	 * GrayFilter.createDisabledImage in filterImage.
	 */
	public enum ImageFilter {NORMAL, DISABLED}
	
	/**
	 * Turns a resource of type T into a future raw image. loadImages(String, ...) supplies one
	 * that reads classpath files on the pool, and getImages supplies one that goes through
	 * getBufferedImage for IImage objects.
	 */
	private static interface IImageRetriever<T> {
		CompletableFuture<BufferedImage> getImage(T resource);
	}
	
	/**
	 * Maps an ImageKey (resource, filter, width, height) to a soft-referenced holder, so the
	 * garbage collector may drop holders under memory pressure. Every read and write takes the
	 * monitor of this map.
	 */
	private static final HashMap<ImageKey, SoftReference<LoadedImage>> s_modImageCache = new HashMap<>();
	/**
	 * Weak keys let an entry disappear once its IImage is no longer reachable elsewhere, and soft
	 * values let the holder go under memory pressure; access is synchronized on the map.
	 */
	private static final WeakHashMap<IImage, SoftReference<LoadedBufferedImage>> s_imageCache = new WeakHashMap<>();
	private static final ThreadPoolExecutor s_imageThreads;

	/**
	 * UIManager keys for the look and feel's localized button captions; showConfirmDialog uses
	 * them both to build the option list and to pick the preselected button.
	 */
	private static final String UIKEY_OK = "OptionPane.okButtonText";
	private static final String UIKEY_CANCEL = "OptionPane.cancelButtonText";
	private static final String UIKEY_YES = "OptionPane.yesButtonText";
	private static final String UIKEY_NO = "OptionPane.noButtonText";

	static {
		// Core and maximum sizes are both the processor count, and the queue is unbounded, so the
		// pool never grows past that count and extra jobs wait in the queue; for example, on 8
		// processors at most 8 decodes run at once.
		int nThreads = Runtime.getRuntime().availableProcessors();
		s_imageThreads = new ThreadPoolExecutor(
			nThreads,
			nThreads,
			20,
			TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>());
		// Lets even the core threads exit after 20 idle seconds, so an idle application keeps no
		// decoding threads alive.
		s_imageThreads.allowCoreThreadTimeOut(true);
	}
	
	/**
	 * The tooltip shows the material's name, and a null material clears any tooltip.
	 */
	public static void initButton(AbstractButton btn, IAdvancedMaterial mat) {
		if(mat != null)
			btn.setToolTipText(mat.getName());
		else
			btn.setToolTipText(null);
	}

	public static CompletableFuture<Image> loadImage(String filename) {
		// -1 for both sizes means no constraint, so the image keeps its natural size; the single
		// NORMAL filter yields a one-element array.
		return loadImages(filename, -1, -1, ImageFilter.NORMAL)[0];
	}

	@SuppressWarnings("unchecked")	
	public static CompletableFuture<Image>[] loadImages(String filename, int width, int height, ImageFilter... filters) {
		IImageRetriever<String> retriever = new IImageRetriever<String>() {
			
			@Override
			public CompletableFuture<BufferedImage> getImage(
				final String resource)
			{
				// Decodes the classpath file on the shared pool. A failure is logged and rethrown,
				// so the future completes exceptionally and any dependent stage fails too.
				return toCompletable(s_imageThreads.submit(() -> {
					try {
						return forceImageLoad(resource);
					} catch(Throwable t) {
						TeciLogging.log(LOGGER, t);
						throw t;
					}
				}));
			}
			
		};
		return loadImages(filename, retriever, width, height, filters);
	}

	@SuppressWarnings({"unchecked", "unused"})
	private static <T> CompletableFuture<T> toCompletable(Future<T> f) {
		if(f instanceof CompletableFuture)
			return (CompletableFuture<T>)f;
		return CompletableFuture.supplyAsync(() -> {
			try {
				return f.get();
			} catch(CompletionException t) {
				throw t;	
			} catch(Throwable t) {
				throw new CompletionException(t);
			}
		});
	}
	
	/**
	 * Cache slot for one key: fimage is null until the first request, then holds the pending
	 * future, then a completed one. It is read and written only while holding this holder's own
	 * monitor.
	 */
	private static class LoadedImage {
		public CompletableFuture<Image> fimage = null;
	}
	
	/**
	 * Same slot pattern as LoadedImage, used for IImage-to-BufferedImage conversions in
	 * getBufferedImage.
	 */
	private static class LoadedBufferedImage {
		public CompletableFuture<BufferedImage> fimage = null;
	}

	@SuppressWarnings("unchecked")
	private static <T> CompletableFuture<Image>[] loadImages(T resource, IImageRetriever<T> imgRetriever, int width, int height, ImageFilter... filters) {
		// Fills one future per filter in order; an empty filter list gives an empty array.
		final CompletableFuture<Image>[] result = new CompletableFuture[filters.length];
		for(int i=0; i<filters.length; ++i)
			result[i] = loadImage(resource, imgRetriever, width, height, filters[i]);
		return result;
	}

	private static <T> CompletableFuture<Image> loadImage(T resource, IImageRetriever<T> imgRetriever, int width, int height, ImageFilter filter) {
		// Finds or creates the holder under the map lock, so concurrent callers with equal keys
		// share one holder while it stays softly reachable. The map lock is released before the
		// holder lock is taken, so the two locks are never nested.
		Supplier<LoadedImage> getLoadedImg = () -> {
			synchronized(s_modImageCache) {
				final ImageKey key = new ImageKey(resource, filter, width, height);
				SoftReference<LoadedImage> imageRef = s_modImageCache.get(key);
				LoadedImage cachedImage = (imageRef != null ? imageRef.get() : null);
				if(cachedImage == null) {
					cachedImage = new LoadedImage();
					s_modImageCache.put(key, new SoftReference<>(cachedImage));
				}
				return cachedImage;
			}
		};
		
		if(filter == ImageFilter.NORMAL) {
			final LoadedImage limage = getLoadedImg.get();
			synchronized(limage) {
				// Only the first caller starts a load; later or concurrent callers with the same
				// key get the same future, so each key is decoded once while its holder lives.
				if(limage.fimage == null) {
					final CompletableFuture<BufferedImage> fBufImg = imgRetriever.getImage(resource);
					// Resizing runs on the common pool after the decode. On success the holder
					// switches to an already completed future, so later callers get a done future;
					// getAsyncIcons and the paint helpers test this with isDone to paint without
					// waiting. If the decode fails, the switch never runs and the holder keeps the
					// failed future.
					limage.fimage = fBufImg.thenApplyAsync(loadedImg -> {
						final Image result = resizeImage(loadedImg, width, height);
						synchronized(limage) {
							limage.fimage = CompletableFuture.completedFuture(result);
						}
						return result;
					});
				}
				return limage.fimage;
			}
		} else {
			final LoadedImage limage = getLoadedImg.get();
			synchronized(limage) {
				if(limage.fimage == null) {
					// Any filtered variant first gets, or starts, the NORMAL variant with the same
					// width and height through this same method. For example, DISABLED at 16x16
					// waits for NORMAL at 16x16 and then grays it, reusing that shared decode.
					final CompletableFuture<Image> fBaseImg = loadImage(resource, imgRetriever, width, height, ImageFilter.NORMAL);
					limage.fimage = fBaseImg.thenApplyAsync(baseImage -> {
						final Image result = filterImage(baseImage, filter);
						synchronized(limage) {
							limage.fimage = CompletableFuture.completedFuture(result);
						}
						return result;
					});
				}
				return limage.fimage;
			}
		}
	}

	public static URL getResourceUrl(String filename) throws FileNotFoundException {
		// A leading slash makes Class.getResource resolve from the classpath root rather than from
		// this class's package; for example "melvotra/gui/graphics/a.png" becomes
		// "/melvotra/gui/graphics/a.png". A missing resource raises FileNotFoundException.
		if(!filename.startsWith("/"))
			filename = "/"+filename;
		URL url = guiUtil.class.getResource(filename);
		if(url == null) {
			throw new FileNotFoundException(filename);
		} else {
			return url;
		}
	}

	private static BufferedImage forceImageLoad(String filename) throws IOException {
		URL url = getResourceUrl(filename);
		return ImageIO.read(url);
	}

	/**
	 * Scales to the constraints and keeps the aspect ratio, centring the image inside any extra
	 * room. A constraint of zero or less means free. With no constraint, or when the image already
	 * matches, the same object is returned unchanged.
	 */
	private static Image resizeImage(BufferedImage image, final int widthConstraint, final int heightConstraint) {
		int width = image.getWidth();
		int height = image.getHeight();
		
		if((widthConstraint > 0 && width != widthConstraint) || (heightConstraint > 0 && height != heightConstraint)) {
			int resizeWidth, resizeHeight;
			if(widthConstraint > 0 && heightConstraint > 0) {
				resizeWidth = widthConstraint;
				resizeHeight = heightConstraint;
			} else if(widthConstraint > 0) {
				resizeWidth = widthConstraint;
				// Only the width is fixed, so the height follows the aspect ratio; for example a
				// 64x32 image with a width of 16 gives round(32/64*16) = 8, so the result is 16x8.
				resizeHeight = Math.round(((float)height / (float)width) * resizeWidth);
			} else {
				assert heightConstraint > 0;
				resizeHeight = heightConstraint;
				resizeWidth = Math.round(((float)width / (float)height) * resizeHeight);
			}
			
			double scaleX = (double)resizeWidth / (double)width;
			double scaleY = (double)resizeHeight / (double)height;
			// The smaller factor makes the whole image fit. The transform scales after
			// translating, so the offsets are in source pixels and are divided by scale. Example:
			// 64x32 into 16x16 gives scale 0.25 and ty = (16-8)/2/0.25 = 16, which is 4 output
			// pixels of transparent band above and below.
			double scale = (scaleX < scaleY ? scaleX : scaleY);
			double tx = (resizeWidth - width * scale) / 2.0 / scale;
			double ty = (resizeHeight - height * scale) / 2.0 / scale;
			
			// ARGB keeps the letterbox margins transparent.
			BufferedImage iconImage = new BufferedImage(resizeWidth, resizeHeight, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2d = iconImage.createGraphics();
			g2d.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
			g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
			g2d.setColor(new Color(0,0,0,0));
			g2d.fillRect(0, 0, width, height);
			AffineTransform xform = new AffineTransform();
			xform.scale(scale, scale);
			xform.translate(tx, ty);
			// The source is an already decoded BufferedImage, so the observer has nothing to wait
			// for.
			g2d.drawImage(image, xform, new ImageObserver() {			
				@Override
				public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
					return true;
				}
			});
			
			g2d.dispose();
			return iconImage;
		} else {
			return image;
		}
	}

	/**
	 * Any filter other than DISABLED returns the input image itself.
	 */
	private static Image filterImage(Image image, ImageFilter filter) {
		if(filter == ImageFilter.DISABLED) {
			return GrayFilter.createDisabledImage(image);
		} else {
			return image;
		}
	}

	public static ImageIcon loadTeciIcon(String name) {
		return loadTeciIcon(name, -1);
	}

	public static ImageIcon loadTeciIcon(String name, int height) {
		// Prefixes the application's graphics folder; a height of -1 means natural size.
		return loadIcon("melvotra/gui/graphics/" + name, height);
	}

	public static ImageIcon loadIcon(String filename) {
		return loadIcon(filename, -1);
	}

	public static ImageIcon loadIcon(String filename, int height) {
		// Blocks the calling thread until decode and resize are done. Only the height is
		// constrained, so the width follows the ratio; a 32x16 file with a height of 8 becomes
		// 16x8. A missing file surfaces as ExecutionException and yields null.
		final Future<Image> fimage = loadImages(filename, -1, height, ImageFilter.NORMAL)[0];
		try {
			final Image image = fimage.get();
			return (image == null ? null : new ImageIcon(image));
		} catch(ExecutionException | InterruptedException e) {
			/* not found */
			return null;
		}
	}
	
	/**
	 * Load the given svg as an ImageIcon
	 * @param sysResPath The path (as accepted by ClassLoader.getSystemResource)
	 * of the svg within the jar
	 * @param dim The height and width of the icon
	 * @return The icon or null on failure to load
	 */
	public static ImageIcon loadIconSvg(String sysResPath, int dim) {
		// System class loader paths take no leading slash, unlike getResourceUrl. The assert only
		// checks when assertions are enabled.
		final URL src = ClassLoader.getSystemResource(sysResPath);
		assert(src != null): sysResPath;
		return loadIconSvg(src, dim);
	}

	public static BufferedImage inputStreamToBufferedImage(InputStream is, int width, int height) {
		  // Batik renders the SVG into PNG bytes at the requested size, and ImageIO then decodes
		  // those bytes back into a BufferedImage. The reader wraps the stream and closes it. Any
		  // failure is printed and gives null.
		  PNGTranscoder transcoder = new PNGTranscoder();
		  transcoder.addTranscodingHint(ImageTranscoder.KEY_WIDTH, (float) width);
		  transcoder.addTranscodingHint(ImageTranscoder.KEY_HEIGHT, (float) height);
		  try (Reader reader = new InputStreamReader(is)) {
		    ByteArrayOutputStream rawDataStream = new ByteArrayOutputStream();
		    TranscoderOutput pngOut = new TranscoderOutput(rawDataStream);
		    transcoder.transcode(new TranscoderInput(reader), pngOut);
		    return ImageIO.read(new ByteArrayInputStream(rawDataStream.toByteArray()));
		  } catch (Exception e) {
		    // TODO We should not eat the exception.
		    e.printStackTrace();
		    return null;
		  }
	}

	/**
	 * Load the given svg as an ImageIcon
	 * @param src The URL pointing at the svg
	 * @param dim The height and width of the icon
	 * @return The icon or null on failure to load
	 */
	public static ImageIcon loadIconSvg(URL src, int dim) {

		try {
			// Always load/ensure loading the image through the batik transcoder
			BufferedImage image = inputStreamToBufferedImage(src.openStream(), dim, dim);
			return new ImageIcon(Objects.requireNonNull(image));
		} catch (IOException e) {
			return null;
		}
	}

	public static String colorToHex(Color color) {
		// Drops alpha and writes lowercase hex; for example Color(255,128,0) becomes "#ff8000".
		return String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
	}

	/**
	 * Load the given svg as an ImageIcon
	 * @param src The URL pointing at the svg
	 * @param color The color to fill the ImageIcon
	 * @param dim The height and width of the icon
	 * @return The icon or null on failure to load
	 */
	public static ImageIcon loadIconSvg(URL src, Color color, int dim) {

		String svg;
		Charset charset = StandardCharsets.UTF_8; // Assume the file is UTF-8 encoded. Maybe detect character set

		try {
			// Replace every currentColor in the svg with the requested color
			svg = IOUtils.toString(src.openStream(), StandardCharsets.UTF_8)
				.replaceAll("currentColor", colorToHex(color));
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		// Re-encodes in the same charset the text was read with, so the transcoder sees the same
		// bytes apart from the replaced color.
		try (ByteArrayInputStream bais = new ByteArrayInputStream(svg.getBytes(charset))) {
			// Always load/ensure loading the image through the batik transcoder
			BufferedImage image = inputStreamToBufferedImage(bais, dim, dim);
			return new ImageIcon(Objects.requireNonNull(image));
		} catch (IOException e) {
			return null;
		}
	}
	
	public static Cursor createTeciCursor(String key, String filename, int hotspotx, int hotspoty) {
		return createCursor(
			key,
			"melvotra/gui/graphics/"+filename,
			hotspotx, hotspoty);
	}

	public static Cursor createCursor(String key, String filename, int hotspotx, int hotspoty) {
		// Blocks until the image is loaded at natural size. Any failure, such as a missing file,
		// falls back to the default cursor. The hotspot is in image pixels, and key becomes the
		// cursor's name.
		final Future<Image> fimage = loadImage(filename);
		try {
			final Image image = fimage.get();
			return Toolkit.getDefaultToolkit().createCustomCursor(image, new Point(hotspotx, hotspoty), key);
		} catch(Exception e) {
			return Cursor.getDefaultCursor();
		}
	}

	public static void addSelectableMenuItem(JMenu menu, SelectableAction action) {
		// A checkbox item that reflects the action's selection; it is not grouped, so each such
		// item toggles on its own.
		JCheckBoxMenuItem item = new JCheckBoxMenuItem(action);
		menu.add(initMenuItem(item, action, null));
	}
	public static void addSelectableMenuItem(JPopupMenu menu, SelectableAction action) {
		JCheckBoxMenuItem item = new JCheckBoxMenuItem(action);
		menu.add(initMenuItem(item, action, null));
	}

	public static JToggleButton createToolbarToggleButton(SelectableAction action) {
		// SelectableAction is accepted as an ItemListener here, so every toggle of the button is
		// reported to the action.
		JToggleButton button = new JToggleButton(action);
		initToolbarBtn(action, button);
		button.addItemListener(action);
		
		return button;
	}


	public static JButton createToolbarButton(Action action) {
		JButton btn = new JButton(action);
		initToolbarBtn(action, btn);
		return btn;
	}

	private static void initToolbarBtn(Action action, AbstractButton btn) {
		// When the action has an icon the button shows the icon only. The NAME becomes the tooltip
		// only if SHORT_DESCRIPTION is missing or blank.
		Icon icon = (Icon)action.getValue(Action.SMALL_ICON);
		if(icon != null) {
			btn.setText("");
			String ttt = (String)action.getValue(Action.SHORT_DESCRIPTION);
			if(ttt == null || ttt.trim().equals(""))
				btn.setToolTipText((String)action.getValue(Action.NAME));
		}
		// A disabled icon stored on the action under the key "guiAction.DISABLED_ICON" overrides
		// Swing's automatically grayed one; values that are not Icons are ignored.
		Object disIcon = action.getValue("guiAction.DISABLED_ICON");
		if(disIcon instanceof Icon)
			btn.setDisabledIcon((Icon)disIcon);
	}

	public static <T extends JMenuItem> T initMenuItem(T item, Action action, ButtonGroup group) {
		// Returns the same item so it can be passed straight to menu.add. A blank description sets
		// no tooltip, and a non-blank one is trimmed.
		String ttt = (String)action.getValue(Action.SHORT_DESCRIPTION);
		if(ttt != null && !ttt.trim().isEmpty())
			item.setToolTipText(ttt.trim());	
		// Actions that are also ItemListeners get selection changes from the item.
		if(action instanceof ItemListener)
			item.addItemListener((ItemListener)action);
		if(group != null)
			group.add(item);
		
		Object disIcon = action.getValue("guiAction.DISABLED_ICON");
		if(disIcon instanceof Icon)
			item.setDisabledIcon((Icon)disIcon);
		
		return item;
	}

	public static void addMEMenuItems(JMenu menu, SelectableAction ... actions) {
		addMEMenuItems(menu, Arrays.asList(actions));
	}
	
	public static void addMEMenuItems(JMenu menu, Collection<? extends SelectableAction> actions) {
		// Each call makes a fresh ButtonGroup, so exactly these radio items exclude one another;
		// items added by separate calls stay independent.
		ButtonGroup group = new ButtonGroup();
		for(SelectableAction action: actions) {	
			JRadioButtonMenuItem item = new JRadioButtonMenuItem(action);
			menu.add(initMenuItem(
				item,
				action,
				group
			));
		}
	}
	
	public static void addMEMenuItems(JPopupMenu menu, SelectableAction ... actions) {
		addMEMenuItems(menu, Arrays.asList(actions));
	}
	
	public static void addMEMenuItems(JPopupMenu menu, Collection<? extends SelectableAction> actions) {
		// Same as the JMenu version: one new exclusive group per call.
		ButtonGroup group = new ButtonGroup();
		for(SelectableAction action: actions) {	
			JRadioButtonMenuItem item = new JRadioButtonMenuItem(action);
			menu.add(initMenuItem(
				item, 
				action, 
				group));
		}
	}
	
	public static void addMEToolbarItems(JToolBar tb, SelectableAction ... actions) {
		// Toggle buttons from one call share a group, so selecting one clears the others in the
		// toolbar.
		ButtonGroup group = new ButtonGroup();
		for(int i=0; i<actions.length;++i) {
			JToggleButton item = createToolbarToggleButton(actions[i]);
			tb.add(item);
			group.add(item);
		}
	}
	
	public static List<JToggleButton> createMEToolbarItems(SelectableAction ... actions) {
		// Same grouping as addMEToolbarItems, but the buttons are returned in action order for the
		// caller to place.
		List<JToggleButton> buttons = new ArrayList<>();
		ButtonGroup group = new ButtonGroup();
		for(int i=0; i<actions.length;++i) {
			JToggleButton item = createToolbarToggleButton(actions[i]);
			group.add(item);
			buttons.add(item);
		}
		return buttons;
	}

	public static Icon createDisabledIcon(Icon i) {
		// Null gives null. An ImageIcon is grayed directly. Any other Icon is first painted onto a
		// transparent ARGB buffer of its own size and then grayed.
		if(i == null) return null;
		else if(i instanceof ImageIcon) {
			return new ImageIcon(GrayFilter.createDisabledImage(((ImageIcon)i).getImage()));
		} else {
			BufferedImage bi = new BufferedImage(i.getIconWidth(), i.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
			Graphics g = bi.getGraphics();
			i.paintIcon(null, g, 0, 0);
			g.dispose();
			return new ImageIcon(GrayFilter.createDisabledImage(bi));
		}
	}

	public static Pair<JTabbedPane, Component> findTab(Component c) {
		// Climbs the parent chain and returns the nearest JTabbedPane ancestor together with its
		// direct child on that path. For a label inside panel P on a tab, this gives (pane, P);
		// with no tabbed ancestor, or a null c, it gives null.
		if(c == null) return null;
		Container parent = c.getParent();
		while(parent != null && !(parent instanceof JTabbedPane)) {
			c = parent;
			parent = c.getParent();
		}
		return (parent instanceof JTabbedPane 
			? new Pair<JTabbedPane,Component>((JTabbedPane)parent, c) 
			: null);
	}
	
	public static void showAncestorTab(Component c) {
		Pair<JTabbedPane,Component> t = findTab(c);
		if(t == null) return;
		// Selects the tab of only the nearest pane; outer tabbed panes around it are not switched.
		t.v1.setSelectedComponent(t.v2);
	}

	private static int[] getSquareDims(int width, int height) {
		// A missing dimension copies the other, giving a square; for example (24, -1) becomes {24,
		// 24}. At least one must be positive.
		assert(width > 0 || height > 0);
		int w = (width > 0 ? width : height);
		int h = (height > 0 ? height : width);
		return new int[] { w, h };
	}

	public static Icon[] getIconsAsync(Consumer<Icon[]> whenDone, IMaterial mat, int width, int height, int colorOptions, ImageFilter... filters) {
		// If the icons are not ready, whenDone is queued on the common pool, not on the event
		// thread, and flat diffuse-color placeholders are returned right away. If they are ready,
		// the real icons come back and whenDone is not called. A failed load yields an array of
		// nulls, one per filter. A null material always gives a completed future, so the
		// placeholder path, which requires a material, is not reached with null.
		final CompletableFuture<Icon[]> ficons = getIconsAsync(mat, width, height, colorOptions, filters);
		if(!ficons.isDone()) {
			ficons.thenAcceptAsync(whenDone);
			return getDiffuseColorIcons(mat, width, height, colorOptions, filters);
		} else {
			try {
				return ficons.get();
			} catch(Throwable t) {
				return new Icon[filters.length];
			}
		}
	}

	public static CompletableFuture<Icon[]> getIconsAsync(IMaterial mat, int width, int height, int colorOptions, ImageFilter ... filters) {
		if(mat != null){
			final IMatAttrs attrs = mat.getAttributes();
			// A diffuse texture sends the work to the async image pipeline; without one, the icons
			// are solid diffuse-color icons available at once.
			final Texture diffuseTex = attrs.getTexture(MatChannel.DIFFUSE);
			if(diffuseTex != null) {
				return getAsyncIcons(diffuseTex.image, width, height, filters);
			} else {
				return CompletableFuture.completedFuture(getDiffuseColorIcons(mat, width, height, colorOptions, filters));
			}
		} else {
			int[] dims = getSquareDims(width, height);
			Icon[] result = new Icon[filters.length];
			// One shared black NoIcon fills every slot, whatever the filter.
			Arrays.fill(result, new NoIcon(Color.BLACK, dims[0], dims[1]));
			return CompletableFuture.completedFuture(result);
		}
	}

	public static Icon[] getDiffuseColorIcons(IMaterial mat, int width, int height, int colorOptions, ImageFilter ... filters) {
		assert(mat != null);
		final IMatAttrs attrs = mat.getAttributes();
		int[] dims = getSquareDims(width, height);
		// Every filter slot gets the same ColorIcon, since a flat color is not grayed. A missing
		// diffuse color becomes fully transparent black.
		Color dColor = attrs.getColor(MatChannel.DIFFUSE);
		if(dColor == null) 
			dColor = new Color(0, 0, 0, 0);
		final Icon defIcon = new ColorIcon(dColor, dims[0], dims[1], colorOptions);
		Icon[] result = new Icon[filters.length];
		Arrays.fill(result, defIcon);
		return result;
	}

	public static Point getMousePosition(Component comp) {
		// There is a possibility that some motion listeners fire even while the comp
		// is disabled, which throws NPE when getMousePosition is invoked
		try {
			Point mousePos = comp.getMousePosition();
			return mousePos;
		} catch(NullPointerException e) {
			return null;
		}
	}
	
	public static CompletableFuture<Icon[]> getAsyncIcons(IImage img, int width, int height, ImageFilter ... filters) {
		if(img != null) {			
			// The getIcons step runs only after allOf completes, so get does not block there. When
			// allOf is already done, thenApply runs in the caller's thread and returns a done
			// future, which lets paintComponent paint at once instead of scheduling a repaint.
			final CompletableFuture<Image>[] images = getImages(img, width, height, filters);
			Function<Void,Icon[]> getIcons = (nothing) -> {
				final Icon[] result = new Icon[images.length];
				for(int i=0;i<images.length; ++i) {
					try {
						// Failures are rewrapped as CompletionException, so the returned future
						// completes exceptionally with the underlying cause.
						result[i] = new ImageIcon(images[i].get());
					} catch (CompletionException t) {
						throw t;
					} catch(Throwable t) {
						throw new CompletionException(t);
					}
				}
				return result;		
			};
			final CompletableFuture<Void> allComplete = CompletableFuture.allOf(images);
			if(allComplete.isDone())
				return allComplete.thenApply(getIcons);
			return allComplete.thenApplyAsync(getIcons);
		} else {
			final int[] dims = getSquareDims(width, height);
			final Icon[] result = new Icon[filters.length];
			Arrays.fill(result, new NoIcon(Color.BLACK, dims[0], dims[1]));
			return CompletableFuture.completedFuture(result);
		}
	}

	@SuppressWarnings("unchecked")
	public static CompletableFuture<Image>[] getImages(IImage image, int width, int height, ImageFilter ... filters) {
		// Goes through getBufferedImage, so the raw conversion of each IImage is cached and shared
		// across all sizes and filters.
		IImageRetriever<IImage> retriever = new IImageRetriever<IImage>() {
			@Override
			public CompletableFuture<BufferedImage> getImage(IImage resource) {
				return getBufferedImage(resource);
			}
		};
		return loadImages(image, retriever, width, height, filters);
	}

	public static void paintComponent(Component c, Graphics g, IMaterial mat) {
		// The clip bounds give both the icon size and the paint position; with no clip nothing is
		// painted. Slot 0 is NORMAL and slot 1 is DISABLED, matching the filter order passed here.
		// Until a texture is ready, the color placeholder is painted and the callback repaints the
		// component.
		final Rectangle bounds = g.getClipBounds();
		if(bounds == null) return;
		final Icon[] icons = getIconsAsync((i) -> c.repaint(), mat, bounds.width, bounds.height, 0, ImageFilter.NORMAL, ImageFilter.DISABLED);
		assert(icons != null);
		// A disabled component uses the grayed icon when there is one, otherwise the normal icon.
		final Icon icon = (!c.isEnabled() && icons[1] != null ? icons[1] : icons[0]);
		if(icon != null)
			icon.paintIcon(c, g, bounds.x, bounds.y);	
	}
	
	public static void paintComponent(Component c, Graphics g, IImage img) {
		final Rectangle bounds = g.getClipBounds();
		if(bounds == null) return;
		final CompletableFuture<Icon[]> ficons = getAsyncIcons(img, bounds.width, bounds.height, ImageFilter.NORMAL, ImageFilter.DISABLED);
		// Nothing is painted on this pass if the icons are still loading; a repaint is requested
		// when they finish, and that next pass finds a done future. A failed load paints nothing.
		if(!ficons.isDone())
			ficons.thenRunAsync(() -> c.repaint());
		else {
			try {
				final Icon[] icons = ficons.get();
				final Icon icon = (!c.isEnabled() && icons[1] != null ? icons[1] : icons[0]);
				if(icon != null)
					icon.paintIcon(c, g, bounds.x, bounds.y);
			} catch(Throwable t) {
				
			}
		}
	}

	public static void initButton(AbstractButton btn, IImage img) {
		if(img != null)
			btn.setToolTipText(img.getFilename());
		else
			btn.setToolTipText(null);
	}

	/**
	 * Uses the same holder scheme as loadImage, keyed by IImage equality in a weak map.
	 * toBufferedImage runs on the shared pool, and on success the holder switches to a completed
	 * future. A failure is logged and rethrown, and the holder keeps the failed future.
	 */
	public static CompletableFuture<BufferedImage> getBufferedImage(final IImage img) {
		Supplier<LoadedBufferedImage> getLoaded = () -> {
			synchronized(s_imageCache) {
				SoftReference<LoadedBufferedImage> bimgRef = s_imageCache.get(img);
				LoadedBufferedImage cachedBimg = (bimgRef != null ? bimgRef.get() : null);
				if(cachedBimg == null) {
					cachedBimg = new LoadedBufferedImage();
					s_imageCache.put(img, new SoftReference<>(cachedBimg));
				}
				return cachedBimg;
			}
		};
		
		final LoadedBufferedImage bimg = getLoaded.get();
		synchronized(bimg) {
			if(bimg.fimage == null) {
				bimg.fimage = toCompletable(s_imageThreads.submit(() -> {
					try {
						final BufferedImage result = img.toBufferedImage();
						synchronized(bimg) {
							bimg.fimage = CompletableFuture.completedFuture(result);
						}
						return result;
					} catch(Throwable e) {
						TeciLogging.log(LOGGER, e);
						throw e;
					}
				}));
			}
			return bimg.fimage;
		}		
	}

	public static void showHTMLMessageDialog(
		Application app,
		String title, String msg)
	{
		showHTMLMessageDialog(app.getActiveFrame(), title, msg);
	}
	public static void showHTMLMessageDialog(
		Component parent, 
		String title, String msg) 
	{
		showHTMLMessageDialog(parent, title, msg, null);
	}

	public static void showHTMLMessageDialog(
		Component parent, 
		String title, String msg, HyperlinkListener listener) 
	{
		// The parent may be a window or any component inside one. With no window ancestor the
		// dialog gets a null owner.
		Window parentWindow = (parent instanceof Window ? (Window)parent : SwingUtilities.getWindowAncestor(parent));
		guiDialog warnDlg = new guiDialog(parentWindow, title, guiDialog.OK);
		warnDlg.getDialogPane().setLayout(new GridBagLayout());
		GridBagHelper helper = new GridBagHelper(warnDlg.getDialogPane());
		HTMLLabel label = new HTMLLabel(msg);
		// Given a listener, the label stops opening links itself and the listener decides what a
		// click does.
		if(listener != null) {
			label.setOpenLinksAsWebpages(false);
			label.addHyperlinkListener(listener);
		}
		helper.addRow(label);
		helper.finalizeRows();			
		warnDlg.doModal();
	}

	public static void showError(
		Application app,
		String title, String msg, Throwable t)
	{
		showError(app.getActiveFrame(), title, msg, t);
	}

	public static void showError(
		Component parent, 
		String title, String msg, Throwable t) 
	{		
		// The message is extended with the root cause before the error dialog is shown.
		msg = formatError(msg, t);
		Window parentWindow = (parent instanceof Window ? (Window)parent : SwingUtilities.getWindowAncestor(parent));
		JOptionPane.showMessageDialog(parentWindow, msg, title, JOptionPane.ERROR_MESSAGE);
	}

	public static String formatError(String msg, Throwable t) {
		// Prints the full trace, then walks to the innermost cause. For example, a
		// RuntimeException wrapping IOException("disk full") gives "Cause: disk full"-style text
		// built from "IOException: disk full". A blank message gives just the class name.
		t.printStackTrace();
		while(t.getCause() != null) {
			t = t.getCause();
		}
		
		final String error = (t.getLocalizedMessage() == null || t.getLocalizedMessage().isEmpty() 
			? t.getClass().getSimpleName()
			: t.getClass().getSimpleName() + ": " + t.getLocalizedMessage());
		final String excMsg = String.format(Intl.intl("Cause: %s"), error);
		
		// A given message comes first and the cause goes on a new line; a null or empty message
		// leaves only the cause line.
		if(msg != null && !msg.isEmpty())
			msg = msg + "\n" + excMsg;
		else
			msg = excMsg;
		
		return msg;
	}

	/**
	 * Find the nearest Wait Cursor Manager
	 * @param c The starting point in the heirarchy
	 * @return The nearest <tt>WaitCursorMgr</tt> or null if not found
	 */
	public static WaitCursorMgr getWaitMgr(Component c) {
		// Starts at c itself and returns the manager of the first guiFrame or guiDialog found on
		// the way up.
		while(c != null) {
			if(c instanceof guiFrame) {
				return ((guiFrame)c).getWaitCursorMgr();
			} else if(c instanceof guiDialog) {
				return ((guiDialog)c).getWaitCursorMgr();
			}			
			c = c.getParent();
		}
		
		return null;
	}
	
	/**
	 * Strip out all listeners from the given <tt>JComboBox</tt> such that
	 * the return object can be used to restore the listeners at a later point in
	 * time.
	 * @param c The ComboBox
	 * @return The cache of collected listeners.
	 */
	public static IListenerStripper stripListeners(JComboBox<?> c) {
		return new ComboBoxListenerStripper(c);
	}

	/**
	 * Strip out all listeners from the given <tt>AbstractButton</tt> such that
	 * the return object can be used to restore the listeners at a later point in
	 * time.
	 * @param c The Button
	 * @return The cache of collected listeners.
	 */
	public static IListenerStripper stripListeners(AbstractButton c) {
		return new ButtonListenerStripper(c);
	}	

	/**
	 * Strip out all listeners from the given <tt>JList</tt> such that
	 * the return object can be used to restore the listeners at a later point in
	 * time.
	 * @param c The list
	 * @return The cache of collected listeners.
	 */
	public static IListenerStripper stripListeners(JList<?> c) {
		return new ListListenerStripper(c);
	}

	/**
	 * Strip out all listeners from the given <tt>JCheckBox</tt> such that
	 * the return object can be used to restore the listeners at a later point in
	 * time.
	 * @param c The checkbox
	 * @return The cache of collected listeners.
	 */
	public static IListenerStripper stripListeners(JCheckBox c) {
		// The four generic strippers are built as arguments, so item, action, change and
		// property-change listeners are removed before the key listeners; restore puts the key
		// listeners back first.
		return new DefaultListenerStripper<JCheckBox>(c,
			stripListeners(c::addItemListener, c::getItemListeners, c::removeItemListener),
			stripListeners(c::addActionListener, c::getActionListeners, c::removeActionListener),
			stripListeners(c::addChangeListener, c::getChangeListeners, c::removeChangeListener),
			stripListeners(c::addPropertyChangeListener, c::getPropertyChangeListeners, c::removePropertyChangeListener)
		);
	}	
		
	/**
	 * Strip out all listeners from the given <tt>JTable</tt> such that
	 * the return object can be used to restore the listeners at a later point in
	 * time.
	 * @param c The table
	 * @return The cache of collected listeners.
	 */
	public static IListenerStripper stripListeners(JTable c) {
		return new TableListenerStripper(c);
	}

	/**
	 * Strip out all listeners from the given <tt>Component</tt> such that
	 * the return object can be used to restore the listeners at a later point in
	 * time.
	 * @param c The component
	 * @return The cache of collected listeners.
	 */
	public static IListenerStripper stripListeners(Component c) {
		if(c instanceof JComboBox) {
			return guiUtil.stripListeners((JComboBox<?>)c);
		} else if(c instanceof AbstractButton) {
			return guiUtil.stripListeners((AbstractButton)c);
		} else if(c instanceof JList) {
			return guiUtil.stripListeners((JList<?>)c);
		} else if(c instanceof JCheckBox) {
			return guiUtil.stripListeners((JCheckBox)c);
		} else if(c instanceof JTable) {
			return guiUtil.stripListeners((JTable)c);
		} else {
			return new DefaultListenerStripper<Component>(c);
		}
	}

	/**
	 * Works for any listener type with add, get and remove methods, for example
	 * c::addItemListener, c::getItemListeners and c::removeItemListener.
	 */
	public static <LType> IListenerStripper stripListeners(
		Consumer<LType> add,
		Supplier<LType[]> get,
		Consumer<LType> remove)
	{
		return new ListenerStripper<>(add, get, remove);
	}

	/**
	 * The listeners are captured and removed at construction. restore re-adds the captured array
	 * in its original order, and listeners added between the two calls are left untouched.
	 */
	private static class ListenerStripper<LType> implements IListenerStripper {
		private final Consumer<LType> add;
		private final LType[] d_listeners;
		
		public ListenerStripper(
			final Consumer<LType> add,
			final Supplier<LType[]> get,
			final Consumer<LType> remove)
		{
			super();
			this.add = add;
			this.d_listeners = get.get();
			for(LType listener: d_listeners) {
				remove.accept(listener);
			}
		}
		
		@Override
		public void restore() {
			for(LType listener: d_listeners) {
				add.accept(listener);
			}
		}
	};	

	/**
	 * For a plain component only key listeners are removed. Nested strippers passed in have
	 * already done their removal, and restore re-adds key listeners first, then runs the nested
	 * strippers in order.
	 */
	private static class DefaultListenerStripper<T extends Component> implements IListenerStripper {
		private final T d_comp;
		private final KeyListener[] d_keyListeners;
		private final IListenerStripper[] d_strippers;
		
		public DefaultListenerStripper(
			T c, 
			IListenerStripper ... strippers) 
		{
			super();
			this.d_comp = c;
			this.d_strippers = strippers;
			
			d_keyListeners = c.getKeyListeners();
			for(KeyListener listener: d_keyListeners)
				d_comp.removeKeyListener(listener);
		}
		
		public T getComponent() { return d_comp; }
		
		@Override
		public void restore() {
			for(KeyListener listener: d_keyListeners) {
				d_comp.addKeyListener(listener);
			}
			for(IListenerStripper stripper: d_strippers)
				stripper.restore();
		}
	};

	/**
	 * Strips item and action listeners only; key listeners on the combo are not touched.
	 */
	private static class ComboBoxListenerStripper implements IListenerStripper {
		private final JComboBox<?> d_cb;
		private final ItemListener[] d_listeners;
		private final ActionListener[] d_actionListeners;
		
		public ComboBoxListenerStripper(
			JComboBox<?> cb) 
		{
			super();
			this.d_cb = cb;
			d_listeners = cb.getItemListeners();
			for(ItemListener listener: d_listeners) {
				cb.removeItemListener(listener);
			}
			d_actionListeners = cb.getActionListeners();
			for(ActionListener listener: d_actionListeners) {
				cb.removeActionListener(listener);
			}
		}
		
		@Override
		public void restore() {
			for(ItemListener listener: d_listeners) {
				d_cb.addItemListener(listener);
			}
			for(ActionListener listener: d_actionListeners) {
				d_cb.addActionListener(listener);
			}
		}
	}
	
	/**
	 * The base class removes key listeners, and this class adds the selection listeners registered
	 * on the list itself.
	 */
	private static class ListListenerStripper extends guiUtil.DefaultListenerStripper<JList<?>> {
		private final ListSelectionListener[] d_listSelListeners;
		
		public ListListenerStripper(JList<?> list) {
			super(list);
			d_listSelListeners = list.getListSelectionListeners();;
			for(ListSelectionListener listener: d_listSelListeners)
				list.removeListSelectionListener(listener);

		}
		
		@Override
		public void restore() {
			super.restore();
			for(ListSelectionListener listener: d_listSelListeners)
				getComponent().addListSelectionListener(listener);
		}
	};
	
	private static class TableListenerStripper extends DefaultListenerStripper<JTable> {
		private final TableModelListener[] d_modelListeners;
		
		/**
		 * Only AbstractTableModel exposes its listeners, so other models strip nothing there. The
		 * JTable registers itself on its own model, so stripping also stops the table from
		 * reacting to model changes until restore.
		 */
		public TableListenerStripper(JTable table) {
			super(table);
			
			if(table.getModel() instanceof AbstractTableModel) {
				d_modelListeners = (
					(AbstractTableModel)table.getModel())
					.getTableModelListeners();
			} else {
				d_modelListeners = new TableModelListener[0];
			}
			for(TableModelListener listener: d_modelListeners)
				table.getModel().removeTableModelListener(listener);
		}

		@Override
		public void restore() {
			super.restore();
			// Listeners go back onto the table's current model; if the model was replaced in
			// between, they attach to the new one.
			for(TableModelListener listener: d_modelListeners)
				getComponent().getModel().addTableModelListener(listener);
		}
	}		
	
	/**
	 * Buttons get key, item and action listeners stripped, and restore re-adds them in that order.
	 */
	private static class ButtonListenerStripper extends DefaultListenerStripper<AbstractButton> {
		public final ActionListener[] d_actionListeners;
		public final ItemListener d_itemListeners[];
		
		public ButtonListenerStripper(AbstractButton button) {
			super(button);
			this.d_itemListeners = button.getItemListeners();
			for(ItemListener listener: d_itemListeners)
				button.removeItemListener(listener);
			this.d_actionListeners = button.getActionListeners();
			for(ActionListener listener: d_actionListeners)
				button.removeActionListener(listener);
		}

		@Override
		public void restore() {
			super.restore();
			for(ItemListener listener: d_itemListeners)
				getComponent().addItemListener(listener);
			for(ActionListener listener: d_actionListeners)
				getComponent().addActionListener(listener);
		}
	}
	
	/**
	 * Cache key for s_modImageCache. resource must be non-null, since equals and hashCode call it.
	 * The width and height are the raw constraints, so (16, -1) and (16, 16) are separate entries
	 * even when they yield the same pixels.
	 */
	private static class ImageKey {
		public final Object resource;
		public final ImageFilter filter;
		public final int width;
		public final int height;
		
		public ImageKey(Object resource, ImageFilter imageOpt, int width, int height) {
			super();
			this.resource = resource;
			this.filter = imageOpt;
			this.width = width;
			this.height = height;
		}
		
		@Override
		public boolean equals(Object obj) {
			return (obj == this ||
				(obj instanceof ImageKey && 
				 ((ImageKey)obj).filter == filter &&
				 ((ImageKey)obj).width == width &&
				 ((ImageKey)obj).height == height &&
				 ((ImageKey)obj).resource.equals(resource)));
		}
		
		@Override
		public int hashCode() {
			// Combines all four fields, so keys that are equal always hash alike.
			return (0xfaa344d ^ (resource.hashCode() + width + height + filter.hashCode()));
		}
	}

	/**
	 * Helper function to construct a <tt>ButtonGroup</tt>
	 * @param buttons The buttons
	 * @return The group
	 */
	public static ButtonGroup group(AbstractButton ... buttons) {
		final ButtonGroup gp = new ButtonGroup();
		// Null entries are skipped, so optional buttons can be passed directly.
		for(AbstractButton btn: buttons) {
			if(btn != null)
				gp.add(btn);
		}
		return gp;
	}
	
	/**
	 * Helper function to add an <tt>ItemListener</tt> to a <tt>ButtonGroup</tt>
	 * @param group The group
	 * @param listener The listener
	 */
	public static void addItemListener(ButtonGroup group, ItemListener listener) {
		// Only buttons in the group at call time get the listener; buttons added later do not.
		for(Enumeration<AbstractButton> buttons = group.getElements(); buttons.hasMoreElements(); ) {
			final AbstractButton button = buttons.nextElement();
			button.addItemListener(listener);
		}
	}
	
	/**
	 * Helper function to remove an <tt>ItemListener</tt> from a <tt>ButtonGroup</tt>
	 * @param group The group
	 * @param listener The listener
	 */
	public static void removeItemListener(ButtonGroup group, ItemListener listener) {
		for(Enumeration<AbstractButton> buttons = group.getElements(); buttons.hasMoreElements(); ) {
			final AbstractButton button = buttons.nextElement();
			button.removeItemListener(listener);
		}
	}
	
	/**
	 * Helper function to construct a ComponentGroup
	 * @param clazz The component type
	 * @param items The items in the group
	 * @return The group
	 */
	public static <T extends Component> ComponentGroup2<T> group(Class<T> clazz, T... items) {
		return new ComponentGroup2<>(items);
	}

	/**
	 * Helper function to construct a ComponentGroup
	 * @param items The items in the group
	 * @return The group
	 */
	public static <T extends Component> ComponentGroup2<T> group(T... items) {
		return new ComponentGroup2<>(items);
	}
	
	/**
	 * Helper function to construct a ComponentGroup
	 * @param items The items in the group
	 * @return The group
	 */
	public static <T extends Component> ComponentGroup2<T> group(Collection<T> items) {
		return new ComponentGroup2<>(items);
	}
	
	/**
	 * Helper function to link the state of a button to the state of components
	 * @param button The checkbox that will control the state of the components
	 * @param invert Whether or not to invert the enabled logic
	 * @param components The components to link
	 */
	public static void link(final AbstractButton button, boolean invert, Component ... components) {
		LinkStatus.link(button, invert, components);
	}
	
	/**
	 * Helper function to link the state of a button to the state of components
	 * @param button The checkbox that will control the state of the components
	 * @param invert Whether or not to invert the enabled logic
	 * @param cg The components to link
	 */
	public static void link(final AbstractButton button, boolean invert, ComponentGroup cg) {
		LinkStatus.link(button, invert, cg);
	}
	
	/**
	 * Helper function to bind a button to control the visible state of the
	 * linked components.
	 * @param button The checkbox that will control the state of the components
	 * @param components The components to bind
	 */
	public static void link(final AbstractButton button, Component ... components) {
		LinkStatus.link(button, components);
	}
	
	/**
	 * Helper function to bind a button to control the visible state of the
	 * linked components.
	 * @param button The checkbox that will control the state of the components
	 * @param cg The components to bind
	 */
	public static void link(final AbstractButton button, ComponentGroup cg) {
		LinkStatus.link(button, cg);
	}

	/**
	 * Helper function to bind a button to control the visible state of the
	 * linked components.  When the button is on, all components will be 
	 * enabled, when off, disabled
	 * @param button The checkbox that will control the state of the components
	 * @param components The components to bind
	 */
	public static void link2(final AbstractButton button, Component ... components) {
		LinkStatus.link2(button, components);
	}
	
	/**
	 * Helper function to bind a button to control the visible state of the
	 * linked components.  When the button is on, all components will be 
	 * enabled, when off, disabled
	 * @param button The checkbox that will control the state of the components
	 * @param invert Whether to invert the enable/disable relationship
	 * @param components The components to bind
	 */
	public static void link2(final AbstractButton button, boolean invert, Component ... components) {
		LinkStatus.link2(button, invert, components);
	}
	
	public static String formatText(final JComponent comp, String text) {
		// Available width is the preferred width minus the left and right insets, clamped to zero.
		final FontMetrics fm = comp.getFontMetrics(comp.getFont());
		final int pwidth = Math.max(0, comp.getPreferredSize().width - comp.getInsets().left - comp.getInsets().right);
		return formatText(fm, text, pwidth);
	}
	
	/**
	 * Text that fits is returned as is. Otherwise i is the first index whose prefix is too wide,
	 * and the loop backs off from i, putting an ellipsis at k until the prefix fits. Example, with
	 * 10 px per glyph and pwidth 35 for "abcdef": i = 3; "abc…" is 40, too wide; "ab…" is 30,
	 * which is returned. If even a lone ellipsis is too wide, the result is "".
	 */
	public static String formatText(final FontMetrics fm, String text, final int pwidth) {
		// Ellipsize text
		int i, k, width;
		char[] textChars = text.toCharArray();
		if(fm.charsWidth(textChars, 0, textChars.length) <= pwidth) {
		} else {
			for(i=0; i<text.length(); ++i) {
				width = fm.charsWidth(textChars, 0, i+1); 
				if(width > pwidth)
					break;
			}
			for(k=i; k >= 0; --k) {
				// Overwrites position k with U+2026, the ellipsis; any later positions changed
				// earlier fall outside the measured prefix.
				textChars[k] = 0x2026;
				width = fm.charsWidth(textChars, 0, k+1);
				if(width <= pwidth) {
					return new String(textChars, 0, k+1);
				}
			}
			return "";
		}
		return text;
	}
	
	public static String escapeHTML(String text) {
		// The ampersand goes first so the entities made by the later replacements are not escaped
		// again; for example "a<b" becomes "a&lt;b".
		text = text.replace("&", "&amp;");
		text = text.replace("<", "&lt;");
		text = text.replace(">", "&gt;");
		text = text.replace("\"", "&quot;");
		return text;
	}
	/**
	 * Bit flags for shouldValidateChild, and they can be combined.
	 */
	public static final int VALIDATE_HIDDEN = 0x1;
	public static final int VALIDATE_DISABLED = 0x2;

	/**
	 * With options 0, a child counts only if it is enabled and either visible or a direct tab
	 * child, since tab panes hide tabs that are not selected. VALIDATE_HIDDEN drops the visibility
	 * test and VALIDATE_DISABLED drops the enabled test.
	 */
	public static boolean shouldValidateChild(Component child, int options) {
		return (test(options, VALIDATE_HIDDEN) || 
			     child.isVisible() || child.getParent() instanceof JTabbedPane) &&
			   (test(options, VALIDATE_DISABLED) ||
			   child.isEnabled());
	}

	private static boolean test(int options, int option) {
		// True only when every bit of option is set in options.
		return (options & option) == option;
	}
	
	public static JButton newMediaBtn(String tooltip, String icon, ActionListener action) {
		// A flat, borderless button that takes no focus, whose look comes only from the four state
		// icons.
		JButton btn = new JButton();
		guiUtil.setMediaIcons(btn, icon);
		btn.addActionListener(action);
		btn.setContentAreaFilled(false);
		btn.setBorder(BorderFactory.createEmptyBorder());
		btn.setFocusable(false);
		return btn;
	}

	public static void setMediaIcons(JButton button, String icon) {
		// For icon "play" this loads playNormal.png, playPressed.png, playHot.png and
		// playDisabled.png from the graphics folder; a missing file leaves that state's icon null.
		button.setIcon(guiUtil.loadTeciIcon(icon+"Normal.png"));
		button.setPressedIcon(guiUtil.loadTeciIcon(icon+"Pressed.png"));			
		button.setRolloverIcon(guiUtil.loadTeciIcon(icon+"Hot.png"));
		button.setDisabledIcon(guiUtil.loadTeciIcon(icon+"Disabled.png"));
	}

	public static FileFilter toChooserFileFilter(java.io.FileFilter filter) {
		// Adapts a java.io.FileFilter for JFileChooser; its toString serves as the description.
		return new FileFilter() {
			
			@Override
			public String getDescription() {
				return filter.toString();
			}
			
			@Override
			public boolean accept(File f) {
				return filter.accept(f);
			}
		};
	}

	/**
	 * The arguments after the first pair are further item and label pairs. For example
	 * (A,"Alpha",B,"Beta") gives the items [A, B]. A repeated item appears twice in the list, but
	 * the map keeps only its last label.
	 */
	public static <T> guiComboBox<T> newCombo(
		final T item1, final String label1,
		final Object ... args)
	{
		assert(args.length % 2 == 0);
		
		final List<T> items = new ArrayList<>();
		final Map<T,String> labels = new HashMap<>();
		BiConsumer<T,String> add = (item, label) -> {
			items.add(item);
			labels.put(item, label);
		};
		
		add.accept(item1, label1);
		for(int i=0; i < args.length; ) {
			@SuppressWarnings("unchecked")
			final T item = (T)args[i++];
			final String label = (String)args[i++];
			add.accept(item, label);
		}
		
		// Labels are looked up by item equality, and a null tooltip means no tooltip.
		return newCombo(
			(itemKey) -> new Pair<String,String>(labels.get(itemKey), null),
			items);		
	}

	public static <T> guiComboBox<T> newCombo(
			final T item1, final String label1, final String tooltip1, 
			final Object ... args)
	{
			// Like the pair version, but the arguments come in item, label and tooltip triples.
			assert(args.length % 3 == 0);
			
			final List<T> items = new ArrayList<>();
			final Map<T,Pair<String,String>> labels = new HashMap<>();
			TriConsumer<T,String,String> add = (item, label, tooltip) -> {
				items.add(item);
				labels.put(item, new Pair<String,String>(label, tooltip));
			};
			
			add.accept(item1, label1, tooltip1);
			for(int i=0; i < args.length; ) {
				@SuppressWarnings("unchecked")
				final T item = (T)args[i++];
				final String label = (String)args[i++];
				final String tooltip = (String)args[i++];
				add.accept(item, label, tooltip);
			}
			
			return newCombo(
					labels::get,
				items);		
	}
	
	public static <T> guiComboBox<T> newCombo(
			final Function<T,Pair<String,String>> formatter, 
			final T ... items) {
		return newCombo(formatter, Arrays.asList(items));
	}

		public static <T> guiComboBox<T> newCombo(
				final Function<T,Pair<String,String>> formatter, 
				final Collection<T> items)
	{
		// The renderer shows the formatter's label and tooltip, and a null value renders as empty
		// text.
		final guiComboBox<T> combo = new guiComboBox<>(items);
		combo.setRenderer(new DefaultListCellRenderer() {
				private static final long serialVersionUID = 1L;

			@SuppressWarnings({"rawtypes", "unchecked"})
			@Override
			public Component getListCellRendererComponent(
					JList list, Object value, int index, boolean isSelected,
					boolean cellHasFocus) 
			{
					super.getListCellRendererComponent(list, value, index, isSelected,
					cellHasFocus);
					
					final Pair<String,String> desc = (value != null ?
						formatter.apply((T)value) : new Pair<String,String>("", null));
					
					setText(desc.v1);
	
					if(desc.v2 != null && !desc.v2.isEmpty()) {
						// The combo's own tooltip follows whichever cell was rendered last, which
						// includes rows of the open popup.
						combo.setToolTipText(desc.v2);
						this.setToolTipText(desc.v2);
					} else {
						combo.setToolTipText(null);
						this.setToolTipText(null);
					}
									
					return this;
			}
		});
		return combo;
	}
	
	public static ColorButton newColorButton() {
		ColorButton btn = new ColorButton(1);
		final Insets margin = btn.getMargin();
		// Narrows only the left and right margins to 3 pixels, keeping the look and feel's top and
		// bottom.
		btn.setMargin(new Insets(margin.top, 3, margin.bottom, 3));
		return btn;
	}
	
	public static <T> boolean canLoadPref(final IPropertySet props, boolean onlyIfDefined, IPropertySet.Prop<T> prop) {
		// With onlyIfDefined false, the value is always applied, including any default the
		// property set returns.
		return (!onlyIfDefined || props.isDefined(prop));
	}
	
	public static void loadPref(final IPropertySet props, boolean onlyIfDefined, guiCheckBox cb, IPropertySet.Prop<Boolean> prop) {
		if(canLoadPref(props, onlyIfDefined, prop)) {
			cb.setSelected(props.get(prop));
		}
	}

	public static <T> void loadPref(final IPropertySet props, boolean onlyIfDefined, guiComboBox<T> cb, IPropertySet.Prop<T> prop) {
		if(canLoadPref(props, onlyIfDefined, prop)) {
			cb.setSelectedItem(props.get(prop));
		}
	}

	public static <T> void loadPref(final IPropertySet props, boolean onlyIfDefined, ValueField<T> cb, IPropertySet.Prop<T> prop) {
		if(canLoadPref(props, onlyIfDefined, prop)) {
			cb.setValue(props.get(prop));
		}
	}
	
	/**
	 * Set an an action to be triggered by a keyboard shortcut. This method
	 * wires the shortcut up to the target component.
	 * @param c The component the shortcut is bound in
	 * @param ks The keystroke to bind
	 * @param link The object to bind the keystroke to
	 * @param rawAction The target action to trigger
	 */
	public static void keyboardShortcutSet(JComponent c, KeyStroke ks, Object link, Action rawAction) {
		// The action is stored under the link key, and then the keystroke is bound to that same
		// key.
		c.getActionMap().put(link, rawAction);
		keyboardShortcutUpdate(c, ks, link);
	}
	
	/**
	 * After an action has been set, change the shortcut keystroke attached to
	 * that action.
	 * @param c The component in which the action has been bound
	 * @param ks The new keystroke for this action
	 * @param link The object to which that action has been bound
	 */
	public static void keyboardShortcutUpdate(JComponent c, KeyStroke ks, Object link) {
		
		// WHEN_IN_FOCUSED_WINDOW fires whenever the component's window is focused, not only when
		// the component itself has focus. allKeys can be null for an empty map.
		final InputMap compInputMap = c.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		if(compInputMap.allKeys() != null) {
			// Remove any bindings from the same link
			List<KeyStroke> oldKeyStrokes = Arrays.stream(compInputMap.allKeys())
				.filter(oldKeyStroke -> compInputMap.get(oldKeyStroke) == link)
				.toList();
			oldKeyStrokes.forEach(oldKeyStroke -> compInputMap.remove(oldKeyStroke));
		}
		if(keyboardShortcutWrapperNeeded(ks)) {
			final ActionMap compActionMap = c.getActionMap();
			// Key strokes without modifiers should not be accepted when the focus
			// is in a text area.  Block those keys by wrapping their actions in
			// a wrapper that will not fire when the focus is in a text area.
			final Action currentAction = compActionMap.get(link);
			// Wraps only once, so repeated updates do not stack wrappers.
			if(currentAction != null && !(currentAction instanceof KeyboardShortcutActionWrapper)) {
				compActionMap.put(link, new KeyboardShortcutActionWrapper(currentAction));
			}
		}		
		// A null keystroke leaves the action unbound after the old bindings are removed.
		if(ks != null)
			compInputMap.put(ks, link);
	}

	public static boolean keyboardShortcutWrapperNeeded(KeyStroke ks) {
		if(ks == null) return false;
		
		// Ctrl, Meta, Alt or AltGr keys cannot be typed into a text field, so those shortcuts need
		// no wrapper. Shift is not in this set, so for example Shift+A still gets wrapped while
		// Ctrl+S does not.
		final int safeToIgnoreBits = 
				InputEvent.CTRL_DOWN_MASK | InputEvent.META_DOWN_MASK
				| InputEvent.ALT_DOWN_MASK | InputEvent.ALT_GRAPH_DOWN_MASK;		
		if((ks.getModifiers() & safeToIgnoreBits) != 0)
			return false;
		
		// True for any key code below 0x10000, which covers ordinary VK codes such as VK_DELETE.
		return Character.isBmpCodePoint(ks.getKeyCode());
	}	
	
	
	public static boolean keyboardShortcutWrapperShouldBlock(FocusManager fm) {
		// A null focus manager never blocks; only a text component that owns focus blocks the
		// action.
		return (fm != null &&
			fm.getFocusOwner() instanceof JTextComponent);
	}

	public static class KeyboardShortcutActionWrapper extends AbstractAction {
		private static final long serialVersionUID = 1L;
		
		public final Action rawAction;
		
		public KeyboardShortcutActionWrapper(Action rawAction) {
			this.rawAction = rawAction;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			final FocusManager fm = FocusManager.getCurrentManager();
			if(!keyboardShortcutWrapperShouldBlock(fm)) {
				rawAction.actionPerformed(e);
			}
		}
	}

	public static guiLabel lbl(String desc, String tt) {
		guiLabel lbl = new guiLabel(desc);
		lbl.setToolTipText(tt);
		return lbl;
	}
	
	public static guiLabel lblHtml(String desc, String tt) {
		// Line breaks become <br>, and the text is wrapped in <html> so Swing renders it as HTML;
		// for example "a\nb" becomes "<html>a<br>b</html>".
		if(tt != null && !tt.isEmpty()) {
			tt = tt.replace("\n", "<br>");
			tt = "<html>" + tt + "</html>";
		}
		return lbl(desc, tt);
	}
	
	public static guiLabel lblProp(String name, String tt) {
		// The "%s:" pattern goes through Intl, so the colon follows the translation.
		return lbl(String.format(Intl.intl("%s:"), name), tt);
	}

	public static int showNegativeConfirmDialog(Component parentComponent,
			Object message, String title, int optionType) {
		int defOption = -1;
		switch(optionType) {
			case JOptionPane.YES_NO_OPTION:
				defOption = JOptionPane.NO_OPTION;
				break;
			case JOptionPane.YES_NO_CANCEL_OPTION:
				defOption = JOptionPane.NO_OPTION;
				break;
			case JOptionPane.OK_CANCEL_OPTION:
				defOption = JOptionPane.CANCEL_OPTION;
				break;
		}
		return showConfirmDialog(parentComponent, message, title, optionType, defOption);
	}
	
	/**
	 * A defOption of -1 indicates there is no specified default
	 */
	public static int showConfirmDialog(Component parentComponent,
			Object message, String title, int optionType, int defOption) {
		// Custom options replace JOptionPane's built-in buttons so a default can be chosen. With
		// -1 or an unmatched default, Yes or OK is preselected. The returned int is the index of
		// the clicked entry in options, or CLOSED_OPTION when the dialog is closed.
		List<Object> options = new ArrayList<Object>();
		String defaultKey;
		switch(optionType) {
		case JOptionPane.YES_NO_OPTION:
			options.add(UIManager.getString(UIKEY_YES));
			options.add(UIManager.getString(UIKEY_NO));
			switch(defOption) {
			case JOptionPane.YES_OPTION:
				defaultKey = UIKEY_YES;
				break;
			case JOptionPane.NO_OPTION:
				defaultKey = UIKEY_NO;
				break;
			default:
				defaultKey = UIKEY_YES;
				break;
			}
			break;
		case JOptionPane.YES_NO_CANCEL_OPTION:
			options.add(UIManager.getString(UIKEY_YES));
			options.add(UIManager.getString(UIKEY_NO));
			options.add(UIManager.getString(UIKEY_CANCEL));
			switch(defOption) {
			case JOptionPane.YES_OPTION:
				defaultKey = UIKEY_YES;
				break;
			case JOptionPane.NO_OPTION:
				defaultKey = UIKEY_NO;
				break;
			case JOptionPane.CANCEL_OPTION:
				defaultKey = UIKEY_CANCEL;
				break;
			default:
				defaultKey = UIKEY_YES;
				break;
			}
			break;
		case JOptionPane.OK_CANCEL_OPTION:
			options.add(UIManager.getString(UIKEY_OK));
			options.add(UIManager.getString(UIKEY_CANCEL));
			switch(defOption) {
			case JOptionPane.OK_OPTION:
				defaultKey = UIKEY_OK;
				break;
			case JOptionPane.CANCEL_OPTION:
				defaultKey = UIKEY_CANCEL;
				break;
			default:
				defaultKey = UIKEY_OK;
				break;
			}
			break;
		default:
			throw new IllegalArgumentException("Unknown optionType " + optionType);
		}
		// The looked-up caption equals the one placed in options, and JOptionPane preselects the
		// option equal to this value.
		Object defaultOption = UIManager.getString(defaultKey);
		return JOptionPane.showOptionDialog(parentComponent, message, title, optionType, 
			JOptionPane.QUESTION_MESSAGE, null, options.toArray(), defaultOption);		
	}
	
	public static void showProgress(
		Component parent, 
		String title,
		ProgressSequence pseq)
	{
		// The maximum is the task count, and each finished task advances progress by one; for
		// example three tasks give steps 1, 2 and 3 of 3.
		final TaskProgress progress = new TaskProgress();
		progress.setIndeterminate(false);
		progress.setMax(pseq.tasks.size());
		final Window parentWnd = (parent instanceof Window ? 
			(Window)parent : SwingUtilities.getWindowAncestor(parent));
		final guiProgressMonitor progMon = new guiProgressMonitor(
			parentWnd, title, true, progress);
		// Cancelling marks the progress as cancelled and starts the wait cursor; the worker ends
		// it when it catches the CancellationException.
		progMon.setCancelOp((dlg) -> {
			progress.cancel();
			if(Application.getApp() != null) {
				Application.getApp().beginWaitCursor();
			}
		});			
		
		// Handed to every task so long jobs can poll for cancellation between steps via
		// progress.check.
		final Runnable checkCancel = () -> {
			progress.check();
		};
		
		progMon.begin();
		// Tasks run in order on a new thread, not the event thread. Every callback is posted back
		// with EventQueue.invokeLater.
		new Thread(() -> {
			// The loop runs while the progress reports running, so the remaining tasks are skipped
			// once it stops.
			for(int i=0; i < pseq.tasks.size() && progress.isRunning(); ++i) {
				final String note = pseq.notes.get(i);
				final Consumer<Runnable> job = pseq.tasks.get(i);
				progress.setMessage(note);
				try {
					job.accept(checkCancel);
					progress.setProgress(i+1);
					
					// A check after each step notices a cancel requested while that task ran.
					progress.check();
				} catch(CancellationException e) {
					if(Application.getApp() != null) {
						Application.getApp().endWaitCursor();
					}
					if(pseq.onCancel != null) {
						EventQueue.invokeLater(() -> {
							pseq.onCancel.run();
						});
					}
				} catch(Exception e) {
					if(pseq.onException == null) {
						progMon.end();
						throw e;
					} else {
						EventQueue.invokeLater(() -> {
							pseq.onException.accept(e);
						});
					}
				}
			}
			progMon.end();
			
			// onComplete runs only if the progress is still running after the loop.
			if(progress.isRunning() && pseq.onComplete != null) {
				EventQueue.invokeLater(pseq.onComplete);
			}
		}).start();
	}
	
	/**
	 * Builder for showProgress. notes and tasks are parallel lists where index i holds the message
	 * and job of step i.
	 */
	public static class ProgressSequence {
		public Runnable onComplete = null;
		public Runnable onCancel = null;
		public Consumer<Exception> onException = null;
		public final List<String> notes = new ArrayList<>();
		public final List<Consumer<Runnable>> tasks = new ArrayList<>();
		
		public ProgressSequence() {
			super();
		}

		/**
		 * Appends a step and returns this builder, so steps can be chained in running order.
		 */
		public ProgressSequence then(String note, 
			Consumer<Runnable> task) 
		{
			notes.add(note);
			tasks.add(task);
			return this;
		}
		
		public ProgressSequence onComplete(Runnable handler) {
			// Each handler can be set once; a second assignment throws IllegalStateException.
			if(this.onComplete == null) {
				this.onComplete = handler;
				return this;
			} else {
				throw new IllegalStateException("Unable to assign multiple handlers.");
			}
		}

		public ProgressSequence onCancel(Runnable handler) {
			if(this.onCancel == null) {
				this.onCancel = handler;
				return this;
			} else {
				throw new IllegalStateException("Unable to assign multiple handlers.");
			}
		}
		
		public ProgressSequence onException(Consumer<Exception> handler) {
			if(this.onException == null) {
				this.onException = handler;
				return this;
			} else {
				throw new IllegalStateException("Unable to assign multiple handlers.");
			}
		}
	}
	
	public static class ActionCellRenderer extends DefaultListCellRenderer {
		private static final long serialVersionUID = 1L;
		
		@SuppressWarnings("rawtypes")
		@Override
		public Component getListCellRendererComponent(JList list, Object value,
				int index, boolean isSelected, boolean cellHasFocus) {
			super.getListCellRendererComponent(list, value, index, isSelected,
					cellHasFocus);
			
			// Values that are not guiAction keep the default toString rendering.
			if(!(value instanceof guiAction)) {
				return this;				
			}
			
			final guiAction action = (guiAction)value;
			setIcon(action.getIcon());
			setText(action.getName());
			final Object desc = action.getValue(Action.SHORT_DESCRIPTION);
			if(desc instanceof String) {
				setToolTipText((String)desc);
			}			
			
			return this;
		}
	}	

	/**
	 * When adding or removing components from a container, invoking
	 * this functions ensures they are laid out with appropriate size
	 * @param con The container
	 */
	public static void revalidateComponentSizes(Container con) {
		// Only components smaller than their minimum size are invalidated; the final validate then
		// lays out every invalid part of the tree.
		traverseAwtContainer(con, comp -> {
			if(comp.getSize().height < comp.getMinimumSize().height ||
			   comp.getSize().width < comp.getMinimumSize().width) {
				comp.invalidate();
			}
		});
		con.validate();
	}
	
	/**
	 * Iterative depth-first walk that visits every descendant once but not con itself. Containers
	 * are pushed before being visited, and their children are visited when they are popped.
	 */
	public static void traverseAwtContainer(Container con, Consumer<Component> visitor) {
		Deque<Container> stack = new ArrayDeque<>();
		stack.push(con);
		while(!stack.isEmpty()) {
			final Container current = stack.pop();
			for(Component comp: current.getComponents()) {
				if(comp instanceof Container) 
					stack.push((Container)comp);
				visitor.accept(comp);
			}
		}
	}

	public static boolean isValidInitialFileChooserFolder(File dir) {
		// Null counts as valid, since it lets the chooser use its own default.
		if(dir == null) return true;

		return dir.exists() &&
			dir.isDirectory();
	}
	
	/**
	 * Strips the long-path prefix at each step and climbs parents until an existing directory is
	 * found. If none exists, the climb ends at a null parent, which counts as valid, so null is
	 * returned.
	 */
	public static File getValidInitialFileChooserFolder(File dir) {
		if(dir == null) return null;
		dir = IOUtil.scrubWin32LongPathPrefix(dir);
		while(!isValidInitialFileChooserFolder(dir)) {
			dir = IOUtil.scrubWin32LongPathPrefix(dir.getParentFile());
		}
		return dir;
	}	
	
	/**
	 * Prefers the application's active frame; otherwise it uses the focus manager's active window,
	 * which may be null.
	 */
	public static Window getActiveWindow() {
		// Ask the app
		Window activeWindow = null;
		if(Application.getApp() != null)
			activeWindow = Application.getApp().getActiveFrame();
		
		// Otherwise use the focus manager
		if(activeWindow == null) {
			activeWindow = FocusManager.getCurrentManager().getActiveWindow();
		}
		
		return activeWindow;
	}

	/**
	 * Returns the first family in the stack that is installed and can show every character of
	 * testString, since canDisplayUpTo returns -1 when nothing is missing. Sorting is needed for
	 * binarySearch, names must match exactly, and null means no family qualifies.
	 */
	public static Font getFontFromStack(String testString, int style, int size, String ... fontStack) {
		String[] availableFontFamilies
			= GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();

		// Sort so the families can be searched with binarySearch
		Arrays.sort(availableFontFamilies);

		for(String reqFamily: fontStack) {
			int index = Arrays.binarySearch(availableFontFamilies, reqFamily);
			if (index >= 0) {
				final Font f = new Font(reqFamily, style, size);
				if(f.canDisplayUpTo(testString) == -1) {
					return f;					
				}
			}
		}
	
		return null;
	}	

	public static String getPreferredLinkColor() {
		// A throwaway label exposes the anchor color from its stylesheet. configureUiAsHyperlink
		// has already added its anchor rule there, and "#0000ff" is the fallback.
		final JEditorPane htmlComp = getHtmlLabel("empty", (e) -> {});
		final StyleSheet css = ((HTMLDocument)htmlComp.getDocument()).getStyleSheet();
		final Object colorAttr = css.getRule("a").getAttribute(CSS.Attribute.COLOR);
		final String colorStr = (colorAttr != null ? colorAttr.toString() : "#0000ff");
		return colorStr;
	}

	public static JEditorPane getHtmlLabel(
		final String content, 
		final Consumer<HyperlinkEvent> urlClickHandler)
	{
		final JEditorPane comp = new JEditorPane("text/html", content);
		configureUiAsHyperlink(comp);
		comp.addHyperlinkListener((evt) -> {
			// Only clicks (ACTIVATED) reach the handler; enter and exit events are ignored.
			if(evt.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
				urlClickHandler.accept(evt);
			} 
		});
		return comp;
	}

	public static void configureUiAsHyperlink(final JEditorPane comp) {
		comp.setOpaque(false);
		comp.setBorder(BorderFactory.createEmptyBorder());
		// An empty caret paint and a null highlighter show neither a caret nor a selection, so the
		// pane reads like a label.
		comp.setCaret(new DefaultCaret() {
			private static final long serialVersionUID = 3196117623863816031L;
			@Override
			public void paint(Graphics g) {
				// Disable for drag select
			}
		});
		comp.setHighlighter(null);
		comp.setEditable(false);

		final StyleSheet css = ((HTMLDocument)comp.getDocument()).getStyleSheet();
		final Object colorAttr = css.getRule("a").getAttribute(CSS.Attribute.COLOR);
		final String colorStr = (colorAttr != null ? colorAttr.toString() : "#0000ff");
		// getRGB returns ARGB, and substring(2) drops the alpha byte from its 8 hex digits; for
		// example opaque blue 0xFF0000FF gives "0000FF".
		final Color color = css.stringToColor(colorStr);
		String anchorDefault = String.format("a {color:#%s; text-decoration:none;}", 
			Integer.toHexString(color.getRGB()).substring(2).toUpperCase());
		// The hover rule is darker and underlined, and the active rule is darker without
		// underline. addRule replaces the anchor properties each time, so the latest rule decides
		// the look.
		final String anchorHover = String.format("a {color:#%s; text-decoration:underline;}", 
			Integer.toHexString(color.darker().getRGB()).substring(2).toUpperCase());
		final String anchorActive = String.format("a {color:#%s; text-decoration:none;}", 
			Integer.toHexString(color.darker().getRGB()).substring(2).toUpperCase());
		css.addRule(anchorDefault);
		
		// Set font of the UI
		final Font font = UIManager.getFont("Label.font");
		// The body matches the look and feel's label font family and point size.
		final String bodyRule = String.format("body { font-family: %s; font-size: %dpt; }", font.getFamily(), font.getSize());
		css.addRule(bodyRule);

		comp.addHyperlinkListener((evt) -> {
			if (evt.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {

				// On a click the darker active style is applied. The default style is restored on
				// a later event-queue pass, followed by an invalidate and a repaint of the parent
				// so the flash shows.
				css.addRule(anchorActive);
				EventQueue.invokeLater(() -> {
					css.addRule(anchorDefault);
					if(comp.getParent() != null) {
						comp.invalidate();
						comp.getParent().repaint();
					}
				});
			}
		});
		
		comp.addMouseMotionListener(new MouseAdapter() {
			@Override
			public void mouseMoved(MouseEvent e) {
				JEditorPane editor = (JEditorPane) e.getComponent();
				Point pt = new Point(e.getX(), e.getY());
				// Maps the mouse point to a document position and checks whether the character
				// there lies inside an <a> element.
				int pos = editor.getUI().viewToModel2D(editor, pt, new Position.Bias[1]);
				HTMLDocument hdoc = (HTMLDocument) editor.getDocument();
				Element elem = hdoc.getCharacterElement(pos);
				AttributeSet elemAttrs = elem.getAttributes();					
				AttributeSet anchor = (AttributeSet) elemAttrs.getAttribute(HTML.Tag.A);
				// A disabled editor never shows the hover style.
				if (anchor != null && editor.isEnabled()) {
					css.addRule(anchorHover);
				} else {
					css.addRule(anchorDefault);
				}
			}
		});
		comp.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseExited(MouseEvent e) {
				// Leaving the pane always resets anchors to the default style.
				css.addRule(anchorDefault);
			}
		});
	}	
	
}
