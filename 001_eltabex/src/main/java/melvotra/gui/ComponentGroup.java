package melvotra.gui;

import java.awt.Component;
import java.util.Collection;

/** Components that are enabled, disabled, shown and hidden together. */
public interface ComponentGroup {
	Collection<? extends Component> getComponents();

	default void setEnabled(boolean enabled) {
		for(Component c: getComponents())
			c.setEnabled(enabled);
	}

	default void setVisible(boolean visible) {
		for(Component c: getComponents())
			c.setVisible(visible);
	}
}
