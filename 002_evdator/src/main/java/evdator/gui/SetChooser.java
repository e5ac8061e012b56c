package evdator.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import melvotra.gui.GridBagHelper;
import melvotra.gui.HTMLBtn;
import melvotra.gui.IListenerStripper;
import melvotra.gui.LinkStatus;
import melvotra.gui.Modifiable;
import melvotra.gui.guiButtonGroup;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiRadioButton;
import melvotra.gui.table.guiTable;
import melvotra.util.Events;
import melvotra.util.Filters;
import melvotra.util.IEventObserver;
import melvotra.util.IdentityHashSet;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Predicates;
import melvotra.util.theUtil;

import evdator.Intl;
import evdator.data.Composite;
import evdator.data.ICompElement;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;
import evdator.util.MerlinUtil;

/**
 * Panel showing a clickable description of a set of objects.
 * Clicking the description opens a dialog for choosing the set.
 *
 */
public class SetChooser<T extends IMerlinObj> extends guiPanel implements Modifiable, IEventObserver {
	private static final long serialVersionUID = 1L;

	/**
	 * Flags combine with OR. For example, OPT_SHOW_GROUPS | OPT_SHOW_GROUPS_BY_DEFAULT = 3 offers
	 * group labels, turned on at the start.
	 */
	public static final int OPT_SHOW_GROUPS = 1; // Flag to offer the "show group labels" option in the dialog.
	public static final int OPT_SHOW_GROUPS_BY_DEFAULT = 2; // Initial state of the "show group labels" option.
	public static final int OPT_ALLOW_ANY = 4; // Flag to offer the "any" choice.
	                                           // Selecting no objects has a special meaning: match any.

	/**
	 * Number of available objects above which the dialog initially displays
	 * only the selected rows, if there is a selection.
	 */
	private static final int SHOW_SEL_CROSSOVER = 10;

	protected final EvdatorData d_data;
	protected boolean d_modified = false;
	private final JEditorPane d_editor;
	protected final String d_desc;
	private final String d_emptyDesc;
	protected final Composite<? extends ICompElement> d_root; // Root of tree to search for objects.
	protected final Class<T> d_clazz; // Class to search under the root.
	protected Predicate<? super T> d_filter; // Filter for the available objects.
	private Comparator<T> d_sorter; // Custom sorter for sorting the available objects.
	private final Map<Integer,String> d_buttonLabels = new HashMap<>(); // Custom dialog button labels; maps button index -> label.
	protected List<T> d_availObjs; // Available objects in this class, after the filter is applied.
	protected Set<T> d_objs; // Current value of the set chooser. null represents a mixed selection.
	                         // Empty set represents any. Non-empty sets are a specific selection.
	private int d_options;

	public SetChooser(final EvdatorData md, String desc, String emptyDesc, int options, Composite<? extends ICompElement> root, Class<T> clazz, Predicate<? super T> availFilter) {
		d_data = md;
		d_desc = desc;
		d_emptyDesc = emptyDesc;
		d_options = options;
		d_root = root;
		d_clazz = clazz;
		d_sorter = new MerlinUtil.SortByName<>();
		// Starts as the empty set, which is described as "[any]" or "[emptyDesc]" depending on
		// OPT_ALLOW_ANY.
		d_objs = Collections.EMPTY_SET;
		d_filter = (availFilter==null) ? Filters.acceptAll(clazz) : availFilter;

		d_editor = guiUtil.newHTMLLabel();
		d_editor.addHyperlinkListener(new HyperlinkListener() {
			@Override
			public void hyperlinkUpdate(HyperlinkEvent e) {
				if(e.getEventType()==HyperlinkEvent.EventType.ACTIVATED) {
					if(d_editor.isEnabled()) edit();
				}
			}
		});

		GridBagHelper gb = new GridBagHelper(this);
		gb.addRow(d_editor, 1.0);
		gb.finalizeRows();

		// updateAvailable must run before any edit or updateDesc, because d_availObjs stays null
		// until it does.
		d_data.getEvents().addObserver(this);
		updateAvailable();
	}

