package melvotra.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import melvotra.Intl;

/**
 * Dialog copying objects between the model (left list) and a library file
 * (right list). Subclasses load and save the library and copy the objects;
 * this class lays out the lists and buttons and asks to save an unsaved
 * library. The content starts at row 2 of the dialog pane's grid, leaving
 * rows 0 and 1 to subclasses.
 */
public abstract class ALibraryDlg<T> extends guiDialog {
	private static final long serialVersionUID = 1L;

	/** Objects of the model. */
	protected final JList<T> d_modelObjs = new JList<>();
	/** Objects of the library. */
	protected final JList<T> d_libObjs = new JList<>();
	/** Shows which library is open. */
	protected final guiLabel d_libLbl = new guiLabel(" ");
	/** True while the library has changes not saved to its file. */
	protected boolean d_libUnsaved;

	/** Renders a list entry; {@link #decorateCells} sets its text and icon. */
	public class ManagerRenderer extends DefaultListCellRenderer {
		private static final long serialVersionUID = 1L;

		@Override
		public Component getListCellRendererComponent(JList<?> list, Object value, int index,
			boolean isSelected, boolean cellHasFocus)
		{
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			decorateCells(this, list, value, index, isSelected, cellHasFocus);
			return this;
		}
	}

	protected ALibraryDlg(JFrame owner, String title) {
		super(owner, title, CLOSE);
		setResizable(true);
		final ManagerRenderer renderer = new ManagerRenderer();
		d_modelObjs.setCellRenderer(renderer);
		d_libObjs.setCellRenderer(renderer);
		d_modelObjs.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		d_libObjs.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

		final JButton toLib = button(">>", Intl.intl("Copy the selected model objects to the library"), this::saveToLibrary);
		final JButton fromLib = button("<<", Intl.intl("Copy the selected library objects to the model"), this::loadFromLibrary);
		final JButton delMod = button(Intl.intl("Delete"), Intl.intl("Delete the selected model objects"), this::deleteModObjs);
		final JButton delLib = button(Intl.intl("Delete"), Intl.intl("Delete the selected library objects"), this::deleteLibObjs);
		final JButton newLib = button(Intl.intl("New..."), Intl.intl("Start a new library"), this::createLibrary);
		final JButton openLib = button(Intl.intl("Open..."), Intl.intl("Open a library file"), () -> {
			if(loadLibraryModel())
				loadLibraryUI();
		});
		final JButton saveLib = button(Intl.intl("Save..."), Intl.intl("Save the library to a file"), this::saveLibrary);
		final Runnable updateButtons = () -> {
			toLib.setEnabled(!d_modelObjs.isSelectionEmpty());
			delMod.setEnabled(!d_modelObjs.isSelectionEmpty());
			fromLib.setEnabled(!d_libObjs.isSelectionEmpty());
			delLib.setEnabled(!d_libObjs.isSelectionEmpty());
		};
		d_modelObjs.addListSelectionListener(e -> updateButtons.run());
		d_libObjs.addListSelectionListener(e -> updateButtons.run());
		updateButtons.run();

		final JPanel copyBtns = new JPanel(new GridLayout(2, 1, 0, 6));
		copyBtns.add(toLib);
		copyBtns.add(fromLib);
		final JPanel libBtns = new JPanel(new GridLayout(1, 4, 6, 0));
		libBtns.add(newLib);
		libBtns.add(openLib);
		libBtns.add(saveLib);
		libBtns.add(delLib);

		final guiPanel pane = getDialogPane();
		pane.setLayout(new GridBagLayout());
		final int W = GridBagConstraints.WEST;
		GridBagUtil.add(pane, new guiLabel(Intl.intl("Model")), 0, 2, 1, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0, 0, W);
		GridBagUtil.add(pane, d_libLbl, 2, 2, 1, 1, 0, 0, 6, 0, GridBagConstraints.HORIZONTAL, 0, 0, W);
		GridBagUtil.add(pane, list(d_modelObjs), 0, 3, 1, 1, 0, 0, 6, 0, GridBagConstraints.BOTH, 1, 1, W);
		GridBagUtil.add(pane, copyBtns, 1, 3, 1, 1, 0, 6, 6, 6, GridBagConstraints.NONE, 0, 0, GridBagConstraints.CENTER);
		GridBagUtil.add(pane, list(d_libObjs), 2, 3, 1, 1, 0, 0, 6, 0, GridBagConstraints.BOTH, 1, 1, W);
		GridBagUtil.add(pane, delMod, 0, 4, 1, 1, 0, 0, 0, 0, GridBagConstraints.NONE, 0, 0, W);
		GridBagUtil.add(pane, libBtns, 2, 4, 1, 1, 0, 0, 0, 0, GridBagConstraints.NONE, 0, 0, W);
	}

	private static JScrollPane list(JList<?> list) {
		final JScrollPane sp = new JScrollPane(list);
		sp.setPreferredSize(new Dimension(240, 320));
		return sp;
	}

	private static JButton button(String text, String tooltip, Runnable action) {
		final JButton b = new JButton(text);
		b.setToolTipText(tooltip);
		b.addActionListener(e -> action.run());
		return b;
	}

	/**
	 * When the library has unsaved changes, ask whether to save them.
	 * @return false when the user cancelled (or saving failed).
	 */
	protected boolean checkSaveNewLib() {
		if(!d_libUnsaved)
			return true;
		final int opt = JOptionPane.showConfirmDialog(this, Intl.intl("Save the changes to the library?"),
			getTitle(), JOptionPane.YES_NO_CANCEL_OPTION);
		if(opt == JOptionPane.YES_OPTION)
			return saveLibrary();
		return opt == JOptionPane.NO_OPTION;
	}

	/** Start a new, empty library. */
	protected abstract void createLibrary();

	/** Let the user choose a library file and read it; true when a library was read. */
	protected abstract boolean loadLibraryModel();

	/** Show the library read by {@link #loadLibraryModel()}. */
	protected abstract void loadLibraryUI();

	/** Save the library; false when it was not saved. */
	protected abstract boolean saveLibrary();

	/** Copy the selected model objects into the library. */
	protected abstract void saveToLibrary();

	/** Copy the selected library objects into the model. */
	protected abstract void loadFromLibrary();

	protected abstract void deleteModObjs();

	protected abstract void deleteLibObjs();

	/** Set the text (and icon) of the list entry <tt>value</tt>. */
	@SuppressWarnings("rawtypes")
	protected abstract void decorateCells(ManagerRenderer r, JList list, Object value, int index,
		boolean isSelected, boolean cellHasFocus);
}
