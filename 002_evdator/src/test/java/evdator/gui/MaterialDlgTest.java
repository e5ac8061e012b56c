/*
 * Imports a texture into the material database through the Materials dialog, adds a new material,
 * and checks both the live database and one rescanned from the texture directory's parent.
 * inDialog queues the dialog's steps, runs the job and polls until the dialog has closed, so each
 * check sees the OK applied. The finally block removes every material and deletes every file in
 * the texture directory so later runs start empty.
 */
package evdator.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import melvotra.gui.ValueField;
import melvotra.scene3d.geom.MatChannel;

import evdator.EditJobs;
import evdator.IoJobs;
import evdator.actions.ManageMaterials;
import evdator.data.EvdatorData;
import evdator.data.material.Material;
import evdator.data.material.MaterialDB;

/** Model>Manage Material Database...: importing a texture and a new material into the database, editing one. */
class MaterialDlgTest
{
	/** Runs the job and does the steps in its dialog before pressing OK; @return once the dialog has closed */
	private static void inDialog(Consumer<JDialog> steps) throws Exception
	{
		// Set after the steps have run, so the loop below cannot end before the dialog has been
		// handled.
		JDialog[] shown = {null};
		EditJobs.answer("Materials", "OK", dlg -> {
			steps.accept(dlg);
			shown[0] = dlg;
		});
		EditJobs.run(ManageMaterials.UI_HOOK);
		// Polls every 20 ms until the handler has run and the dialog is no longer showing.
		while (shown[0] == null || shown[0].isShowing())
			Thread.sleep(20);
	}

	@Test
	void importNewEditAndScan(@TempDir File dir) throws Exception
	{
		EvdatorData md = EditJobs.newModel();
		File texDir = md.materials.getTexDir(), png = new File(dir, "brick.png");
		BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
		img.setRGB(1, 1, 0xFF0000);
		ImageIO.write(img, "png", png);
		try
		{
			// The file choice is queued for the "Import..." press below.
			IoJobs.choose("Open", png);
			inDialog(dlg -> {
				EditJobs.press(dlg, "Import...");
				// "50 %" becomes an opacity of 0.5, as asserted after OK.
				EditJobs.find(dlg, ValueField.class).setText("50 %"); // the opacity of the imported material
			});
			Material brick = md.materials.getMembers(Material.class).get(0);
			assertEquals("brick", brick.getName());
			assertTrue(md.materials.isPermanent(brick));
			assertEquals(0.5, brick.getAttributes().getOpacity(), 1e-9);
			// The import writes a material XML file next to the copied PNG in the texture
			// directory.
			assertEquals(Set.of("brick.xml", "brick.png"), Set.of(texDir.list()));

			inDialog(dlg -> {
				// The name prompt is answered before "New..." is pressed, since pressing it waits
				// for the prompt.
				EditJobs.answer("Input", "OK", in -> EditJobs.find(in, JTextField.class).setText("plaster"));
				EditJobs.press(dlg, "New...");
				assertEquals("plaster", ((MaterialDlg)dlg).getSelectedEntry().getName());
			});

			// the database as scanned at start-up
			MaterialDB scanned = new MaterialDB(texDir.getParentFile(), "scan");
			// Rebuilding from disk shows what was saved, not what the live database holds in
			// memory.
			scanned.scan();
			List<Material> mats = scanned.getMembers(Material.class);
			// Two materials: the imported brick and the new plaster.
			assertEquals(2, mats.size());
			Material read = mats.stream().filter(m -> m.getName().equals("brick")).findFirst().orElseThrow();
			assertTrue(scanned.isPermanent(read) && read.surrogateEquals(brick));
			// The scanned texture points at the copy in the texture directory, not at the
			// temporary source image.
			assertEquals(new File(texDir, "brick.png").getPath(), read.getAttributes().getTexture(MatChannel.DIFFUSE).image.getFilename());
			assertEquals(0.5, read.getAttributes().getOpacity(), 1e-9);
		}
		finally
		{
			EditJobs.onEdt(() -> {
				// The materials are removed under the model's write lock, on the EDT.
				try (EvdatorData.WriteLock lock = md.lockWrite())
				{
					for (Material mat : md.materials.getMembers(Material.class))
						md.materials.remove(mat, true);
				}
			});
			// Removes the files the import and the new material wrote.
			for (File f : texDir.listFiles())
				f.delete();
		}
	}
}
