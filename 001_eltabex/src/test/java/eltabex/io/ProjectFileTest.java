package eltabex.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eltabex.EltaBex;
import eltabex.PyroMod;
import eltabex.TestApp;
import eltabex.domain.geom.IObstruction;
import eltabex.io.fds.FDS;
import eltabex.io.fds.FDSFileTest;

/** The open model saved as a project (.psm, File &gt; Save) and opened again (File &gt; Open) holds the same objects. */
public class ProjectFileTest
{
	@TempDir
	File d_dir;

	@Test
	void savedProjectOpensToTheSameObjects() throws Exception
	{
		EltaBex app = TestApp.get();
		File fds = new File(d_dir, "small.fds");
		Files.writeString(fds.toPath(), FDSFileTest.SMALL);
		// File > Open shows a dialog if the file has warnings: make sure it has none
		assertTrue(FDS.newParser(6).parseFile(fds, new PyroMod()).warningReport.isEmpty());
		SwingUtilities.invokeAndWait(() -> app.open(fds));
		List<String> saved = FDSFileTest.describe(app.getMediator());
		File psm = new File(d_dir, "small.psm");
		EltaBex.writeProject(app.getMediator(), psm);
		EltaBex.readProject(psm); // fails here rather than in the error dialog of File > Open
		PyroMod md = TestApp.newModel();
		SwingUtilities.invokeAndWait(() -> app.open(psm));
		assertEquals(psm, app.getFile());
		assertEquals(saved, FDSFileTest.describe(md));
		assertSame(md.getSurfaceMgr().get("WALL"), ((IObstruction) md.getObstructions().get("B1")).getSurfaces()[0]);
	}
}