	/**
	 * Sets the sorter for the available objects and updates them.
	 * If sorter is null, the default sorter of the data is used.
	 */
	public void setSorter(Comparator<T> sorter) {
		if (Objects.equals(d_sorter, sorter)) return;
		d_sorter = sorter;
		updateAvailable();
	}

	/**
	 * Changes the label of a button of the selection dialog to the given label, or
	 * if null, restores it to its default.
	 *
	 * @param button the button index to change
	 * @param label the new label to display, or null to set it to the default label.
	 */
	public void setButtonLabel(int button, String label) {
		if (label != null) d_buttonLabels.put(button, label);
			else d_buttonLabels.remove(button);
	}

	/** Returns the custom button label on the selection dialog. */
	public String getButtonLabel(int button) {
		return d_buttonLabels.get(button);
	}

	public boolean edit() {
		Window parent = guiUtil.getWindow(this);

		// The dialog opens showing only the selected rows when there are more than
		// SHOW_SEL_CROSSOVER available objects and a specific selection exists. For example, 11
		// available with 2 selected opens filtered, while 10 available always opens showing every
		// row.
		boolean showSelDef = d_availObjs.size() > SHOW_SEL_CROSSOVER && d_objs!=null && !d_objs.isEmpty();
		ObjDlg<T> dlg = new ObjDlg<>(parent, d_desc, d_root, d_options, showSelDef);
		applyButtonLabels(dlg);
		dlg.setAvailObjs(d_availObjs);
		dlg.setObjs(d_objs);

		if (dlg.doModal() != guiDialog.OK) {
			// Cancel and OK fire opposite transitions of the same "edit" property, so listeners
			// can tell which way the dialog closed.
			firePropertyChange("edit", true, false);
			return false; // user cancelled
		}

		// setObjs clears d_modified, so the flag must be set after it, or the user's change would
		// not count as a modification.
		setObjs(dlg.getObjs(d_clazz));
		d_modified = true;
		getComm().touch(this);

		firePropertyChange("edit", false, true);
		return true;
	}

	protected void applyButtonLabels(guiDialog dlg) {
		d_buttonLabels.forEach((i,lbl) -> dlg.getButton(i).setText(lbl));
	}

	@Override
	public void update(Events events) {
		// Only rebuilds when the events touch the chosen class.
		if(events.isAffected(d_clazz))
			updateAvailable();
	}

	/**
	 * Updates the available objects, drops selected objects that are no longer available
	 * and updates the description.
	 */
	protected void updateAvailable() {
		d_availObjs = getAllAvailableObjs();

		// Keep existing selection, but any objects removed from list are no longer selected.
		// If objs is empty, it stays empty. If objs was already null, it stays null.
		if (d_objs != null && !d_objs.isEmpty()) {
			// Copy before retainAll, because d_objs may be a set handed in through setObjs or
			// returned by getObjs. Trimming it in place would change the caller's set.
			d_objs = new LinkedIdentityHashSet<>(d_objs);
			d_objs.retainAll(d_availObjs);
		}

		updateDesc();
	}

	@Override
	public void setModified(boolean modified) {
		d_modified = modified;
		super.setModified(modified);
	}

	@Override
	public boolean isModified() {
		return d_modified;
	}

	/** Returns all available objects in the current tree and filter. */
	protected List<T> getAllAvailableObjs() {
		List<T> all = new ArrayList<>();
		for (T obj : d_root.getDeepMembers(d_clazz)) {
			if (d_filter.test(obj)) all.add(obj);
		}
		// A null sorter falls back to a sorter chosen from the data for this particular list.
		Collections.sort(all, (d_sorter != null) ? d_sorter : MerlinUtil.getSorter(d_data, all));
		return all;
	}

