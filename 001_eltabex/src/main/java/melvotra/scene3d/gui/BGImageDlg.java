/*
 * Runs a modal dialog that places a background image in the model. editImage builds the dialog
 * and, for a new image, asks for a file first. The dialog keeps the image, three clicked image
 * points and field values, and the preview repaints from that state. Clicks in the preview set
 * whichever of anchor, A or B is selected, and on OK the fields and points become an image
 * placement in meters and radians.
 */
package melvotra.scene3d.gui;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.geometry.objs.BGImageXform;
import melvotra.gui.GridBagHelper;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.guiButtonGroup;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiRadioButton;
import melvotra.gui.colorscheme.ColorMgr;
import melvotra.image.IImage;
import melvotra.image.Image;
import melvotra.scene3d.IntermediateGraphicsXfer;
import melvotra.scene3d.nativebuffered.RenderComponent;
import melvotra.units.UnitDouble;
import melvotra.util.DoubleVR;
import melvotra.util.IPropertySet.Prop;
import melvotra.util.Pair;

/**
 * Places a background image: choose the image, click on it the anchor point and two reference points A and B,
 * give where the anchor lies in the model, how far apart A and B are and the angle of AB from the model's x
 * axis, and the opacity. Image points are pixels from the bottom left corner, y up.
 */
public class BGImageDlg
{
	private BGImageDlg()
	{
	}

	/** The colors of the preview, looked up in the application's color manager. */
	public enum Colors
	{
		AXIS, AXIS_BOX, AXIS_TEXT, BACKGROUND, ORIGIN
	}

	/** Chooses and loads image files. */
	public interface IImageLoader
	{
		/** @return the file chosen, null if none */
		File choose(Component parent, File current);

		/** @return the image and its default placement */
		Pair<Image, BGImageXform> load(File file) throws IOException;
	}

	/** An image with its placement and opacity. */
	public static class ImageInfo
	{
		public final IImage image;
		public final BGImageXform xform;
		public final double opacity;

		public ImageInfo(IImage image, BGImageXform xform, double opacity)
		{
			this.image = image;
			this.xform = xform;
			this.opacity = opacity;
		}
	}

	/**
	 * Shows the dialog.
	 * @param existing the image to edit, null to choose a new one
	 * @return the placed image, null if cancelled
	 */
	public static ImageInfo editImage(Window parent, RenderComponent surface, ColorMgr colors, Map<Colors, Prop<Color>> colorMap,
			IImageLoader loader, @SuppressWarnings("rawtypes") Unit lengthUnit, IntermediateGraphicsXfer<String> xfer, ImageInfo existing)
	{
		Dlg dlg = new Dlg(parent, colors, colorMap, loader, lengthUnit, xfer, existing);
		dlg.setLocationRelativeTo(surface);
		// With no image to edit the file chooser opens first; if the user cancels or loading
		// fails, nothing is shown and null is returned.
		if (existing == null && !dlg.browse())
			return null;
		// The placement is read from the fields only when the dialog closes with OK.
		return dlg.doModal() == guiDialog.OK ? dlg.result() : null;
	}

	private static final class Dlg extends guiDialog
	{
		private static final long serialVersionUID = 1L;
		private final IImageLoader d_loader;
		private final IntermediateGraphicsXfer<String> d_xfer;
		private final Color d_background, d_axis, d_text, d_origin;
		private final Preview d_preview = new Preview();
		private final guiRadioButton d_pickAnchor = new guiRadioButton(melvotra.Intl.intl("Anchor"));
		private final guiRadioButton d_pickA = new guiRadioButton(melvotra.Intl.intl("Point A"));
		private final guiRadioButton d_pickB = new guiRadioButton(melvotra.Intl.intl("Point B"));
		/**
		 * The length fields are built in the constructor because they show values in the caller's
		 * length unit.
		 */
		private final ValueField<UnitDouble> d_x, d_y, d_z, d_dist;
		private final ValueField<UnitDouble> d_angle = ValueFields.udFld(0, DoubleVR.UNBOUNDED, NonSI.DEGREE_ANGLE);
		/**
		 * Opacity is shown in percent from 0 to 100 inclusive and read back as a fraction, so 100
		 * % gives 1.0.
		 */
		private final ValueField<UnitDouble> d_opacity = ValueFields.udFld(100, DoubleVR.between(0, 100, true, true), NonSI.PERCENT);
		private IImage d_image;
		private File d_file;
		/**
		 * Image points in pixels from the bottom left corner, y up; clicks in the preview change
		 * them in place.
		 */
		private Point2d d_anchor = new Point2d(), d_a = new Point2d(), d_b = new Point2d();

