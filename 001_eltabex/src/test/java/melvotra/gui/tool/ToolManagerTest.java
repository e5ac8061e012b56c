/*
 * Checks ToolManager with tools that log activate and deactivate calls into one shared list, next
 * to a tool change listener that logs old>new names. The expected log fixes the order of each
 * switch: deactivate the old tool, notify listeners, activate the new tool. Modal tools keep the
 * tool below them, temporary tools return to it when ended, and a non-modal tool becomes the new
 * root.
 */
package melvotra.gui.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

/** Root, modal and temporary tools; the order of deactivation, notification and activation; event routing. */
class ToolManagerTest {
	/**
	 * Shared by every LogTool and by the listener, so one list records how their calls interleave.
	 */
	private final List<String> d_log = new ArrayList<>();

	private class LogTool extends ToolAdapter {
		final String name;
		int moves;

		LogTool(String name) {
			this.name = name;
		}

		@Override public void activate() { d_log.add("+" + name); }
		@Override public void deactivate() { d_log.add("-" + name); }
		@Override public void mouseMoved(MouseEvent e) { moves++; }
	}

	@Test
	void modalAndTemporaryToolsEndBackToTheToolBelow() {
		ToolManager tm = new ToolManager(new JPanel());
		LogTool select = new LogTool("select"), orbit = new LogTool("orbit"), draw = new LogTool("draw"), pick = new LogTool("pick");
		tm.addTool(select, "Select", "", null);
		tm.addTool(orbit, "Orbit", "", null);
		// Registered with true and "meta": after the switch to draw the root stays select, and
		// draw's props carry meta "meta".
		tm.addTool(draw, "Draw", "", null, true, "meta");
		tm.addToolChangeListener((o, n) -> d_log.add((o == null ? null : ((LogTool)o).name) + ">" + ((LogTool)n).name));

		tm.setCurrentTool(select);
		tm.setCurrentTool(draw);
		assertSame(select, tm.getRootTool());
		assertTrue(Boolean.TRUE.equals(tm.getToolAction(draw).getValue(Action.SELECTED_KEY)));
		assertEquals("meta", tm.getProps(draw).meta);

		// pick is never added with addTool. Set as a temporary tool above draw, it falls back to
		// draw when ended.
		tm.setCurrentTool(pick, true);
		assertTrue(tm.endTool(pick, false));
		assertSame(draw, tm.getCurrentTool());

		// Cancelling draw returns to the root tool, select.
		tm.cancelCurrentTool();
		assertSame(select, tm.getCurrentTool());
		assertFalse(tm.endTool(select, true)); // the root tool does not end

		tm.setCurrentTool(orbit); // a non-modal tool becomes the root
		assertSame(orbit, tm.getRootTool());

		// Each switch gives -old, old>new, +new. The first switch has no old tool, so it starts at
		// null>select.
		assertEquals(List.of("null>select", "+select", "-select", "select>draw", "+draw", "-draw", "draw>pick", "+pick",
				"-pick", "pick>draw", "+draw", "-draw", "draw>select", "+select", "-select", "select>orbit", "+orbit"), d_log);
	}

	@Test
	void inputGoesToTheCurrentTool() {
		JPanel comp = new JPanel();
		ToolManager tm = new ToolManager(comp);
		LogTool a = new LogTool("a"), b = new LogTool("b");
		tm.addTool(a, "A", "", null);
		tm.addTool(b, "B", "", null);
		// Running b's action makes b the current tool, so the mouse move reaches only b.
		tm.getToolAction(b).actionPerformed(null);
		comp.dispatchEvent(new MouseEvent(comp, MouseEvent.MOUSE_MOVED, 0, 0, 1, 1, 0, false));
		assertEquals(0, a.moves);
		assertEquals(1, b.moves);
	}
}
