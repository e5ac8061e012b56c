package melvotra.gui.colorscheme;

import java.util.EventObject;

/** The colors of a {@link ColorMgr} changed (another scheme became current, or a color of it changed). */
public class ColorChangedEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	public ColorChangedEvent(ColorMgr source) {
		super(source);
	}
}
