/*
 * Adds or edits a background image. It opens the background image dialog, copies the result into a
 * BGImage and inserts that into an image group under one undo step. The dialog reads files through
 * ImageLoader, which places new images at a default height. Both newBGImage and editBGImage go
 * through showBGImageDlg. They differ only in the starting image and where the default Z comes
 * from.
 */
package evdator.actions;

import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javafx.stage.FileChooser;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.vecmath.Point3d;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

import melvotra.geometry.objs.BGImageXform;
import melvotra.gui.GridBagHelper;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiJFXFileChooser;
import melvotra.image.IImage;
import melvotra.image.Image;
import melvotra.image.ImageManager;
import melvotra.scene3d.IntermediateGraphicsXfer;
import melvotra.scene3d.gui.BGImageDlg;
import melvotra.scene3d.gui.BGImageDlg.Colors;
import melvotra.scene3d.gui.BGImageDlg.IImageLoader;
import melvotra.scene3d.gui.BGImageDlg.ImageInfo;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;
import melvotra.util.FileFilters;
import melvotra.util.IPropertySet.Prop;
import melvotra.util.IntVR;
import melvotra.util.Pair;

import evdator.Intl;
import evdator.MerlinPrefs;
import evdator.EvdatorApp;
import evdator.data.EvdatorData;
import evdator.data.EvdatorData.WriteLock;
import evdator.data.image.BGImage;
import evdator.data.image.ImageGroup;
import evdator.data.image.RasterImage;
import evdator.geom.Geometry;
import evdator.gui.guiUtil;
import evdator.mv.MerlinColors;

public class AddBGImage extends AMerlinOp {
	public static final Icon ICON = UIHook.loadIcon("evdator/icons/backgroundImage16.gif");
	public static final UIHook UI_HOOK = new UIHook(new AddBGImage(), Intl.intl("New Background Image..."), ICON);
	
	@Override
	public void run(EvdatorApp app, EvdatorData md) {
		// The transfer object is released in the finally block, so it is released whether the
		// dialog is cancelled, fails or succeeds.
		final IntermediateGraphicsXfer<String> igx = new IntermediateGraphicsXfer<>();
		try {
			// New images default to the working height of the active floor.
			final UnitDouble defZ = md.activeFloor().getWorkingZ();
			
			// The dialog runs through md.ui. A null result means the user cancelled, and nothing
			// is changed.
			final ImageInfo info = md.ui(() -> newBGImage(app.getMainFrame(), defZ, igx));
			if (info == null) return;
			
			final BGImage newImg = new BGImage(info.image.getFilename(), info.image);
			applyBGInfo(newImg, info);
			
			// addBGImage records undo entries but does not open an undo step, so it must run
			// between Undo.begin and Undo.end while the write lock is held.
			try (WriteLock lock = md.lockWrite()) {
				Undo.begin(Intl.intl("New Image"));
				addBGImage(md, newImg);
				Undo.end(md);		
			}
		} finally {
			igx.release();
		}
	}
	
	public static ImageInfo newBGImage(Window parent, UnitDouble defZ, IntermediateGraphicsXfer<String> igx) {
		return showBGImageDlg(parent, null, igx, defZ);
	}
	
	public static ImageInfo editBGImage(Window parent, BGImage img, IntermediateGraphicsXfer<String> igx) {
		// When editing, the default Z is the image's current model anchor height, so a reload
		// keeps it at the same level.
		final double defZ = img.getAnchorModel().z();
		return showBGImageDlg(parent, img, igx, new UnitDouble(defZ, Geometry.LENGTH_UNIT));
	}
	
	private static ImageInfo showBGImageDlg(Window parent, BGImage img, IntermediateGraphicsXfer<String> igx, UnitDouble defZ) {
		final EvdatorApp app = EvdatorApp.getApp();
		// Maps each colour slot of the dialog to this application's colour preference.
		final Map<Colors, Prop<Color>> colorMap = new HashMap<>();
		colorMap.put(Colors.AXIS, MerlinColors.AXIS_COLOR);
		colorMap.put(Colors.AXIS_BOX, MerlinColors.AXIS_BOX_COLOR);
		colorMap.put(Colors.AXIS_TEXT, MerlinColors.AXIS_TEXT_COLOR);
		colorMap.put(Colors.BACKGROUND, MerlinColors.BACKGROUND_COLOR);
		colorMap.put(Colors.ORIGIN, MerlinColors.ORIGIN2D_COLOR);
		
		final ImageLoader imgLoader = new ImageLoader(parent, defZ);
		
		ImageInfo existing = null;
		// For a new image, existing stays null and the dialog starts empty.
		if (img != null) {
			existing = new ImageInfo(img.getImage(), img.getTransformInfo(), img.getOpacity());
		}

		return BGImageDlg.editImage(parent, app.getModelView().getRenderComp(), app.getColorManager(), colorMap, 
				imgLoader, app.getUnitSystem().getLength(), igx, existing);
	}