	/** Sets the filter and regenerates the list of filtered objects, updating their selected state. */
	public void setFilter(Predicate<? super T> filter) {
		if (Objects.equals(d_filter, filter)) return;
		d_filter = filter;
		updateAvailable(); // recheck selects, including update desc.
	}

	public Predicate<? super T> getFilter() {
		return d_filter;
	}

	/**
	 * Sets whether "any" (selecting no objects) is allowed. Doesn't change the selected objects,
	 * only impacts radio button in the {@code edit()} dialog and the description.
	 * Default behavior is set in constructor by the options flag.
	 */
	public void setAnyAllowed(boolean anyAllowed) {
		if (anyAllowed)
			d_options |= OPT_ALLOW_ANY;
		else
			d_options &= ~OPT_ALLOW_ANY;

		updateDesc();
	}

	/** Sets selection objects directly, or use null to specify a mixed selection. */
	public void setObjs(Set<T> objs) {
		d_objs = objs;
		updateDesc();
		// Values set through code are not user edits, so the modified flag is cleared.
		d_modified = false;
	}

	/**
	 * Sets the selected objects to the available objects not in the given objects.
	 * <br>This could be a slow operation on large tables. If passed a null set,
	 * sets a null selection instead.
	 */
	public void setUnselectedObjs(Set<T> objs) {
		// Example: available A, B, C and objs {B} selects {A, C}. A null argument selects nothing
		// specific and gives a mixed selection.
		setObjs((objs==null) ? null : new LinkedIdentityHashSet<>(theUtil.filter(d_availObjs, o -> !objs.contains(o))));
	}

	/**
	 * Returns current selections directly, without copying. null represents a mixed selection.
	 */
	public Set<T> getObjs() {
		return d_objs;
	}

	/**
	 * Returns the available objects that are not selected.
	 * <br>This could be a slow operation on large tables. If the selected set is null
	 * returns null.
	 */
	public Set<T> getUnselectedObjs() {
		return (d_objs==null) ? null : new LinkedIdentityHashSet<>(theUtil.filter(d_availObjs, o -> !d_objs.contains(o)));
	}

	/**
	 * Sorter for objects that doesn't require the EvdatorData object. Sorts by name,
	 * ignoring case.
	 */
	protected static class ObjSorter<T extends IMerlinObj> implements Comparator<T> {
		/** Shared instance of ObjSorter. */
		public static final ObjSorter<IMerlinObj> INSTANCE = new ObjSorter<>();

		@Override
		public int compare(T o1, T o2) {
			return MerlinUtil.getName(o1).compareToIgnoreCase(MerlinUtil.getName(o2));
		}

	}

	/** functional-style check for an option flag */
	private boolean getOption(int option) {
		// Every bit of the option must be set. For the single-bit flags this is the same as
		// testing for non-zero.
		return (d_options & option) == option;
	}

	protected void updateDesc() {
		String desc = null;

		if(d_objs==null)
			desc = Intl.intl("[mixed]");
		else if (d_objs.isEmpty()) {
			// The description depends on OPT_ALLOW_ANY, which is why setAnyAllowed calls
			// updateDesc.
			String emptyDesc = getOption(OPT_ALLOW_ANY) ? Intl.intl("any") : d_emptyDesc;
			desc = "[" + emptyDesc + "]";
		} else {
			List<T> objs = new ArrayList<>(d_objs);
			Collections.sort(objs, ObjSorter.INSTANCE);
			desc = "";

			for(IMerlinObj obj : objs) {
				if(!desc.isEmpty()) desc += "; ";
				desc += MerlinUtil.getName(obj);
			}
		}

		FontMetrics fm = d_editor.getFontMetrics(d_editor.getFont());
		String displayDesc = guiUtil.shorten(desc, 100, fm);

		// Only wrap with href if there is something to choose from
		boolean isShortened = !displayDesc.equals(desc);
		// The link is the only way to open the dialog, so with no available objects the text stays
		// plain and cannot be clicked.
		if(!d_availObjs.isEmpty())
			displayDesc = "<html><a href=\"blank\">" + displayDesc + "</a></html>";
		d_editor.setText(displayDesc);
		if(isShortened)
			d_editor.setToolTipText(desc);
		else
			d_editor.setToolTipText(null);
	}


