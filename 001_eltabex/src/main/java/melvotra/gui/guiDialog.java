package melvotra.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.text.JTextComponent;

import melvotra.Intl;

/**
 * Dialog with a content pane ({@link #getDialogPane()}) above a row of
 * standard buttons. The buttons are chosen by a bit mask of {@link #OK},
 * {@link #APPLY}, {@link #RESET}, {@link #CANCEL}, {@link #CLOSE},
 * {@link #HELP}; {@link #doModal()} returns the bit of the button that
 * closed the dialog. OK (and Apply) first run {@link #validateData(boolean,
 * boolean)}, and do nothing while it fails.
 */
public class guiDialog extends JDialog implements Modifiable, Validateable {
	private static final long serialVersionUID = 1L;

	public static final int OK = 0x1;
	public static final int APPLY = 0x2;
	public static final int RESET = 0x4;
	public static final int CANCEL = 0x8;
	public static final int CLOSE = 0x10;
	public static final int HELP = 0x20;
	private static final int[] BUTTON_ORDER = {OK, CANCEL, APPLY, RESET, CLOSE, HELP};

	/** The button that closed the dialog (0 while open or when closed otherwise). */
	protected int d_status;
	/** Handles the window's close box and the Escape key like Cancel (or Close). */
	protected final WindowListener d_cancelListener;

	private final guiPanel d_dialogPane;
	private final guiPanel d_buttonPanel;
	private final Map<Integer, JButton> d_buttons = new LinkedHashMap<>();
	private final List<DlgListener> d_listeners = new ArrayList<>();
	private final WaitCursorMgr d_waitMgr = new WaitCursorMgr(this);
	private Predicate<guiDialog> d_cancelValidator;
	private boolean d_modified;
	private boolean d_minSizeEnabled;

