package melvotra.gui;

import java.awt.event.ComponentAdapter;

/** A component listener that ignores every event; override the ones of interest. */
public abstract class AbstractComponentListener extends ComponentAdapter {
}
