package melvotra.gui.colorscheme;

import java.util.EventListener;

/** Told when the colors of a {@link ColorMgr} change. */
@FunctionalInterface
public interface ColorChangedListener extends EventListener {
	void colorChanged(ColorChangedEvent e);
}