		@SuppressWarnings("rawtypes")
		Dlg(Window parent, ColorMgr colors, Map<Colors, Prop<Color>> colorMap, IImageLoader loader, Unit lengthUnit,
				IntermediateGraphicsXfer<String> xfer, ImageInfo existing)
		{
			super(parent, melvotra.Intl.intl("Background Image"), OK | CANCEL);
			d_loader = loader;
			d_xfer = xfer;
			d_background = color(colors, colorMap, Colors.BACKGROUND, Color.DARK_GRAY);
			d_axis = color(colors, colorMap, Colors.AXIS, Color.YELLOW);
			d_text = color(colors, colorMap, Colors.AXIS_TEXT, Color.WHITE);
			d_origin = color(colors, colorMap, Colors.ORIGIN, Color.RED);
			d_x = ValueFields.udFld(0, DoubleVR.UNBOUNDED, lengthUnit);
			d_y = ValueFields.udFld(0, DoubleVR.UNBOUNDED, lengthUnit);
			d_z = ValueFields.udFld(0, DoubleVR.UNBOUNDED, lengthUnit);
			d_dist = ValueFields.udFld(1, DoubleVR.above(0, false), lengthUnit);
			guiButtonGroup group = new guiButtonGroup();
			for (guiRadioButton b : new guiRadioButton[] {d_pickAnchor, d_pickA, d_pickB})
				group.add(b);
			d_pickAnchor.setSelected(true);
			JButton browse = new JButton(melvotra.Intl.intl("Browse..."));
			browse.addActionListener(e -> browse());
			guiPanel fields = new guiPanel();
			GridBagHelper gb = new GridBagHelper(fields, true);
			gb.addRow(browse);
			gb.addTitle(melvotra.Intl.intl("Click on the image to place:"));
			gb.addRow(d_pickAnchor, d_pickA, d_pickB);
			gb.addTitle(melvotra.Intl.intl("Anchor in the model"));
			gb.addRow(new guiLabel("X:"), d_x);
			gb.addRow(new guiLabel("Y:"), d_y);
			gb.addRow(new guiLabel("Z:"), d_z);
			gb.addTitle(melvotra.Intl.intl("Scale and angle"));
			gb.addRow(new guiLabel(melvotra.Intl.intl("Distance A-B:")), d_dist);
			gb.addRow(new guiLabel(melvotra.Intl.intl("Angle of A-B from X:")), d_angle);
			gb.addRow(new guiLabel(melvotra.Intl.intl("Opacity:")), d_opacity);
			gb.finalizeRows();
			guiPanel pane = getDialogPane();
			pane.setLayout(new BorderLayout());
			pane.add(d_preview, BorderLayout.CENTER);
			pane.add(fields, BorderLayout.EAST);
			if (existing != null)
				set(existing.image, existing.xform, existing.opacity);
		}

		private static Color color(ColorMgr colors, Map<Colors, Prop<Color>> map, Colors key, Color def)
		{
			Prop<Color> prop = map.get(key);
			// Falls back to the default when the map has no property for the key or the color
			// manager gives no color.
			Color c = prop == null ? null : colors.getColor(prop);
			return c != null ? c : def;
		}

