/*
 * Lets the user edit the keyboard shortcuts of actions grouped into tabs. The constructor copies
 * each action's current key stroke from the helper into one shared map. It then builds one table
 * per tab, whose model reads names and formatted strokes from that map, and wires the key field
 * and the Clear and Default buttons to the row selected in the visible tab. Edits change only the
 * map: validateData refuses a stroke held by two actions, and saveData passes a copy of the map to
 * the helper.
 */
package melvotra.gui.dialogs;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

import melvotra.Intl;
import melvotra.gui.GridBagHelper;
import melvotra.gui.guiDialog;
import melvotra.gui.guiPanel;
import melvotra.util.Pair;

/**
 * Edits the keyboard shortcuts of the application's actions, one tab per group of actions:
 * select an action and press the new key combination, clear it or restore its default.
 * {@link #saveData()} hands the shortcuts to the application.
 */
public class CustomKeyAcceleratorDlg extends guiDialog {
	private static final long serialVersionUID = 1L;

	/** The application's actions and shortcuts, by action id. */
	public interface ICustomKeyUIHelper {
		KeyStroke getKeyStrokeForID(String id);

		KeyStroke getDefaultKeyStrokeForID(String id);

		String getActionNameForID(String id);

		String getTooltipForID(String id);

		/** Applies the shortcuts (a null key stroke removes the action's shortcut). */
		void saveToActionMap(Map<String, KeyStroke> keystrokes);

		/** The tabs: a title and the ids of the actions shown in it. */
		Collection<Pair<String, Collection<String>>> getTabStrings();
	}

	private final ICustomKeyUIHelper d_helper;
	/**
	 * Every action id of every tab, with its edited stroke or null, in tab and row order; that
	 * order decides which clashing pair validateData reports. An id listed in two tabs has one
	 * entry, so editing it in either tab changes both.
	 */
	private final Map<String, KeyStroke> d_strokes = new LinkedHashMap<>();
	/**
	 * One table per tab, added in tab order, so a tab index from d_tabs indexes this list
	 * directly.
	 */
	private final List<JTable> d_tables = new ArrayList<>();
	private final JTabbedPane d_tabs = new JTabbedPane();
	private final JTextField d_keyField = new JTextField(16);

