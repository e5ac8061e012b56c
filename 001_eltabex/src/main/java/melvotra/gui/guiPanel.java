package melvotra.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.LayoutManager;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Panel that knows whether the user modified its fields, validates its
 * fields, and tells observers when it is modified.
 * <p>
 * Fields of this package report their modifications to the nearest enclosing
 * guiPanel (see {@link #fireModified(Component)}); {@link #isModified()} is
 * true when the panel or any field in it is modified, and
 * <tt>setModified(false)</tt> clears the panel and all its fields.
 */
public class guiPanel extends JPanel implements Modifiable, Validateable {
	private static final long serialVersionUID = 1L;

	private boolean d_modified;
	private final Comm d_observers = new Comm();

	public guiPanel() {
		super();
	}

	public guiPanel(LayoutManager layout) {
		super(layout);
	}

	@Override
	public boolean isModified() {
		return d_modified || isModified(this);
	}

	private static boolean isModified(Container c) {
		for(Component child: c.getComponents()) {
			if(child instanceof Modifiable) {
				if(((Modifiable)child).isModified())
					return true;
			} else if(child instanceof Container && isModified((Container)child)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Set the modified state. <tt>true</tt> marks the panel and its enclosing
	 * panels modified and notifies observers; <tt>false</tt> clears the
	 * panel and every field in it.
	 */
	@Override
	public void setModified(boolean modified) {
		d_modified = modified;
		if(modified) {
			d_observers.touch(this);
			fireModified(this);
		} else {
			clearModified(this);
		}
	}

	private static void clearModified(Container c) {
		for(Component child: c.getComponents()) {
			if(child instanceof Modifiable)
				((Modifiable)child).setModified(false);
			else if(child instanceof Container)
				clearModified((Container)child);
		}
	}

	/**
	 * Report that <tt>source</tt> was modified by the user to the nearest
	 * enclosing guiPanel, which marks itself modified and notifies its
	 * observers.
	 */
	public static void fireModified(Component source) {
		final guiPanel parent = (guiPanel)SwingUtilities.getAncestorOfClass(guiPanel.class, source);
		if(parent != null)
			parent.setModified(true);
	}

	public void addObserver(Observer o) {
		d_observers.addObserver(o);
	}

	public void removeObserver(Observer o) {
		d_observers.deleteObserver(o);
	}

	/**
	 * Validate every visible, enabled {@link Validateable} component in this
	 * panel; stops at the first invalid one.
	 */
	@Override
	public boolean validateData(boolean showWarn, boolean allowModify) {
		return validateChildren(this, showWarn, allowModify);
	}

	static boolean validateChildren(Container c, boolean showWarn, boolean allowModify) {
		for(Component child: c.getComponents()) {
			if(!guiUtil.shouldValidateChild(child, 0))
				continue;
			if(child instanceof Validateable) {
				if(!((Validateable)child).validateData(showWarn, allowModify))
					return false;
			} else if(child instanceof Container && !validateChildren((Container)child, showWarn, allowModify)) {
				return false;
			}
		}
		return true;
	}

	/** The panel's communication object: tells its observers of the user's modifications. */
	public Comm getComm() {
		return d_observers;
	}

	public static class Comm extends Observable {
		public void touch(Object source) {
			setChanged();
			notifyObservers(source);
		}
	}
}
