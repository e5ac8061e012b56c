/*
 * Checks that the shared test application builds its main window. It checks the top-level menus in
 * their order, a sample of items found at any submenu depth, and that the tree view and the model
 * view's render component sit inside the main frame.
 */
package evdator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The start: the main window with its menus, the feature items, the tree and the model view. */
class EvdatorAppTest
{
	@Test
	void startBuildsTheMainWindow() throws Exception
	{
		EvdatorApp app = TestApp.get();
		List<String> menus = new ArrayList<>();
		List<String> items = new ArrayList<>();
		// Menu texts are read on the event thread into plain lists, so the assertions below run on
		// the test thread.
		SwingUtilities.invokeAndWait(() -> {
			JMenuBar bar = app.getMainFrame().getJMenuBar();
			for (int i = 0; i < bar.getMenuCount(); i++)
			{
				menus.add(bar.getMenu(i).getText());
				collect(bar.getMenu(i), items);
			}
		});
		assertEquals(List.of("File", "Edit", "Model", "Analysis", "Results", "View", "Help"), menus);
		// Items are only checked for presence, so extra or moved items pass; the message lists all
		// items found.
		for (String item : List.of("Open...", "Save As...", "Undo Edit", "Weather and Wind...", "Edit Flow Elements...",
			"Edit Species...", "Simulation Parameters...", "Run Simulation...", "Show Summary File...", "SI", "About..."))
			assertTrue(items.contains(item), item + " in " + items);

		assertSame(app, EvdatorApp.getApp());
		assertNotNull(app.getData());
		assertTrue(SwingUtilities.isDescendingFrom(app.getTreeView(), app.getMainFrame()));
		assertTrue(SwingUtilities.isDescendingFrom(app.getModelView().getRenderComp(), app.getMainFrame()));
	}

	private static void collect(JMenu menu, List<String> items)
	{
		for (Component c : menu.getMenuComponents())
		{
			// A submenu is both recursed into and recorded, since JMenu is a JMenuItem; separators
			// match neither check.
			if (c instanceof JMenu sub)
				collect(sub, items);
			if (c instanceof JMenuItem item)
				items.add(item.getText());
		}
	}
}