		/** Lets the user choose an image file. @return true if an image was loaded */
		boolean browse()
		{
			// The last file loaded is passed to the chooser as its starting point.
			File f = d_loader.choose(this, d_file);
			if (f == null)
				return false;
			try
			{
				Pair<Image, BGImageXform> loaded = d_loader.load(f);
				// The file is remembered only after a successful load; a failed load keeps the
				// previous image and file.
				d_file = f;
				set(loaded.v1, loaded.v2, 1);
				return true;
			}
			catch (IOException e)
			{
				JOptionPane.showMessageDialog(this, e.getLocalizedMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}

		private BufferedImage pixels()
		{
			// Pixels come from the transfer object, keyed by the image's file name, with a
			// function that converts the image; null when no image is chosen.
			return d_image == null ? null : d_xfer.get(d_image.getFilename(), name -> d_image.toBufferedImage());
		}

		/** Shows an image with its placement; missing parts of the placement take defaults. */
		private void set(IImage image, BGImageXform xform, double opacity)
		{
			d_image = image;
			BufferedImage img = pixels();
			// Without pixels the width is 1, so the default B stays apart from the default A at
			// the origin and validation can pass.
			double w = img == null ? 1 : img.getWidth();
			d_anchor = xform.anchorImage != null ? new Point2d(xform.anchorImage) : new Point2d();
			d_a = xform.aImage != null ? new Point2d(xform.aImage) : new Point2d();
			// Default B lies at the bottom right corner: for an 800 pixel wide image A is (0, 0)
			// and B is (800, 0), which with no scale gives 8 m.
			d_b = xform.bImage != null ? new Point2d(xform.bImage) : new Point2d(w, 0);
			Point3d anchor = xform.anchorModel != null ? xform.anchorModel : new Point3d();
			d_x.setValue(new UnitDouble(anchor.x, SI.METER));
			d_y.setValue(new UnitDouble(anchor.y, SI.METER));
			d_z.setValue(new UnitDouble(anchor.z, SI.METER));
			// without a scale: a pixel is a centimeter
			d_dist.setValue(new UnitDouble(Double.isNaN(xform.distABModel) ? d_a.distance(d_b) * 0.01 : xform.distABModel, SI.METER));
			d_angle.setValue(new UnitDouble(xform.abAngle, SI.RADIAN));
			d_opacity.setValue(new UnitDouble(opacity, org.jscience.physics.units.Unit.ONE));
			d_preview.repaint();
		}

		@Override
		public boolean validateData(boolean showWarn, boolean allowModify)
		{
			if (d_image == null)
			{
				if (showWarn)
					showMessageBox(melvotra.Intl.intl("Choose an image."));
				return false;
			}
			// A and B within 1e-9 pixels of each other are rejected, since a zero-length A-B gives
			// neither a scale nor a direction.
			if (d_a.epsilonEquals(d_b, 1e-9))
			{
				if (showWarn)
					showMessageBox(melvotra.Intl.intl("Points A and B must differ."));
				return false;
			}
			// Fields are checked in order, and the first failing one stops the check.
			for (ValueField<UnitDouble> f : java.util.List.of(d_x, d_y, d_z, d_dist, d_angle, d_opacity))
				if (!f.validateData(showWarn, allowModify))
					return false;
			return super.validateData(showWarn, allowModify);
		}

		ImageInfo result()
		{
			// Values are converted to meters and radians whatever unit the fields display.
			Point3d anchor = new Point3d(d_x.getValue().get(SI.METER), d_y.getValue().get(SI.METER), d_z.getValue().get(SI.METER));
			BGImageXform xform = new BGImageXform(new Point2d(d_anchor), anchor, new Point2d(d_a), new Point2d(d_b),
					d_dist.getValue().get(SI.METER), d_angle.getValue().get(SI.RADIAN));
			return new ImageInfo(d_image, xform, d_opacity.getValue().get(org.jscience.physics.units.Unit.ONE));
		}

		/** The image, fitted in the panel, with the anchor, A and B marked; clicks place the chosen point. */
		private final class Preview extends JComponent
		{
			private static final long serialVersionUID = 1L;

			Preview()
			{
				setPreferredSize(new Dimension(480, 360));
				addMouseListener(new MouseAdapter()
				{
					@Override
					public void mouseClicked(MouseEvent e)
					{
						// The selected radio button decides which point moves; points are not
						// clamped, so a click beside the image gives a point outside it.
						Point2d p = toImage(e.getX(), e.getY());
						if (p == null)
							return;
						(d_pickAnchor.isSelected() ? d_anchor : d_pickA.isSelected() ? d_a : d_b).set(p);
						repaint();
					}
				});
			}

			/** @return {scale, left, top} of the fitted image */
			private double[] fit(BufferedImage img)
			{
				// Scales the image to fit the panel, keeping its aspect, then centers it: a
				// 960x480 image in a 480x360 panel gets scale 0.5, left 0 and top 60.
				double s = Math.min((double)getWidth() / img.getWidth(), (double)getHeight() / img.getHeight());
				return new double[] {s, (getWidth() - img.getWidth() * s) / 2, (getHeight() - img.getHeight() * s) / 2};
			}

			private Point2d toImage(int x, int y)
			{
				BufferedImage img = pixels();
				if (img == null)
					return null;
				double[] f = fit(img);
				// Inverts the fit and flips y: in the example above a click at (240, 180) maps to
				// ((240 - 0) / 0.5, 480 - (180 - 60) / 0.5) = (480, 240).
				return new Point2d((x - f[1]) / f[0], img.getHeight() - (y - f[2]) / f[0]);
			}

			private double[] toScreen(Point2d p, BufferedImage img, double[] f)
			{
				// The inverse of toImage, giving the panel coordinates of an image point.
				return new double[] {f[1] + p.x * f[0], f[2] + (img.getHeight() - p.y) * f[0]};
			}

			@Override
			protected void paintComponent(Graphics g)
			{
				// Works on a copy of the graphics context so the stroke and colors set here do not
				// carry over to other painting; the copy is disposed at the end.
				Graphics2D g2 = (Graphics2D)g.create();
				g2.setColor(d_background);
				g2.fillRect(0, 0, getWidth(), getHeight());
				BufferedImage img = pixels();
				if (img != null)
				{
					double[] f = fit(img);
					// The image is drawn at its fitted size from the left and top offsets.
					g2.drawImage(img, (int)f[1], (int)f[2], (int)(img.getWidth() * f[0]), (int)(img.getHeight() * f[0]), null);
					double[] a = toScreen(d_a, img, f), b = toScreen(d_b, img, f), o = toScreen(d_anchor, img, f);
					g2.setStroke(new BasicStroke(2));
					g2.setColor(d_axis);
					g2.draw(new Line2D.Double(a[0], a[1], b[0], b[1]));
					g2.setColor(d_text);
					g2.drawString("A", (float)a[0] + 4, (float)a[1] - 4);
					g2.drawString("B", (float)b[0] + 4, (float)b[1] - 4);
					g2.setColor(d_origin);
					// A circle of radius 5 centered on the anchor.
					g2.draw(new Ellipse2D.Double(o[0] - 5, o[1] - 5, 10, 10));
				}
				g2.dispose();
			}
		}
	}
}
