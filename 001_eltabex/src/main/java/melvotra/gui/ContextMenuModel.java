package melvotra.gui;

import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;

/** A component that offers a context menu for a mouse position. */
public interface ContextMenuModel {
	/** The menu to show for the popup trigger <tt>e</tt>, or null for none. */
	JPopupMenu getContextMenu(MouseEvent e);
}