	public CustomKeyAcceleratorDlg(Window owner, ICustomKeyUIHelper helper) {
		super(owner, Intl.intl("Keyboard Shortcuts"), OK | CANCEL);
		d_helper = helper;

		for (Pair<String, Collection<String>> tab : helper.getTabStrings()) {
			// Copied into a list so rows can be looked up by position; the model and the tooltip
			// renderer share this one list.
			List<String> ids = new ArrayList<>(tab.v2);
			for (String id : ids)
				d_strokes.put(id, helper.getKeyStrokeForID(id));
			JTable table = new JTable(new ShortcutModel(ids));
			table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			table.getColumnModel().getColumn(0).setCellRenderer(new DefaultTableCellRenderer() {
				private static final long serialVersionUID = 1L;
				@Override
				public Component getTableCellRendererComponent(JTable t, Object value, boolean sel, boolean focus, int row, int col) {
					super.getTableCellRendererComponent(t, value, sel, focus, row, col);
					// The renderer's row is a view row; no row sorter is installed, so it matches
					// the index into ids.
					setToolTipText(d_helper.getTooltipForID(ids.get(row)));
					return this;
				}
			});
			table.getSelectionModel().addListSelectionListener(e -> updateKeyField());
			d_tables.add(table);
			JScrollPane scroll = new JScrollPane(table);
			scroll.setPreferredSize(new Dimension(420, 300));
			d_tabs.addTab(tab.v1, scroll);
		}
		// Switching tabs changes which table's selection counts, so the key field is refreshed.
		d_tabs.addChangeListener(e -> updateKeyField());

		// Not editable, so typed characters never enter the text; the key listener still receives
		// presses and records them as strokes.
		d_keyField.setEditable(false);
		d_keyField.setToolTipText(Intl.intl("Press the new key combination for the selected action."));
		d_keyField.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				int code = e.getKeyCode();
				// Consuming the press keeps the dialog's key bindings from also handling it, so
				// for example Escape is recorded as a shortcut instead of closing the dialog.
				e.consume();
				// A bare modifier press is ignored, so the user can hold Ctrl and then press S,
				// and that second press records Ctrl with S as one stroke.
				if (code == KeyEvent.VK_SHIFT || code == KeyEvent.VK_CONTROL || code == KeyEvent.VK_ALT
						|| code == KeyEvent.VK_META || code == KeyEvent.VK_ALT_GRAPH || code == KeyEvent.VK_UNDEFINED)
					return;
				setSelectedStroke(KeyStroke.getKeyStroke(code, e.getModifiersEx()));
			}
		});
		JButton clearBtn = new JButton(Intl.intl("Clear"));
		clearBtn.addActionListener(e -> setSelectedStroke(null));
		JButton defaultBtn = new JButton(Intl.intl("Default"));
		// Does nothing without a selected row; a null default clears the action's shortcut.
		defaultBtn.addActionListener(e -> {
			String id = getSelectedId();
			if (id != null)
				setSelectedStroke(d_helper.getDefaultKeyStrokeForID(id));
		});

		guiPanel keyPnl = new guiPanel();
		GridBagHelper gb = new GridBagHelper(keyPnl);
		gb.addRow(Intl.intl("Shortcut:"), d_keyField, 1.0, clearBtn, defaultBtn);
		gb.finalizeRows();

		getDialogPane().add(d_tabs, BorderLayout.CENTER);
		getDialogPane().add(keyPnl, BorderLayout.SOUTH);
		setResizable(true);
		updateKeyField();
	}

	/** Applies the edited shortcuts to the application. */
	public void saveData() {
		d_helper.saveToActionMap(new HashMap<>(d_strokes));
	}

	private JTable getCurrentTable() {
		int tab = d_tabs.getSelectedIndex();
		// Yields null when no tab is selected, for example when the helper supplied no tabs.
		return tab >= 0 ? d_tables.get(tab) : null;
	}

	private String getSelectedId() {
		JTable table = getCurrentTable();
		int row = table != null ? table.getSelectedRow() : -1;
		return row >= 0 ? ((ShortcutModel)table.getModel()).d_ids.get(row) : null;
	}

	/** Gives the selected action the key stroke (null: none). */
	void setSelectedStroke(KeyStroke ks) {
		String id = getSelectedId();
		if (id == null)
			return;
		d_strokes.put(id, ks);
		setModified(true);
		// Every table is refreshed, not just the visible one, because the same id can appear in
		// several tabs.
		for (JTable t : d_tables)
			((ShortcutModel)t.getModel()).fireTableRowsUpdated(0, t.getRowCount() - 1); // keeps the selected row
		updateKeyField();
	}

	private void updateKeyField() {
		String id = getSelectedId();
		d_keyField.setEnabled(id != null);
		// Shows an empty text both when no row is selected and when the action has no stroke.
		d_keyField.setText(id != null ? format(d_strokes.get(id)) : "");
	}

	/**
	 * Yields an empty string for null, the bare key text without modifiers, and otherwise the
	 * modifier text, a plus and the key text, such as Ctrl+S.
	 */
	static String format(KeyStroke ks) {
		if (ks == null)
			return "";
		String mods = InputEvent.getModifiersExText(ks.getModifiers());
		String key = KeyEvent.getKeyText(ks.getKeyCode());
		return mods.isEmpty() ? key : mods + "+" + key;
	}

	/** Refuses a key stroke given to two actions. */
	@Override
	public boolean validateData(boolean showWarn, boolean allowModify) {
		// Holds the first action id seen for each stroke; putIfAbsent returns that id when a later
		// action uses the same stroke. If a and b both have Ctrl+S, a is stored, b gets a back,
		// and the check fails naming both. Null strokes are skipped, so any number of actions may
		// have no shortcut.
		Map<KeyStroke, String> used = new HashMap<>();
		for (Map.Entry<String, KeyStroke> e : d_strokes.entrySet()) {
			if (e.getValue() == null)
				continue;
			String other = used.putIfAbsent(e.getValue(), e.getKey());
			if (other != null && !Objects.equals(other, e.getKey())) {
				if (showWarn)
					showInvalidEntryMessage(this, String.format(Intl.intl("%s is the shortcut of both \"%s\" and \"%s\"."),
							format(e.getValue()), d_helper.getActionNameForID(other), d_helper.getActionNameForID(e.getKey())));
				return false;
			}
		}
		// Only once every stroke is unique do the base checks on the dialog pane run.
		return super.validateData(showWarn, allowModify);
	}

	/** The actions of a tab and their shortcuts. */
	private class ShortcutModel extends AbstractTableModel {
		private static final long serialVersionUID = 1L;
		private final List<String> d_ids;

		ShortcutModel(List<String> ids) {
			d_ids = ids;
		}

		@Override public int getRowCount() { return d_ids.size(); }
		@Override public int getColumnCount() { return 2; }

		@Override
		public String getColumnName(int col) {
			return col == 0 ? Intl.intl("Action") : Intl.intl("Shortcut");
		}

		@Override
		public Object getValueAt(int row, int col) {
			String id = d_ids.get(row);
			return col == 0 ? d_helper.getActionNameForID(id) : format(d_strokes.get(id));
		}
	}
}