	static private class ObjDlg<T extends IMerlinObj> extends guiDialog {
		private static final long serialVersionUID = 1L;

		private final SearchField<T> d_filter;
		private final guiRadioButton d_anyBtn, d_chooseBtn;
		private final guiTable d_table;
		private final BooleanRenderer d_enabledRend;
		private final Composite<? extends ICompElement> d_root; // root of tree to search, for breadcrumb paths.
		private final JButton d_clearSelBtn;
		private final guiLabel d_countLbl;
		private final HTMLBtn d_showingCountLbl;
		private final Semaphore d_lock; // Prevent recursive events when updating the header checkbox
		private final guiCheckBox d_showOnlySelected, d_showPathBox;
		private final int d_options; // Cached copy of the options when the dialog was launched.
		private List<T> d_availObjs = Collections.emptyList(); // Set in setAvailObjs.

		public ObjDlg(Window parent, String desc, Composite<? extends ICompElement> root, int options, boolean showSelDef) {
			super(parent, desc, guiDialog.OK | guiDialog.CANCEL);
			d_options = options;
			d_root = root;

			d_filter = new SearchField<>(() -> d_availObjs.stream(), obj -> format(obj));

			d_anyBtn = new guiRadioButton(Intl.intl("Any"));
			d_chooseBtn = new guiRadioButton(Intl.intl("Choose"));

			d_showOnlySelected = new guiCheckBox(Intl.intl("Display only selected rows"));
			d_showOnlySelected.setToolTipText(Intl.intl("If checked, only selected rows are displayed in the list. Uncheck to display all available rows."));
			d_showingCountLbl = new HTMLBtn("");
			d_showingCountLbl.addActionListener(e -> {
				d_filter.clear();
				d_showOnlySelected.setSelected(false);
				updateTable();
			});

			d_clearSelBtn = new JButton(Intl.intl("Clear"));
			d_clearSelBtn.setToolTipText(Intl.intl("Clears the entire selection, including hidden rows."));
			d_clearSelBtn.addActionListener(e -> {
				getModel().setSelObjs(Collections.emptySet());
			});

			if (showSelDef)
				d_showOnlySelected.setSelected(true);

			d_showOnlySelected.addActionListener(e -> {
				// Clearing a non-empty search notifies the search observer, which rebuilds the
				// table, so a second updateTable is not needed.
				if (d_showOnlySelected.isSelected() && !d_filter.isEmpty()) {
					d_filter.clear(); // updates table.
				} else {
					updateTable();
				}
			});
			d_filter.addObserver((fld, evt) -> {
				// Showing all matches conflicts with the selected-only view, so that view is
				// turned off.
				if (evt==SearchField.SHOW_ALL_MATCHES) d_showOnlySelected.setSelected(false);
				updateTable();
			}, false);

			d_showPathBox = new guiCheckBox(Intl.intl("Show group labels"), (d_options & OPT_SHOW_GROUPS_BY_DEFAULT) != 0);
			d_showPathBox.setToolTipText(Intl.intl("If checked, group labels are shown with the names of the objects."));

			d_lock = new Semaphore(1);

			d_countLbl = new guiLabel("test");
			d_countLbl.setFont(d_countLbl.getFont().deriveFont(Font.BOLD));

			guiButtonGroup btnGroup = new guiButtonGroup(new AbstractButton[] { d_anyBtn, d_chooseBtn });

			// Without OPT_ALLOW_ANY the radio buttons are hidden and Choose is forced on.
			// Otherwise the list components tied to Choose would stay disabled.
			if((d_options & OPT_ALLOW_ANY)==0) {
				d_anyBtn.setVisible(false);
				d_chooseBtn.setVisible(false);
				d_chooseBtn.setSelected(true);
			} else {
				d_anyBtn.setVisible(true);
				d_chooseBtn.setVisible(true);
				d_chooseBtn.setSelected(false);
			}

			ObjTableModel<T> tm = new ObjTableModel<>();
			d_table = new guiTable(tm, 0);
			d_table.setRowSelectionAllowed(true);
			d_table.setColumnSelectionAllowed(false);
			d_table.setShowVerticalLines(false);

			d_enabledRend = new BooleanRenderer();
			TableColumn enabledCol = d_table.getColumnModel().getColumn(0);
			enabledCol.setHeaderValue(false); // initially no selection
			enabledCol.setHeaderRenderer(d_enabledRend);
			enabledCol.setCellRenderer(d_table.getDefaultRenderer(Boolean.class));
			enabledCol.setCellEditor(d_table.getDefaultEditor(Boolean.class));

			TableColumn objCol = d_table.getColumnModel().getColumn(1);
			objCol.setHeaderValue(desc);

			MouseAdapter selColList = new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					if(!SwingUtilities.isLeftMouseButton(e)) return;

					int col = d_table.columnAtPoint(e.getPoint());

					// A click on the name column toggles that row's checkbox in column 0.
					if(col==1) {
						int row = d_table.rowAtPoint(e.getPoint());
						Boolean val = (Boolean) d_table.getValueAt(row, 0);
						val = val == null || !val;
						d_table.setValueAt(val, row, 0);
					}
				}
			};
			d_table.addMouseListener(selColList);

