package evdator.actions;

import static evdator.mv.ViewDriver.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.vecmath.Point3d;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import evdator.EditJobs;
import evdator.IoJobs;
import evdator.data.EvdatorData;
import evdator.data.image.BGImage;
import evdator.data.image.ImageGroup;

/** Background images: Model>New Background Image... (file, anchor, scale, angle) and editing them with Properties... */
class BackgroundImageTest
{
	/** Types the texts into the image dialog's fields (anchor x, y, z, distance A-B, angle, opacity; null: kept), then OK. */
	private static void place(String... texts)
	{
		EditJobs.answer("Background Image", "OK", dlg -> {
			for (int i = 0; i < texts.length; i++)
				if (texts[i] != null)
					fields(dlg).get(i).setText(texts[i]);
		});
	}

	@Test
	void newPlacedImageShowsAndIsEdited(@TempDir File dir) throws Exception
	{
		EvdatorData md = newModel();
		File png = new File(dir, "plan.png");
		// The image is all red, so any pixel of it reads 0xFF0000.
		BufferedImage red = new BufferedImage(100, 50, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 100; x++)
			for (int y = 0; y < 50; y++)
				red.setRGB(x, y, 0xFF0000);
		ImageIO.write(red, "png", png);

		// Cancelling the chooser leaves no file, so no image should be added.
		IoJobs.choose("Open", null);
		EditJobs.run(AddBGImage.UI_HOOK);
		assertTrue(md.sceneGeom.getMembers(ImageGroup.class).isEmpty(), "no file, no image");

		IoJobs.choose("Open", png);
		place("3", null, null, "2", "90"); // anchor (bottom left) at x = 3, the 100 px bottom edge 2 m long, turned to +y
		EditJobs.run(AddBGImage.UI_HOOK);
		BGImage img = md.selection.getSelected(BGImage.class).iterator().next();
		assertEquals("plan.png", img.getName());
		assertTrue(md.sceneGeom.getMembers(ImageGroup.class).get(0).getMembers().contains(img));
		// (100, 0) is the bottom-right corner in pixels. The 100 px edge is 2 m long and turned
		// 90°, so from the anchor (3, 0) it reaches (3, 2).
		Point3d corner = new Point3d(100, 0, 0);
		img.getLWXform().transform(corner);
		assertTrue(new Point3d(3, 2, 0).epsilonEquals(corner, 1e-9), corner.toString());

		view(VIEW_TOP);
		menu("View", "Reset View to All Objects");
		// At 0.02 m per pixel the 50 px height is 1 m, turned toward -x. The image covers x 2 to 3
		// and y 0 to 2, and the point lies inside.
		assertEquals(0xFF0000, pixel(screen(2.3, 1.2, 0)), "the image shows where it was placed");

		// Only the sixth field, opacity, is typed: 50 gives 0.5.
		place(null, null, null, null, null, "50");
		EditJobs.run(EditProps.UI_HOOK);
		assertEquals(0.5f, img.getOpacity(), 1e-6);
		// Undo restores the opacity of 1.
		EditJobs.run(Undo.UI_HOOK_UNDO);
		assertEquals(1f, img.getOpacity(), 1e-6);
	}
}
