package melvotra.gui;

import java.awt.Component;
import java.util.Arrays;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JPanel;

/**
 * Links the enabled state of components to a button (check box, radio
 * button): the components are enabled while the button is selected (or,
 * inverted, while it is not).
 * <p>
 * {@link #link2} also follows the button's own enabled state: the components
 * are enabled only while the button is enabled and selected, so links can be
 * chained (a check box enabled by another one). A linked panel is enabled
 * with everything in it.
 */
public class LinkStatus {
	private LinkStatus() {
	}

	public static void link(AbstractButton button, Component... components) {
		link(button, false, components);
	}

	public static void link(AbstractButton button, boolean invert, Component... components) {
		link(button, invert, false, b -> Arrays.stream(components).forEach(c -> setEnabled(c, b)));
	}

	public static void link(AbstractButton button, ComponentGroup group) {
		link(button, false, group);
	}

	public static void link(AbstractButton button, boolean invert, ComponentGroup group) {
		link(button, invert, false, group::setEnabled);
	}

	public static void link2(AbstractButton button, Component... components) {
		link2(button, false, components);
	}

	public static void link2(AbstractButton button, boolean invert, Component... components) {
		link(button, invert, true, b -> Arrays.stream(components).forEach(c -> setEnabled(c, b)));
	}

	/** Enable a component; a panel is enabled with everything in it. */
	private static void setEnabled(Component c, boolean enabled) {
		c.setEnabled(enabled);
		if(c instanceof JPanel) {
			for(Component child: ((JPanel)c).getComponents())
				setEnabled(child, enabled);
		}
	}

	private static void link(AbstractButton button, boolean invert, boolean followEnabled, Consumer<Boolean> setEnabled) {
		final Runnable update = () -> setEnabled.accept(
			(button.isSelected() != invert) && (!followEnabled || button.isEnabled()));
		button.addItemListener(e -> update.run());
		if(followEnabled) {
			button.addPropertyChangeListener("enabled", e -> update.run());
		}
		update.run();
	}
}
