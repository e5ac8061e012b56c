/*
 * Opens the popup menu supplied by the model at the point where the mouse was clicked.
 */
package melvotra.gui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;

/** Shows the context menu of a {@link ContextMenuModel} on the popup trigger. */
public class ContextMenuListener extends MouseAdapter {
	private final ContextMenuModel d_model;

	public ContextMenuListener(ContextMenuModel model) {
		d_model = model;
	}

	@Override
	public void mousePressed(MouseEvent e) {
		show(e);
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		show(e);
	}

	/**
	 * Both press and release are checked because platforms differ on which one is the popup
	 * trigger. A null menu from the model means nothing is shown.
	 */
	private void show(MouseEvent e) {
		if(!e.isPopupTrigger())
			return;
		final JPopupMenu menu = d_model.getContextMenu(e);
		if(menu != null)
			menu.show(e.getComponent(), e.getX(), e.getY());
	}
}
