package evdator.mv;

import static evdator.mv.ViewDriver.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseEvent;

import javax.swing.JDialog;
import javax.swing.JSlider;
import javax.swing.UIManager;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;

import com.formdev.flatlaf.FlatDarkLaf;

import melvotra.gui.ValueField;
import melvotra.gui.guiComboBox;

import evdator.EditJobs;
import evdator.EvdatorApp;
import evdator.data.EvdatorData;
import evdator.data.ViewProps;

/** View job: snap grid, appearance modes, x-ray opacity, object filters, cursor guides and mouse, color scheme, theme. */
class DisplayOptionsTest
{
	@Test
	void snapGridSpacingAndShowing() throws Exception
	{
		EvdatorData md = newModel();
		view(VIEW_TOP);
		menu("View", "Reset View to All Objects");
		// With the 0.5 m grid, -3.95 snaps to -4 and -1.45 to -1.5, giving 2.5 m.
		double[] p1 = {-3.95, -1.95}, p2 = {-1.45, -1.95}, p3 = {-2.05, -1.95};
		assertEquals("Total measurement = 2.5 m", measure(p1, p2), "both points on the 0.5 m grid");

		EditJobs.answer("Edit Snap Grid", "OK", dlg -> EditJobs.find(dlg, ValueField.class).setText("2 m"));
		menu("View", "Edit Snap Grid...");
		assertEquals(2, md.viewProps.get(ViewProps.SKETCH_GRID_SPACING).getValue(SI.METER), 1e-12);
		// With the 2 m grid, -1.45 stays put: -1.45 - (-4) = 2.55.
		assertEquals(2.55, length(measure(p1, p2)), 0.02, "-1.45 is off the 2 m grid");
		// -2.05 snaps to -2, giving 2 m.
		assertEquals("Total measurement = 2 m", measure(p1, p3));

		// These are toggles; finally toggles them back.
		menu("View", "Show Snap Grid");
		menu("View", "Show Origin");
		try
		{
			// Unsnapped: -2.05 - (-3.95) = 1.9.
			assertEquals(1.9, length(measure(p1, p3)), 0.02, "no grid, no snapping");
		}
		finally
		{
			menu("View", "Show Snap Grid");
			menu("View", "Show Origin");
		}
	}

	@Test
	void appearanceXrayAndObjectFilters() throws Exception
	{
		EvdatorData md = newModel();
		EditJobs.room(md, "A", 0, 0, 4, 3);
		view(VIEW_TOP);
		menu("View", "Reset View to All Objects");
		Point inA = screen(2.2, 1.3, 0), beside = screen(5.2, 1.3, 0);
		// The colors are captured in the starting appearance so the later modes can be compared
		// with them.
		int background = pixel(beside), solid = pixel(inA);
		guiComboBox<?> appearance = EditJobs.find(mv().getMainPanel(), guiComboBox.class);
		// Restored in finally.
		int initial = appearance.getSelectedIndex();
		try
		{
			// In wireframe, the inside of A shows the background.
			EditJobs.onEdt(() -> appearance.setSelectedIndex(0)); // Wireframe
			assertEquals(background, pixel(inA));
			EditJobs.onEdt(() -> appearance.setSelectedIndex(5)); // X-Ray
			int xray = pixel(inA);
			assertNotEquals(solid, xray);

			menu("View", "Edit X-ray Opacity..."); // a dialog left open: the slider takes effect as it moves
			EditJobs.onEdt(() -> {
				for (Window w : Window.getWindows())
					if (w instanceof JDialog d && d.isShowing() && "X-ray Opacity".equals(d.getTitle()))
					{
						// A slider value of 90 gives an opacity of 0.9.
						EditJobs.find(d, JSlider.class).setValue(90);
						d.dispose();
					}
			});
			assertEquals(0.9f, md.viewProps.get(ViewProps.XRAY_OPACITY), 1e-6);
			int denser = pixel(inA);
			// Only the lowest byte, blue, is compared. At 0.9 it lies closer to solid than the
			// first x-ray color.
			assertTrue(Math.abs((solid & 0xFF) - (denser & 0xFF)) < Math.abs((solid & 0xFF) - (xray & 0xFF)), "closer to solid");

			EditJobs.onEdt(() -> appearance.setSelectedIndex(1));
			// Toggles zones off; the same item turns them back on below.
			menu("View", "Show Object Types", "Show Zones");
			assertEquals(background, pixel(inA), "zones hidden");
			click(inA, MouseEvent.BUTTON1);
			assertEquals(0, md.selection.getSelectionCount(), "hidden zones are not picked");
			mouse(MouseEvent.MOUSE_MOVED, new Point(799, 1), MouseEvent.NOBUTTON); // the cursor guides away
			menu("View", "Show Object Types", "Show Zones");
			assertEquals(solid, pixel(inA));
		}
		finally
		{
			EditJobs.onEdt(() -> appearance.setSelectedIndex(initial));
		}
	}

	@Test
	void cursorColorSchemeAndTheme() throws Exception
	{
		newModel();
		view(VIEW_TOP);
		// Both points have x = 300, so with the cursor at (300, 200), (300, 500) lies on its
		// vertical guide.
		Point onGuide = new Point(300, 500);
		mouse(MouseEvent.MOUSE_MOVED, new Point(300, 200), MouseEvent.NOBUTTON);
		int guide = pixel(onGuide);
		menu("View", "Show Cursor Guides");
		assertNotEquals(guide, pixel(onGuide), "the guide line through the cursor is gone");
		menu("View", "Show Cursor Guides");
		String cursor = mv().getRenderComp().getCursor().getName();
		menu("View", "Show System Mouse");
		mouse(MouseEvent.MOUSE_ENTERED, new Point(300, 200), MouseEvent.NOBUTTON);
		assertNotEquals(cursor, mv().getRenderComp().getCursor().getName());
		menu("View", "Show System Mouse");

		menu("View", "Color Scheme", "White Background");
		try
		{
			// The corner pixel is pure white.
			assertEquals(0xFFFFFF, pixel(new Point(5, 5)));
		}
		finally
		{
			menu("View", "Color Scheme", "Default");
		}

		menu("View", "Theme", "Dark");
		try
		{
			assertEquals(FlatDarkLaf.class.getName(), UIManager.getLookAndFeel().getClass().getName());
			// The theme is also saved in the preferences.
			assertEquals(FlatDarkLaf.class.getName(), EvdatorApp.getApp().getPrefs().getProperty("Theme.LaFPackageName"));
		}
		finally
		{
			menu("View", "Theme", "Light");
		}
	}
}
