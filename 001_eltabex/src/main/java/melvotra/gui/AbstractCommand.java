package melvotra.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;

/** Action that runs a command: performing it calls {@link #execute()}. */
public abstract class AbstractCommand extends AbstractAction {
	private static final long serialVersionUID = 1L;

	protected AbstractCommand(String name, Icon icon) {
		super(name, icon);
	}

	public abstract void execute();

	@Override
	public void actionPerformed(ActionEvent e) {
		execute();
	}
}
