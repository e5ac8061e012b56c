/*
 * Loads one finished run through ResultsJobs, then works the time animation the loaded results
 * start in the model view. It checks the session's time range, moves the time slider to half way
 * and to the end, and reads the selected path vectors' bounds and the ribbon texts through
 * ShowResultsTest.ribbonTexts. A File>New afterwards must leave the view with no animation.
 */
package evdator.feature.results;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import melvotra.animate.IAnimSession;
import melvotra.geometry.AABox;

import evdator.EditJobs;
import evdator.EvdatorApp;
import evdator.mv.ModelView;

/** Loaded results start the time animation; its slider moves the vectors (interpolated) and the ribbon's values. */
class AnimateResultsTest
{
	@Test
	void timeSliderInterpolatesTheVectors() throws Exception
	{
		ResultsJobs r = new ResultsJobs();
		r.run(0, ResultsJobs.writeOutput("run", null));
		ModelView mv = EvdatorApp.getApp().getModelView();
		// Flushes the EDT so that the animation started by the loaded results exists before it is
		// read.
		SwingUtilities.invokeAndWait(() -> {});
		IAnimSession session = mv.getAnimation().orElseThrow();
		// The range is the two time steps written by ResultsJobs.writeOutput: 0 and 3600 s.
		assertArrayEquals(new double[] {0, 3600}, session.get(IAnimSession.TIME_RANGE));
		DataNode.VisLeaf leaf = r.results().getLeavesForFlowpath(r.path).iterator().next();
		EditJobs.select(r.md, leaf);
		JSlider slider = slider(EvdatorApp.getApp().getMainFrame());

		// half way: dP 2 -> -4 Pa and Flow0 0.5 -> 1 kg/s drawn at -1 and 0.75 of the largest values (x 2.5 m)
		moveTo(slider, 500);
		AABox box = leaf.getGeom().getBoundingBox(new AABox());
		// Both vectors start at x 4: the interpolated dP, -1 of the largest |dP| 4, is drawn at
		// -1/4 × 2.5 = -0.625 m, and Flow0 0.75 of the largest 1 at 1.875 m.
		assertEquals(4 - 0.625, box.getMinX(), 1e-9);
		assertEquals(4 + 1.875, box.getMaxX(), 1e-9);
		// At half way the ribbon still shows the 0 s values, not interpolated ones.
		assertEquals(List.of("2 Pa", "0.5 kg/s"), ShowResultsTest.ribbonTexts());

		moveTo(slider, 1000);
		assertEquals(List.of("-4 Pa", "1 kg/s"), ShowResultsTest.ribbonTexts());

		EditJobs.newModel();
		SwingUtilities.invokeAndWait(() -> {});
		// The new model leaves the view with no animation session.
		assertTrue(mv.getAnimation().isEmpty());
	}

	private static void moveTo(JSlider slider, int value) throws Exception
	{
		EditJobs.onEdt(() -> slider.setValue(value));
		// Gives the animation time to react to the new slider value before the EDT is flushed.
		Thread.sleep(300);
		SwingUtilities.invokeAndWait(() -> {});
	}

	/** The time view's slider: the one beside the Play button. */
	private static JSlider slider(Container c)
	{
		List<Component> kids = List.of(c.getComponents());
		// Searches depth first: a container holding a Play button gives its first direct JSlider,
		// otherwise the first child container that has one; null when none is found.
		if(kids.stream().anyMatch(k -> k instanceof JButton b && "Play".equals(b.getText())))
			for(Component k : kids)
				if(k instanceof JSlider s)
					return s;
		for(Component k : kids)
			if(k instanceof Container cc && slider(cc) != null)
				return slider(cc);
		return null;
	}
}