			objCol.setCellRenderer(new DefaultTableCellRenderer() {
				private static final long serialVersionUID = 1L;

				@Override
				public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
					Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
					// Column 1 holds the object itself, which is shown as its name or breadcrumb
					// path.
					setText(format((T)(IMerlinObj)value));
					return comp;
				}
			});

			d_enabledRend.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// The lock is held for the whole bulk change, so handleTableChanged does not
					// resync the header checkbox halfway through.
					if(!d_lock.tryAcquire()) return;
					// Model listeners are removed so the bulk selection change does not trigger
					// table-change handling. One handleTableChanged call runs at the end instead.
					IListenerStripper listeners = stripModelListeners(d_table);
					Set<T> allSel = new LinkedIdentityHashSet<>(getModel().getSelObjs());
					// Only shown rows are added or removed, so selected rows hidden by the filters
					// keep their state.
					List<T> shownObjs = getModel().getAvailObjs(); // this is this actual list, but only the selObjs set will be touched.

					if(d_enabledRend.isSelected())
						allSel.addAll(shownObjs);
					else
						allSel.removeAll(shownObjs);

					getModel().setSelObjs(allSel);

					// Release the lock before the final handleTableChanged, otherwise it would
					// skip syncing the header checkbox.
					d_lock.release();
					listeners.restore();

					handleTableChanged();
				}
			});

			d_table.getModel().addTableModelListener(new TableModelListener() {
				@Override
				public void tableChanged(TableModelEvent e) {
					handleTableChanged();
				}
			});

			d_showPathBox.addItemListener(e -> {
				// With no search text only the rendering changes, so a repaint is enough. Search
				// matches are made on format(), which depends on this box, so a search needs a
				// rebuild.
				if (d_filter.isEmpty()) d_table.repaint();
				else updateTable();
			});

			// Tie the status of the list components to the Choose button.
			LinkStatus.link(d_chooseBtn, new Component[] { d_table, d_countLbl, d_showPathBox, d_showOnlySelected, d_filter, d_showingCountLbl });

			ItemListener btnListener = e -> {
				if(e.getStateChange() == ItemEvent.SELECTED)
					handleTableChanged();
			};
			btnGroup.stream().forEach(btn -> btn.addItemListener(btnListener));

			JScrollPane sp = new JScrollPane(d_table);
			if (d_showPathBox.isSelected())
				sp.setPreferredSize(new Dimension(300, 150));
			else
				sp.setPreferredSize(new Dimension(200, 120));

			// Layout components
			GridBagHelper gb = new GridBagHelper(getDialogPane());
			gb.addRow(d_anyBtn);
			gb.addRow(d_chooseBtn);
			gb.indent();
			gb.addFilledRow(d_filter);
			gb.addRow(sp, new double[] { 1.0, 1.0 });

			guiPanel gbpnl = new guiPanel();
			GridBagHelper gbcount = new GridBagHelper(gbpnl);
			gbcount.addRow(d_countLbl, d_clearSelBtn);

			gb.addRow(gbpnl, GridBagHelper.Anchor.CENTER, 0);
			gb.addFilledRow(d_showingCountLbl);

			gb.addRow(d_showOnlySelected);
			if((d_options & OPT_SHOW_GROUPS) != 0)
				gb.addRow(d_showPathBox);

			// Set dialog options
			enabledCol.sizeWidthToFit();
			setResizable(true);
		}

		private void handleTableChanged() {
			int count = getModel().getEnabledCount();
			// Counts the whole selection, including rows currently hidden by the search or the
			// selected-only view.
			String text = (count==1) ? Intl.intl("1 row selected") : String.format(Intl.intl("%d rows selected"), count);
			d_countLbl.setText(text);

			// Example: 5 of 20 rows shown gives "Displaying 5/20 rows". Clicking it clears both
			// filters.
			if (getModel().getAvailObjs().size() < d_availObjs.size()) {
				d_showingCountLbl.setText(String.format(Intl.intl("Displaying %1$d/%2$d rows"), getModel().getAvailObjs().size(), d_availObjs.size()));
				d_showingCountLbl.setVisible(true);
				d_showingCountLbl.setToolTipText(Intl.intl("Click to display all rows"));
			} else {
				d_showingCountLbl.setVisible(false);
			}

			// Clear only makes sense in Choose mode when something is selected.
			d_clearSelBtn.setEnabled(d_chooseBtn.isSelected() && !getModel().getSelObjs().isEmpty());

			// The header action holds this lock while it applies its own state, so the checkbox is
			// not overwritten from a half-updated model.
			if(!d_lock.tryAcquire()) return;

			// Set the checkbox above the boolean column
			boolean allEnabled = getModel().areAllEnabled();
			// An empty table leaves the header checkbox unchecked, because areAllEnabled is false
			// with no rows.
			d_enabledRend.setSelected(allEnabled);

			// Update the whole table header
			d_table.getTableHeader().repaint();
			d_table.repaint();

			d_lock.release();
		}

		private String format(T mobj) {
			if(d_showPathBox.isSelected()) {
				return MerlinUtil.getNameWithBreadcrumbs(d_root, mobj);
			}

			return MerlinUtil.getName(mobj);
		}

		private IListenerStripper stripModelListeners(JTable table) {
			ObjTableModel<T> model = getModel();
			return guiUtil.stripListeners(model::addTableModelListener, model::getTableModelListeners, model::removeTableModelListener);
		}

		/** Sets all available objects and updates the shown list appropriately, can be selected/deselected afterwards. */
		public void setAvailObjs(List<T> availObjs) {
			d_availObjs = availObjs;
			updateTable();
		}

		/** Selects the desired objects. */
		public void setObjs(Set<T> objs) {
			updateTable(objs);

			boolean anyAllowed = (d_options & OPT_ALLOW_ANY) != 0;

			// A mixed selection leaves both radio buttons unselected. getObjs then returns null
			// again, unless the user picks one.
			if(objs==null) {
				// Mixed selection: neither radio button is selected
				d_anyBtn.setSelected(false);
				d_chooseBtn.setSelected(false);
			} else if (objs.isEmpty() && anyAllowed)
				d_anyBtn.setSelected(true);
			else
				d_chooseBtn.setSelected(true);
		}

		/** Rebuilds the shown rows, keeping the current selection. */
		private void updateTable() {
			// The model's selection is never null. A mixed selection reaches the model as the
			// empty set.
			Set<T> objs = getModel().getSelObjs(); // won't be null, even if objs was originally null.
			updateTable(objs);
		}

		/** Rebuilds the shown rows from the filters and sets the given selection; null selects nothing. */
		private void updateTable(Set<T> objs) {
			// Show only the rows passing the search filter, and if requested, only the selected ones.
			Predicate<T> filter = (d_showOnlySelected.isSelected() && objs!=null) ? Filters.accept(objs) : Predicates.alwaysTrue();
			filter = Predicates.and(filter, d_filter.getFilter());
			Collection<T> availObjs = theUtil.filter(d_availObjs, filter);

			ObjTableModel<T> model = getModel();
			model.setAvailObjs(new ArrayList<>(availObjs), (objs!=null) ? objs : Collections.emptySet());
			handleTableChanged();
		}

		/**
		 * @return the set of selected objects of the given class, or the empty set for the special "any" case, or
		 * null for the mixed case.
		 */
		public <T2> Set<T2> getObjs(Class<T2> clazz) {
			// "Any" is returned as the empty set. A chosen selection is narrowed to members of the
			// given class.
			if(d_anyBtn.isSelected())
				return Collections.EMPTY_SET;
			else if(d_chooseBtn.isSelected())
				return new LinkedIdentityHashSet<>(theUtil.filter(getModel().getSelObjs(), clazz));
			else
				return null; // mixed
		}

		private ObjTableModel<T> getModel() {
			return (ObjTableModel<T>)d_table.getModel();
		}

		@Override
		public boolean validateData(boolean showWarn, boolean allowModify) {
			if(!super.validateData(showWarn, allowModify))
				return false;

			// The warning only applies in Choose mode and when some rows are hidden.
			if(showWarn && d_chooseBtn.isSelected()) {
				if(getModel().getAvailObjs().size() == d_availObjs.size()) return true; // all rows are shown

				Set<T> listedObjs = new IdentityHashSet<>(getModel().getAvailObjs());

				if(getModel().getSelObjs().stream().anyMatch(o -> !listedObjs.contains(o))) {
					int option = JOptionPane.showConfirmDialog(
							this,
							Intl.intl("Some selected rows are not displayed in the list. Do you want to continue anyway?\nClick No to cancel and see the entire selection for review."),
							Intl.intl("Hidden Selected Rows"),
							JOptionPane.YES_NO_CANCEL_OPTION);

					// No keeps the dialog open. When changes are allowed, it clears the search and
					// shows only the selected rows so the whole selection can be reviewed.
					if(option==JOptionPane.NO_OPTION) {
						if(allowModify) {
							d_filter.clear();
							d_showOnlySelected.setSelected(true);
							updateTable();
						}

						return false;
					}

					// OK_OPTION has the same value as YES_OPTION, so Yes continues. Cancel or
					// closing the prompt returns false.
					return option==JOptionPane.OK_OPTION;
				}
			}

			return true;
		}

		private static class ObjTableModel<T> extends AbstractTableModel {
			private static final long serialVersionUID = 1L;

			private List<T> d_availObjs;
			private Set<T> d_selObjs;

			public ObjTableModel() {
				this(Collections.emptyList(), Collections.emptySet());
			}

			public ObjTableModel(List<T> availObjs, Collection<T> initSelObjs) {
				d_availObjs = availObjs;
				d_selObjs = new LinkedIdentityHashSet<>(initSelObjs);
			}

			@Override
			public Class<?> getColumnClass(int columnIndex) {
				switch(columnIndex) {
				case 0:
					return Boolean.class;
				case 1:
					return Object.class;
				}

				return super.getColumnClass(columnIndex);
			}

			/**
			 * Sets all shown objects and the selected objects. The selection is copied unless
			 * it is the current selection set.
			 */
			public void setAvailObjs(List<T> objs, Collection<T> selObjs) {
				d_availObjs = objs;
				// A different collection is copied, so the model never shares a set with its
				// caller.
				if(selObjs != d_selObjs) {
					d_selObjs = new LinkedIdentityHashSet<>(selObjs);
				}
				fireTableDataChanged();
			}

			public List<T> getAvailObjs() {
				return Collections.unmodifiableList(d_availObjs);
			}

			public Set<T> getSelObjs() {
				return Collections.unmodifiableSet(d_selObjs);
			}

			public void setSelObjs(Collection<T> selObjs) {
				d_selObjs = new LinkedIdentityHashSet<>(selObjs);

				// With no rows the range 0..-1 would be invalid, so no event is fired. Only cell
				// values change, so a rows-updated event is enough.
				if(!d_availObjs.isEmpty())
					fireTableRowsUpdated(0, d_availObjs.size()-1);
			}

			@Override
			public boolean isCellEditable(int row, int column) {
				// Only allow editing of checkbox column
				return column==0;
			}

			@Override
			public int getRowCount() {
				return d_availObjs.size();
			}

			@Override
			public int getColumnCount() {
				return 2;
			}

			@Override
			public Object getValueAt(int rowIndex, int columnIndex) {
				switch(columnIndex) {
				case 0:
					// Checked state is derived from membership in d_selObjs, not stored per row.
					return d_selObjs.contains(d_availObjs.get(rowIndex));
				case 1:
					return d_availObjs.get(rowIndex);
				}
				return null;
			}

			@Override
			public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
				switch(columnIndex) {
				case 0:
					Boolean bval = (Boolean)aValue;
					// A null value counts as unchecked.
					if((bval) != null && bval)
						d_selObjs.add(d_availObjs.get(rowIndex));
					else
						d_selObjs.remove(d_availObjs.get(rowIndex));

					fireTableCellUpdated(rowIndex, columnIndex);
					break;
				default:
					assert(false);
					break;
				}
			}

			public boolean areAllEnabled() {
				// Can't be enabled if there are no elements!!
				return !d_availObjs.isEmpty() && d_selObjs.containsAll(d_availObjs);
			}

			/**
			 * Includes selected objects that are not among the shown rows.
			 */
			public int getEnabledCount() {
				return d_selObjs.size();
			}
		}
	}


	private static class BooleanRenderer extends JCheckBox implements TableCellRenderer, MouseListener {
		private static final long serialVersionUID = 1L;

		public BooleanRenderer() {
			super();
			setHorizontalAlignment(JLabel.CENTER);
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			if(table!=null) {
				JTableHeader header = table.getTableHeader();
				if(header!=null) { // we can install the mouse listener.
					// The renderer is called on every repaint. Removing before adding keeps only
					// one listener on the header.
					header.removeMouseListener(this);
					header.addMouseListener(this);
				}

				setEnabled(table.isEnabled());
			}

			return this;
		}

		@Override
		public void mouseClicked(MouseEvent e) {
			if(e.getSource() instanceof JTableHeader) {
				JTableHeader header = (JTableHeader) e.getSource();
				int col = header.columnAtPoint(e.getPoint());
				// Ignores header clicks outside a column or on a column whose header uses a
				// different renderer.
				if(col < 0 || header.getColumnModel().getColumn(col).getHeaderRenderer() != this) return;
			}
			// doClick toggles the checkbox and fires its action listeners, which apply the choice
			// to the shown rows.
			doClick(0);
		}

		@Override
		public void mouseEntered(MouseEvent e) {}

		@Override
		public void mouseExited(MouseEvent e) {}

		@Override
		public void mousePressed(MouseEvent e) {}

		@Override
		public void mouseReleased(MouseEvent e) {}
	}
	public Class getObjClass()
	{
		return d_clazz;
	}


}