	public static void applyBGInfo(BGImage img, ImageInfo info) {
		img.setImage(info.image);
		img.setFilename(info.image.getFilename());
		// The transform holds plain doubles. Points and distances are wrapped in the geometry
		// length unit, and the angle in the geometry angle unit.
		img.setTransformInfo(info.xform.anchorImage, new UnitPoint3D(info.xform.anchorModel, Geometry.LENGTH_UNIT), info.xform.aImage, info.xform.bImage, new UnitDouble(info.xform.distABModel, Geometry.LENGTH_UNIT), new UnitDouble(info.xform.abAngle, Geometry.ANGLE_UNIT));
		img.setOpacity(info.opacity);
	}

	public static void addBGImage(EvdatorData md, RasterImage image) {
		ImageGroup ig = getBGGroup(md);
		// The delete entry is recorded before the insert, so undo removes the image again. The
		// selection is saved before it is replaced, so undo also brings the old selection back.
		Undo.insertUndoEntry_delete(md, ig, image);
		ig.add(image);
		Undo.insertUndoEntry_restoreSelection(md);
		md.selection.set(image);
	}

	private static ImageGroup getBGGroup(EvdatorData md) {
		// The first existing image group is reused, so all background images share one group.
		Collection<ImageGroup> igroups = md.sceneGeom.getMembers(ImageGroup.class);
		if (! igroups.isEmpty()) {
			return igroups.iterator().next();
		}
		
		// need to create one:
		ImageGroup ig = new ImageGroup();
		// A new group goes in at index 0 of the scene geometry, with its own delete entry so undo
		// removes it.
		Undo.insertUndoEntry_delete(md, md.sceneGeom, ig);
		md.sceneGeom.insert(Arrays.asList(ig), 0);		
		return ig;
	}

	private static class ImageLoader implements IImageLoader {
		/**
		 * Pairs of extension and description, where several extensions can share one description.
		 */
		private static final String[] FILTERS = new String[] {
				"bmp", Intl.intl("BMP Files"),
				"gif", Intl.intl("GIF Files"),
				"jpg", Intl.intl("JPEG Files"),
				"jpeg", Intl.intl("JPEG Files"),
				"jif", Intl.intl("JPEG Files"),
				"jpe", Intl.intl("JPEG Files"),
				"png", Intl.intl("PNG Files"),
				"pdf", Intl.intl("PDF Files"),
				"tif", Intl.intl("TIF Files"),
				"tga", Intl.intl("TARGA Files"),
				"targa", Intl.intl("TARGA Files"),				
		};	

		public final UnitDouble d_defZ;
		private final Window d_dlgParent;
		
		public ImageLoader(Window dlgParent, UnitDouble defZ) {
			this.d_dlgParent = dlgParent;
			this.d_defZ = defZ;
		}
		
		@Override
		public File choose(Component parent, File currFile) {			
			// Opens at the current file if there is one, and at the last used open directory
			// otherwise. A chosen file's folder is saved as the new open directory.
			guiJFXFileChooser chooser = new guiJFXFileChooser(currFile != null ? currFile.getAbsolutePath() : null, MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF), null, true, true, false, 
					new FileChooser.ExtensionFilter[] {
					FileFilters.EXT_FILTER_BMP, FileFilters.EXT_FILTER_GIF, 
					FileFilters.EXT_FILTER_JPEG_ALL, FileFilters.EXT_FILTER_PNG, 
					FileFilters.EXT_FILTER_TIFF, FileFilters.EXT_FILTER_TARGA});
			File f = chooser.showOpenDialog();
			if (f != null) MerlinPrefs.set(MerlinPrefs.OPEN_DIR_PREF, f.getParent());
			return f;
		}

