/*
 * Checks how loaded results appear in the 3D view and in the selection ribbon. With two runs
 * loaded, only the first run's leaf display starts visible. Double-clicking the second run's vis
 * root switches the view to it, and double-clicking a leaf flips that leaf's own visibility flag.
 * The Show Results menu item hides or reshows displays without changing that flag. Visibility is
 * read from the display manager that handles VisLeaf, and ribbon text from the MerlinUDF fields
 * that sit beside the "dP:" label.
 */
package evdator.feature.results;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;

import evdator.EditJobs;
import evdator.EvdatorApp;
import evdator.gui.MerlinUDF;
import evdator.mv.displays.GeomDispMgr;
import evdator.mv.displays.IMerlinDispMgr;

/** Results shown in the 3D view: Show Results on a run, Toggle Vector on a leaf, the view filter, the selection ribbon. */
class ShowResultsTest
{
	@Test
	void showResultsShowsOneRunAndToggleVectorAndTheFilterHideLeaves() throws Exception
	{
		ResultsJobs r = new ResultsJobs();
		r.run(0, ResultsJobs.writeOutput("a", null), ResultsJobs.writeOutput("b", null));
		// The runs are taken in flatten order; index 0 is treated as run a and index 1 as run b.
		List<DataNode.SimulationRoot> sims = new ArrayList<>(r.results().flatten(DataNode.SimulationRoot.class));
		DataNode.VisLeaf a = sims.get(0).flatten(DataNode.VisLeaf.class).iterator().next();
		DataNode.VisLeaf b = sims.get(1).flatten(DataNode.VisLeaf.class).iterator().next();
		assertTrue(shown(a));
		assertFalse(shown(b));

		r.doubleClick(sims.get(1).flatten(DataNode.VisRoot.class).iterator().next());
		assertFalse(shown(a));
		assertTrue(shown(b));
		// Switching runs this way leaves the model selection empty.
		assertTrue(r.md.selection.isEmpty());

		r.doubleClick(b);
		// isVisible is the leaf's own flag, separate from whether its display is shown.
		assertFalse(b.isVisible());
		r.doubleClick(b);
		assertTrue(b.isVisible());

		JMenuItem filter = ResultsJobs.menuItem("Show Results");
		EditJobs.onEdt(filter::doClick);
		// The filter hides the display while b's own flag stays true; a second click shows it
		// again.
		assertFalse(shown(b));
		assertTrue(b.isVisible());
		EditJobs.onEdt(filter::doClick);
		assertTrue(shown(b));

		// the results of the last model leave the tree's selection with it
		EditJobs.newModel();
		assertNull(EvdatorApp.getApp().getTreeView().getSelectionPaths());
	}

	/** True if the 3D view's display of the leaf is visible. */
	@SuppressWarnings("unchecked")
	private static boolean shown(DataNode.VisLeaf leaf)
	{
		// Matches the manager whose type is exactly VisLeaf.class, so a manager for a subclass
		// would not be found; orElseThrow fails the test when none exists.
		IMerlinDispMgr<?> mgr = EvdatorApp.getApp().getModelView().getDisplayManager().getManagers().stream()
			.filter(m -> m.getType() == DataNode.VisLeaf.class).findFirst().orElseThrow();
		return ((GeomDispMgr<DataNode.VisLeaf>)mgr).getDisplay(leaf).isVisible();
	}

	@Test
	void ribbonShowsTheSelectedVectorsValues() throws Exception
	{
		ResultsJobs r = new ResultsJobs();
		r.run(0, ResultsJobs.writeOutput("run", null));
		EditJobs.select(r.md, r.results().getLeavesForFlowpath(r.path).iterator().next());
		// Selecting the path's first result leaf makes the ribbon show dP first, then flow, each
		// with its unit.
		assertEquals(List.of("2 Pa", "0.5 kg/s"), ribbonTexts());
	}

	/** The texts of the dP and Flow0 fields of the ribbon shown for the selection. */
	static List<String> ribbonTexts() throws Exception
	{
		List<String> texts = new ArrayList<>();
		EditJobs.onEdt(() -> {
			// If no "dP:" label exists, find returns null and the next line throws, which fails
			// the test.
			JLabel dp = find(EvdatorApp.getApp().getMainFrame().getContentPane(), JLabel.class, "dP:");
			// The texts follow the order of the label parent's components, which is the order the
			// assertion expects.
			for(Component c : dp.getParent().getComponents())
				if(c instanceof MerlinUDF f)
					texts.add(((JTextComponent)f).getText());
		});
		return texts;
	}

	/**
	 * Depth-first search that returns the first label whose text equals the given one; text must
	 * not be null, because it is the receiver of equals.
	 */
	private static <T extends JLabel> T find(Container c, Class<T> type, String text)
	{
		for(Component child : c.getComponents())
		{
			if(type.isInstance(child) && text.equals(((JLabel)child).getText()))
				return type.cast(child);
			if(child instanceof Container cc && find(cc, type, text) != null)
				return find(cc, type, text);
		}
		return null;
	}
}
