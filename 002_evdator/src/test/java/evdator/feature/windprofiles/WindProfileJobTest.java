/*
 * Edits wind pressure profiles through the Edit Wind Profiles dialog and checks the PRJ section
 * they produce. It then copies a profile from a saved model used as a library. The first test
 * shows that OK opens an error dialog while the table's 360° value differs from its 0° value, and
 * is accepted once they match. The second test saves one model to a temporary directory, starts a
 * new model and pulls the profile across with the library dialog.
 */
package evdator.feature.windprofiles;

import static evdator.feature.GJobs.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;

import javax.swing.JList;

import org.jscience.physics.units.Unit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import melvotra.gui.table.guiTable;
import melvotra.units.UnitDouble;

import evdator.EvdatorApp;
import evdator.actions.Save;
import evdator.data.EvdatorData;
import evdator.gui.LibraryDlg;

/** Model>Edit Wind Profiles...: a profile edited in its table (periodic only) goes to the PRJ; one from a library. */
class WindProfileJobTest
{
	@Test
	void editWindProfilesMakesAProfileThePrjWritesOnceItsTableIsPeriodic() throws Exception
	{
		EvdatorData md = newModel();
		menu("Edit Wind Profiles...");
		WindProfileMgrDlg dlg = waitFor(WindProfileMgrDlg.class);
		newItem(dlg, "New Wind Profile", "Facade");
		guiTable table = edt(() -> all(dlg, guiTable.class).get(0));
		// Row 1 is 90°: as the expected PRJ lines show, the rows run in 90° steps from 0° to 360°.
		edt(() -> table.setValueAt(new UnitDouble(-0.5, Unit.ONE), 1, 1)); // Cp at 90°
		edt(() -> table.setValueAt(new UnitDouble(0.5, Unit.ONE), 4, 1)); // Cp at 360°, not that at 0°
		click(dlg, "OK");
		// Because the 360° value differs from the 0° value, OK opens "Errors in Table" instead of
		// closing, so dlg and its table stay usable.
		close(dialog("Errors in Table"), "OK");
		// 0.7 matches the 0° row, which makes the table periodic and lets the next OK close the
		// dialog.
		edt(() -> table.setValueAt(new UnitDouble(0.7, Unit.ONE), 4, 1));
		close(dlg, "OK");

		// Only the 90° and 360° rows were edited; the 0°, 180° and 270° values are the ones the
		// new profile's table started with.
		assertEquals(List.of("1 ! wind pressure profiles:", "1 5 1 Facade", "0 0.7", "90 -0.5", "180 -0.4", "270 -0.7", "360 0.7"),
			section(prj(md), "! wind pressure profiles:"));
	}

	@Test
	void addFromLibraryCopiesAProfileOfAnotherModel(@TempDir Path dir) throws Exception
	{
		EvdatorData md = newModel();
		edt(() -> {
			root(md).add(new WindProfile("Corner"));
			// The filename is set first so that saveToFile has a target; the lambda returns the
			// save's result for edt to pass back.
			md.filename = dir.resolve("lib.vnts").toString();
			return Save.saveToFile(EvdatorApp.getApp(), md, false);
		});
		// A fresh model replaces the saved one, so the profile can reach it only through the
		// library.
		newModel();
		menu("Edit Wind Profiles...");
		WindProfileMgrDlg dlg = waitFor(WindProfileMgrDlg.class);
		click(dlg, "Add From Library...");
		LibraryDlg<?> lib = waitFor(LibraryDlg.class);
		click(lib, "Load Library...");
		chooseFile("Open", dir.resolve("lib.vnts").toFile());
		// Loading a model file as a library brings up a read-only notice that must be dismissed
		// before the lists can be used.
		close(dialog("Read-only Access"), "OK");
		// Index 1 is the library's list; its entry 0 is the "Corner" profile saved above.
		edt(() -> all(lib, JList.class).get(1).setSelectedIndex(0)); // the library's list
		click(lib, "<--");
		close(lib, "Close");
		assertEquals(List.of("Corner"), edt(() -> root(md).flatten(WindProfile.class).stream().map(WindProfile::getName).toList()));
		// The manager's own list shows the copied profile as well as the data root.
		assertEquals(1, edt(() -> dlg.getList().getNumItems()));
		close(dlg, "Cancel");
	}

	private static WindProfileRoot root(EvdatorData md)
	{
		return (WindProfileRoot)md.getComponentData(WindProfileFeature.GUID);
	}
}