		/**
		 * Renders one PDF page to a temporary JPEG. It first asks for a page and a quality, then
		 * draws the page at the matching DPI. It returns null on cancel or on an IO error, and the
		 * error is also shown to the user.
		 */
		private File convertPdfToTempImage(File pdfFile) {
			try {
				try (PDDocument pdfDoc = Loader.loadPDF(pdfFile)) {
					

					// step one - and options dlg:
					guiDialog dlg = new guiDialog(d_dlgParent, Intl.intl("PDF Options"), guiDialog.OK | guiDialog.CANCEL);
					dlg.setResizable(true);
					
					// Pages run from 1 to the page count, inclusive at both ends. A one-page
					// document locks the field, since there is nothing to choose.
					IntVR pageRange = IntVR.between(1, pdfDoc.getNumberOfPages(), true, true);
					ValueField<Integer> pageField = ValueFields.intFld(pageRange);
					if (pdfDoc.getNumberOfPages() == 1) pageField.setEditable(false);
					guiComboBox<PdfOptions.Quality> qualityBox = new guiComboBox<>(PdfOptions.Quality.values());
					qualityBox.setSelectedItem(PdfOptions.Quality.MEDIUM);
					
					GridBagHelper gbh = new GridBagHelper(dlg.getDialogPane());
					gbh.addRow(String.format(Intl.intl("Page (%s - %s):"), 1, pdfDoc.getNumberOfPages()), pageField, 1.0);
					gbh.addRow(Intl.intl("Quality:"), qualityBox);
					gbh.finalizeRows();
					
					if (dlg.doModal() != guiDialog.OK) return null;
					
					final PdfOptions pdfOptionsInput = new PdfOptions((PdfOptions.Quality) qualityBox.getSelectedItem(), pageField.getValue());
					
					// step two - render the page into a temp file:
					PDFRenderer render = new PDFRenderer(pdfDoc);
					
					// The renderer counts pages from zero. For example, page 3 at High becomes
					// index 2 rendered at 300 dpi.
					BufferedImage img = render.renderImageWithDPI(pdfOptionsInput.pageOneBased - 1, pdfOptionsInput.quality.dpi);
					// The temp file is created next to the PDF and is deleted when the JVM exits.
					File tempFile = File.createTempFile(pdfFile.getName(), ".jpg", pdfFile.getParentFile());
					tempFile.deleteOnExit();
					ImageIO.write(img, "jpg", tempFile);
					
					return tempFile;
				}
			} catch (IOException e) {
				e.printStackTrace();
				guiUtil.showError(d_dlgParent, Intl.intl("Error"), Intl.intl("Error rendering PDF"), e);
				return null;
			}
		}
		
		@Override
		public Pair<Image, BGImageXform> load(File file) throws IOException {
			String filename = file.getAbsolutePath();
			
			IImage img = ImageManager.getImage(filename);
			// A null result from ImageManager is turned into an IOException, so the dialog sees a
			// failed load.
			if (img == null) throw new IOException(Intl.intl("Could not load image."));
			
			
			// The starting transform places the model anchor at (0, 0, defZ). The image anchors
			// are null, the AB distance is NaN and the angle is 0, which leaves the dialog to set
			// them.
			BGImageXform xform = new BGImageXform(null, new Point3d(0, 0, d_defZ.getValue(Geometry.LENGTH_UNIT)), null, null, Double.NaN, 0);
			return new Pair<>((Image)img, xform);
		}
	}

	private static class PdfOptions {
		/**
		 * toString returns the description, so the combo box shows the text and not the constant
		 * name.
		 */
		public static enum Quality {
			LOW(72, Intl.intl("Low - 72 dpi")),
			MEDIUM(150, Intl.intl("Medium - 150 dpi")), 
			HIGH(300, Intl.intl("High - 300 dpi"));
			
			final int dpi;
			final String desc;
			
			Quality(int dpi, String desc) {
				this.dpi = dpi;
				this.desc = desc;
			}
			
			@Override
			public String toString() {
				return desc;
			}
		}
		
		public final Quality quality;
		public final int pageOneBased;

		public PdfOptions(Quality quality, int pageOneBased) {
			this.quality = quality;
			this.pageOneBased = pageOneBased;
		}
	}
}