	public guiDialog(Window owner, String title, int buttons) {
		super(owner, title, ModalityType.MODELESS);
		d_dialogPane = new guiPanel(new BorderLayout());
		d_dialogPane.setBorder(BorderFactory.createEmptyBorder(12, 12, 6, 12));
		d_buttonPanel = new guiPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
		d_buttonPanel.setBorder(BorderFactory.createEmptyBorder(6, 12, 12, 12));
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(d_dialogPane, BorderLayout.CENTER);
		getContentPane().add(d_buttonPanel, BorderLayout.SOUTH);

		for(int id: BUTTON_ORDER) {
			if((buttons & id) != 0) {
				final JButton btn = new JButton(buttonText(id));
				btn.addActionListener(e -> fireButtonPressed(id));
				d_buttons.put(id, btn);
				d_buttonPanel.add(btn);
			}
		}
		if(d_buttons.containsKey(OK))
			getRootPane().setDefaultButton(d_buttons.get(OK));

		final int closeId = (d_buttons.containsKey(CANCEL) ? CANCEL : CLOSE);
		d_cancelListener = new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				fireButtonPressed(closeId);
			}
		};
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(d_cancelListener);
		final ActionListener escape = e -> fireButtonPressed(closeId);
		getRootPane().registerKeyboardAction(escape, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
			JComponent.WHEN_IN_FOCUSED_WINDOW);
	}

	private static String buttonText(int id) {
		return switch(id) {
			case OK -> text("OptionPane.okButtonText", "OK");
			case CANCEL -> text("OptionPane.cancelButtonText", "Cancel");
			case APPLY -> Intl.intl("Apply");
			case RESET -> Intl.intl("Reset");
			case CLOSE -> Intl.intl("Close");
			default -> Intl.intl("Help");
		};
	}

	private static String text(String key, String def) {
		final String s = UIManager.getString(key);
		return (s != null ? s : Intl.intl(def));
	}

	/** The panel holding the dialog's content (a BorderLayout until changed). */
	public guiPanel getDialogPane() {
		return d_dialogPane;
	}

	/** Make <tt>c</tt> the whole content of the dialog pane. */
	public void setDialogComponent(guiPanel c) {
		d_dialogPane.removeAll();
		d_dialogPane.setLayout(new BorderLayout());
		d_dialogPane.add(c, BorderLayout.CENTER);
	}

	public guiPanel getButtonPanel() {
		return d_buttonPanel;
	}

	/** The standard button with the given bit, or null when the dialog has none. */
	public JButton getButton(int id) {
		return d_buttons.get(id);
	}

	/** Replace the row of buttons by the given components, left to right. */
	public void setButtons(JComponent... buttons) {
		d_buttonPanel.removeAll();
		for(JComponent b: buttons)
			d_buttonPanel.add(b);
		d_buttonPanel.revalidate();
		d_buttonPanel.repaint();
	}

	public void addDlgListener(DlgListener l) {
		d_listeners.add(l);
	}

	public void removeDlgListener(DlgListener l) {
		d_listeners.remove(l);
	}

	/**
	 * Decide whether Cancel (and the close box) may close the dialog; the
	 * test can also stop the work the dialog stands for.
	 */
	public void setCancelValidator(Predicate<guiDialog> validator) {
		d_cancelValidator = validator;
	}

	/**
	 * Act as if the button with the given bit was pressed. OK and Apply
	 * validate first; OK, Cancel and Close close the dialog. When listeners
	 * are registered, Close only tells them and leaves closing to them.
	 */
	public void fireButtonPressed(int id) {
		final List<DlgListener> listeners = new ArrayList<>(d_listeners);
		switch(id) {
			case OK -> {
				if(!validateData(true, true))
					return;
				d_status = OK;
				listeners.forEach(DlgListener::okPressed);
				close();
			}
			case APPLY -> {
				if(validateData(true, true))
					listeners.forEach(DlgListener::applyPressed);
			}
			case RESET -> listeners.forEach(DlgListener::resetPressed);
			case HELP -> listeners.forEach(DlgListener::helpPressed);
			case CANCEL -> {
				if(d_cancelValidator != null && !d_cancelValidator.test(this))
					return;
				d_status = CANCEL;
				listeners.forEach(DlgListener::cancelPressed);
				close();
			}
			case CLOSE -> {
				d_status = CLOSE;
				if(listeners.isEmpty())
					close();
				else
					listeners.forEach(DlgListener::closePressed);
			}
			default -> {
				d_status = id;
				close();
			}
		}
	}

	private void close() {
		setVisible(false);
		if(!isVisible())
			dispose();
	}

	/**
	 * Show the dialog and wait until it is closed.
	 * @return the bit of the button that closed it.
	 */
	public int doModal() {
		d_status = 0;
		setModalityType(ModalityType.APPLICATION_MODAL);
		prepareToShow();
		setVisible(true);
		return d_status;
	}

	/** Show the dialog and return at once. */
	public void doModeless() {
		d_status = 0;
		setModalityType(ModalityType.MODELESS);
		prepareToShow();
		setVisible(true);
	}

	private void prepareToShow() {
		pack();
		if(d_minSizeEnabled)
			setMinimumSize(getSize());
		setLocationRelativeTo(getOwner());
	}

	/** Keep the dialog at least as large as its packed size. */
	public void setMinimumSizeEnabled(boolean enabled) {
		d_minSizeEnabled = enabled;
	}

	/** Give the first focusable component the focus when the dialog opens. */
	public void requestFocusHack() {
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {
				SwingUtilities.invokeLater(() -> {
					final Component first = getFocusTraversalPolicy().getFirstComponent(guiDialog.this);
					if(first != null)
						first.requestFocusInWindow();
				});
			}
		});
	}

	/** Validate the dialog pane; subclasses add their own checks. */
	@Override
	public boolean validateData(boolean showWarn, boolean allowModify) {
		return d_dialogPane.validateData(showWarn, allowModify);
	}

	/**
	 * Report an invalid entry in <tt>fld</tt>: show <tt>msg</tt> (when
	 * <tt>showWarn</tt>) and put the focus in the field.
	 * @return false, for use as the result of a validation.
	 */
	public boolean invalidateFld(boolean showWarn, boolean allowModify, JTextComponent fld, String msg) {
		if(showWarn) {
			showInvalidEntryMessage(this, msg);
			fld.requestFocusInWindow();
			fld.selectAll();
		}
		return false;
	}

	public static void showInvalidEntryMessage(Component parent, String msg) {
		JOptionPane.showMessageDialog(parent, msg, Intl.intl("Invalid Entry"), JOptionPane.WARNING_MESSAGE);
	}

	public void showMessageBox(String msg) {
		JOptionPane.showMessageDialog(this, msg, getTitle(), JOptionPane.INFORMATION_MESSAGE);
	}

	@Override
	public boolean isModified() {
		return d_modified || d_dialogPane.isModified();
	}

	@Override
	public void setModified(boolean modified) {
		d_modified = modified;
		if(!modified)
			d_dialogPane.setModified(false);
	}

	public WaitCursorMgr getWaitCursorMgr() {
		return d_waitMgr;
	}

	public void beginWaitCursor() {
		d_waitMgr.beginWaitCursor();
	}

	public void endWaitCursor() {
		d_waitMgr.endWaitCursor();
	}

	/** Remember the dialog's size in the application preferences under the two keys. */
	public void savePreferredSize(String widthKey, String heightKey) {
		final Application app = Application.getApp();
		if(app == null)
			return;
		app.setPreference(widthKey, Integer.toString(getWidth()));
		app.setPreference(heightKey, Integer.toString(getHeight()));
	}

	/** Use the size remembered by {@link #savePreferredSize(String, String)}, if any. */
	public void loadPreferredSize(String widthKey, String heightKey) {
		final Application app = Application.getApp();
		if(app == null)
			return;
		try {
			final String w = app.getPrefs().getProperty(widthKey);
			final String h = app.getPrefs().getProperty(heightKey);
			if(w != null && h != null)
				setPreferredSize(new Dimension(Integer.parseInt(w), Integer.parseInt(h)));
		} catch(NumberFormatException e) {
			/* keep the packed size */
		}
	}
}
