/*
 * Checks LinkStatus. link makes components, including the children of a linked container, follow a
 * button's selection, and an inverted link reverses that rule. With link2 a component is enabled
 * only when its button is both selected and enabled, so links can chain.
 */
package melvotra.gui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/** Linked components follow the selection of a button (and, for link2, its enabled state). */
class LinkStatusTest {
	@Test
	void linkFollowsSelection() {
		final JCheckBox cb = new JCheckBox();
		final JTextField fld = new JTextField();
		final JPanel panel = new JPanel();
		final JLabel inPanel = new JLabel();
		panel.add(inPanel);
		LinkStatus.link(cb, fld, panel);
		// Linking applies the state at once: the unselected box disables both the field and the
		// label inside the panel.
		assertFalse(fld.isEnabled());
		assertFalse(inPanel.isEnabled());
		cb.setSelected(true);
		assertTrue(fld.isEnabled());
		assertTrue(inPanel.isEnabled());
	}

	@Test
	void invertedLink() {
		final JCheckBox cb = new JCheckBox();
		final JTextField fld = new JTextField();
		LinkStatus.link(cb, true, fld);
		assertTrue(fld.isEnabled());
		cb.setSelected(true);
		assertFalse(fld.isEnabled());
	}

	@Test
	void link2Chains() {
		final JCheckBox outer = new JCheckBox();
		final JCheckBox inner = new JCheckBox();
		final JTextField fld = new JTextField();
		LinkStatus.link2(inner, fld);
		LinkStatus.link2(outer, inner, fld);
		inner.setSelected(true);
		// inner is selected but disabled, because outer is not selected, so fld stays disabled.
		assertFalse(fld.isEnabled());
		outer.setSelected(true);
		assertTrue(inner.isEnabled());
		assertTrue(fld.isEnabled());
		// Deselecting outer disables inner again, which disables fld even though inner is still
		// selected.
		outer.setSelected(false);
		assertFalse(fld.isEnabled());
	}
}
