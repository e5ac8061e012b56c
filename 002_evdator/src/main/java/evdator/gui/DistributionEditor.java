/*
 * Edits a weighted distribution over objects of one type as an urn of fractions, shown inline as a
 * clickable summary line. The available objects are gathered from the root composite's deep
 * members and an optional extra source, then filtered and sorted, and they are refreshed whenever
 * data events touch that type. Clicking the summary opens a modal dialog whose table holds the
 * same distribution as percentages; on OK the dialog's map becomes the new urn. The dialog keeps
 * its own copy of the available list and applies the non-zero, search and breadcrumb options only
 * to what the table shows.
 */
package evdator.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

import melvotra.gui.GridBagHelper;
import melvotra.gui.HTMLBtn;
import melvotra.gui.guiAction;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.table.guiTable;
import melvotra.util.Events;
import melvotra.util.Filters;
import melvotra.util.IEventObserver;
import melvotra.util.IdentityHashSet;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.Predicates;
import melvotra.util.stat.IUrn;
import melvotra.util.stat.UrnUtil;
import melvotra.util.theUtil;

import evdator.Intl;
import evdator.data.Composite;
import evdator.data.ICompElement;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;
import evdator.gui.value.APopupValEditor;
import evdator.util.MerlinUtil;

public class DistributionEditor<T extends IMerlinObj> extends APopupValEditor<IUrn<T>> implements IEventObserver {
	private static final long serialVersionUID = 1L;
	/**
	 * When more than this many objects are available and the current value has any non-zero
	 * weight, the dialog opens with only non-zero rows displayed.
	 */
	private static final int SHOW_SEL_CROSSOVER = 10;
	
	private final EvdatorData d_data;
	private boolean d_modified = false;
	
	private final JEditorPane d_editor;
	private final String d_desc;
	private final Composite<? extends ICompElement> d_root;
	private final Class<T> d_clazz;
	private final Predicate<T> d_filter;
	private List<T> d_availObjs;
	private Function<EvdatorData, Collection<T>> d_getExtraObjs;
	
	public DistributionEditor(EvdatorData md, String desc, Composite<? extends ICompElement> root, Class<T> clazz, Predicate<T> availFilter) {
		super(IUrn.class);
		d_data = md;
		d_desc = desc;
		d_root = root;
		d_clazz = clazz;
		this.d_filter = (availFilter == null ? Filters.acceptAll(clazz) : availFilter);
		d_editor = guiUtil.newHTMLLabel();
		// Only an activated link opens the editor, and only while the label is enabled; hover
		// events are ignored.
		d_editor.addHyperlinkListener(new HyperlinkListener() {	
			@Override
			public void hyperlinkUpdate(HyperlinkEvent e) {
				if (e.getEventType() != HyperlinkEvent.EventType.ACTIVATED)
					return;
				else if (d_editor.isEnabled())
					editValue();
			}
		});
		
		GridBagHelper gb = new GridBagHelper(this);
		this.add(gb);
		gb.finalizeRows();
		
		d_data.getEvents().addObserver(this);
		
		// Fills the available list before any value is set, since updateDesc reads its size.
		updateAvailable();
		d_editor.setPreferredSize(new Dimension(160, d_editor.getPreferredSize().height));
		// The empty starting urn is normalized by the second updateAvailable: its total of 0 is
		// below 1, so the first available object receives weight 1, that is 100%.
		this.setValue(UrnUtil.<T>newUrn(Collections.emptyMap()));
		updateAvailable();
		// Clears the modified flag so that the value set during construction does not count as a
		// user edit.
		setModified(false);
	}
		
	public void add(GridBagHelper gb) {
		gb.addRow(d_editor, 1.0);
	}
	
	@Override
	public boolean editValue() {
		// The value is read before the refresh so the dialog's default filter is decided on the
		// stored weights.
		IUrn<T> val = this.getValue();
		this.updateAvailable();
		boolean showSelDef = d_availObjs.size() > SHOW_SEL_CROSSOVER && val != null && val.getWeights().values().stream().anyMatch(d -> d != 0);
		Window parent = (Window) SwingUtilities.getAncestorOfClass(Window.class, this);
		DistDlg<T> dlg = new DistDlg<>(parent, d_desc, d_root, d_getExtraObjs, showSelDef);
		applyButtonLabels(dlg);
		dlg.setAvailObjs(d_availObjs);
		dlg.setDistribution(val != null ? val.getWeights() : null);
		// Any result other than OK leaves the value untouched and reports that nothing was edited.
		if (dlg.doModal() != guiDialog.OK)
			return false;
		this.setValue(UrnUtil.newUrn(dlg.getDistribution()));
		return true;
	}
	
	@Override
	public void update(Events events) {
		// Events for other types are ignored, so the list is only rebuilt when objects of this
		// editor's type may have changed.
		if (events.isAffected(d_clazz))
			updateAvailable();
	}

	/**
	 * Keys are compared by identity. Weights for objects that are no longer available are dropped;
	 * if what remains sums below 1, the first available object receives 1 minus the other weights.
	 * Example: {A:0.3, B:0.5} with A first gives total 0.8, then 0.8 - 0.3 = 0.5, so A becomes
	 * 0.5. Totals at or above 1 are kept as they are. With no value, or no available objects, only
	 * the description is refreshed.
	 */
	public void updateAvailable() {
		d_availObjs = getAllAvailableObjs();
		IUrn<T> val = this.getValue();
		if (val != null && !d_availObjs.isEmpty()) {
			Map<T, Double> weights = val.getWeights();
			Map<T, Double> distribution = new LinkedIdentityHashMap<T, Double>(weights);
			distribution.keySet().retainAll(new IdentityHashSet<>(d_availObjs));
			double total = sum(distribution.values());
			if (theUtil.lt(total, 1, 1e-06)) {
				assert !d_availObjs.isEmpty();
				T firstObj = d_availObjs.get(0);
				double fracForFirst = distribution.containsKey(firstObj) ? distribution.get(firstObj) : 0;
				total -= fracForFirst;
				double remain = 1 - total;
				distribution.put(firstObj, remain);
			}
			this.setValue(UrnUtil.newUrn(distribution));
		}
		updateDesc();
	}
		
	/**
	 * Takes effect on the next updateAvailable; the dialog also uses it to italicize these
	 * objects.
	 */
	public void setExtraObjs(Function<EvdatorData, Collection<T>> getExtraObjs) {
		d_getExtraObjs = getExtraObjs;
	}
	
	private static double sum(Collection<Double> values) {
		double total = 0;
		for (Double frac : values)
			total += frac;
		return total;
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

	/**
	 * Members are filtered and sorted by name without regard to case; extra objects pass the same
	 * filter but are placed first, in the order the function returns them.
	 */
	private List<T> getAllAvailableObjs() {
		List<T> all = new ArrayList<T>();
		for (T obj : d_root.getDeepMembers(d_clazz))
			if (d_filter.test(obj))
				all.add(obj);
		Collections.sort(all, ObjSorter.INSTANCE);

		if (d_getExtraObjs != null) {
			// The root's domain is cast to EvdatorData to feed the extra-object function.
			List<T> allObjs = new ArrayList<T>(theUtil.filter(d_getExtraObjs.apply((EvdatorData) d_root.getDomain()), d_filter));
			allObjs.addAll(all);
			all = allObjs;
		}
		return all;
	}
	
	/**
	 * Returns the internal list itself, not a copy.
	 */
	public List<T> getAvailable() {
		return d_availObjs;
	}

	/**
	 * The list is used as given, without filtering or sorting; the next updateAvailable replaces
	 * it.
	 */
	public void setAvailable(List<T> avail) {
		d_availObjs = avail;
		updateDesc();
	}

	@Override
	public void loadValue(IUrn<T> value) {
		// Nothing explicit to do.  This editor just shows the current value.
		updateDesc();
	}

	@Override
	protected IUrn<T> saveValue() {
		return this.getValue();
	}

	private static class ObjSorter<T extends IMerlinObj> implements Comparator<T> {
		public static final ObjSorter<IMerlinObj> INSTANCE = new ObjSorter<>();
		@Override
		public int compare(T o1, T o2) {
			return MerlinUtil.getName(o1).compareToIgnoreCase(MerlinUtil.getName(o2));
		}
	}

	/**
	 * A null value reads as mixed, an empty one as none, a single weight as just the object's
	 * name, and anything larger as percentages joined by "; ". Example: {A:0.25, B:0.5, C:0.25}
	 * gives "50.0% B; 25.0% A; 25.0% C", since equal weights fall back to name order.
	 */
	protected void updateDesc() {
		String desc = null;
		Map<T, Double> dist = this.getValue() != null ? this.getValue().getWeights() : null;
		if (dist == null)
			desc = Intl.intl("[mixed]");
		else if (dist.isEmpty())
			desc = Intl.intl("[none]");
		else if (dist.size() == 1)
			desc = MerlinUtil.getName(dist.keySet().iterator().next());
		else {

			// Sort by distribution (largest to smallest), then name
			List<T> objList = new ArrayList<T>(dist.keySet());
			Collections.sort(objList, new Comparator<T>() {
				@Override
				public int compare(T o1, T o2) {
					double frac1 = dist.get(o1), frac2 = dist.get(o2);
					int comp = Double.compare(frac2, frac1);
					if (comp != 0)
						return comp;
					comp = MerlinUtil.getName(o1).compareToIgnoreCase(MerlinUtil.getName(o2));
					return comp;
				}
			});
			
			desc = "";
			for (T obj : objList) {
				if (!desc.isEmpty())
					desc += "; ";
				desc += String.format(Intl.intl("%.1f%% %s"), dist.get(obj) * 100, MerlinUtil.getName(obj));
			}
		}
		FontMetrics fm = d_editor.getFontMetrics(d_editor.getFont());
		// The text is shortened against the label's font metrics with a limit of 150; when
		// shortening changed it, the full text goes to the tooltip.
		String displayDesc = guiUtil.shorten(desc, 150, fm);
		boolean isShortened = !displayDesc.equals(desc);
		// The text is wrapped in a link only when there is something to choose: more than one
		// available object, or an empty value while objects exist. Without the link, editValue
		// cannot be reached by clicking.
		if (d_availObjs.size() > 1 || (dist != null && dist.isEmpty() && !d_availObjs.isEmpty()))
			displayDesc = "<html><a href=\"blank\">" + displayDesc + "</a></html>";
		d_editor.setText(displayDesc);
		if (isShortened)
			d_editor.setToolTipText(desc);
		else
			d_editor.setToolTipText(null);
	}
	
	@Override
	public void setPreferredSize(Dimension preferredSize) {
		super.setPreferredSize(preferredSize);
		updateDesc();
	}

	/**
	 * A modal OK/Cancel dialog whose table has an editable percent column and an object column. A
	 * search field and a non-zero checkbox narrow the displayed rows, and a count label reports
	 * how many rows are hidden.
	 */
	private static class DistDlg<T extends IMerlinObj> extends guiDialog {
		private static final long serialVersionUID = 1L;

		private final guiTable d_table;
		private final Composite<? extends ICompElement> d_root;
		private final SearchField<T> d_searchFld;
		private final guiCheckBox d_showOnlyNonZero, d_showPathBox;
		private final HTMLBtn d_showingCountLbl;

		private List<T> d_availObjs = Collections.emptyList();
		
		public DistDlg(Window parent, String desc, Composite<? extends ICompElement> root, Function<EvdatorData, Collection<T>> getExtraObjs, boolean showOnlySelDef) {
			super(parent, desc, guiDialog.OK | guiDialog.CANCEL);
			d_root = root;
			// The search matches against the same text the table shows, so breadcrumbs take part
			// in matching when they are turned on.
			d_searchFld = new SearchField<>(() -> d_availObjs.stream(), obj -> this.format(obj));
			d_showOnlyNonZero = new guiCheckBox(Intl.intl("Display only non-zero rows"), showOnlySelDef);
			d_showOnlyNonZero.setToolTipText(Intl.intl("If checked, only rows with non-zero distributions are displayed. Uncheck to display all available rows."));
			d_showPathBox = new guiCheckBox(Intl.intl("Show group labels"), false);
			d_showPathBox.setToolTipText(Intl.intl("If checked, group labels are shown with the names of the objects."));
			// Every row is marked updated so the renderer reformats names with or without group
			// labels.
			d_showPathBox.addItemListener(e -> getModel().fireTableRowsUpdated(0, getModel().getAvailObjs().size()-1));
			d_showOnlyNonZero.addActionListener(e -> {
				// Checking the box while a search is active clears the search instead of
				// refreshing here; every other change rebuilds the table at once.
				if (d_showOnlyNonZero.isSelected() && !d_searchFld.isEmpty())
					d_searchFld.clear();
				else
					updateTable();
			});
			d_showingCountLbl = new HTMLBtn("");
			d_showingCountLbl.setToolTipText(Intl.intl("Click to display all."));
			// Clicking the count label removes both filters so every available row is shown.
			d_showingCountLbl.addActionListener(e -> {
				d_showOnlyNonZero.setSelected(false);
				d_searchFld.clear();
				updateTable();
			});
			d_searchFld.addObserver((o,evt) -> {
				// A request to show all matches drops the non-zero filter so those rows are not
				// hidden.
				if (evt == SearchField.SHOW_ALL_MATCHES)
					d_showOnlyNonZero.setSelected(false);
				updateTable();
			}, false);

			JButton evenDistBtn = new JButton(Intl.intl("Distribute Evenly..."));
			evenDistBtn.addActionListener(e -> distributeEvenly(evenDistBtn));
			JButton clearBtn = new JButton(Intl.intl("Clear..."));
			clearBtn.addActionListener(e -> clearDistribution(clearBtn));

			ObjTableModel<T> tm = new ObjTableModel<T>();
			d_table = new guiTable(tm, 0);
			d_table.setRowSelectionAllowed(true);
			d_table.setColumnSelectionAllowed(true);
			d_table.getColumnModel().getColumn(0).setHeaderValue(Intl.intl("%"));
			TableColumn objCol = d_table.getColumnModel().getColumn(1);
			objCol.setHeaderValue(desc);
			objCol.setCellRenderer(new DefaultTableCellRenderer() {
				private static final long serialVersionUID = 1L;

				@SuppressWarnings("unchecked")
				@Override
				public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
					Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
					// Objects supplied by the extra-object function are drawn in italics; the
					// function is called again each time a cell is rendered.
					if (getExtraObjs != null && getExtraObjs.apply((EvdatorData) d_root.getDomain()).contains(value))
						comp.setFont(comp.getFont().deriveFont(Font.ITALIC));
					this.setText(format((T) value));
					return comp;
				}
			});
			
			guiLabel countLbl = new guiLabel("test");
			countLbl.setFont(countLbl.getFont().deriveFont(Font.BOLD));
			// Every model change revalidates silently and shows either a red error or the running
			// total as a percentage.
			d_table.getModel().addTableModelListener(e -> {
				Color color = countLbl.getForeground();
				String text;
				if (!d_table.validateData(false, false)) {
					text = Intl.intl("Invalid table entry.");
					color = Color.RED;
				} else {
					double percent = getModel().getSumPercent();
					text = String.format(Intl.intl("Total distribution: %.1f%%"), percent);
					color = Color.BLACK;
				}
				countLbl.setText(text);
				countLbl.setForeground(color);
			});
			JScrollPane sp = new JScrollPane(d_table);
			sp.setPreferredSize(new Dimension(150, 120));
			GridBagHelper gb = new GridBagHelper(getDialogPane());
			gb.addFilledRow(d_searchFld);
			gb.addRow(sp, new double[] {1.0, 1.0}, 0);
			gb.addFilledRow(countLbl);
			gb.addRow(clearBtn, evenDistBtn);
			gb.addFilledRow(d_showingCountLbl);
			gb.addRow(d_showOnlyNonZero, 0);
			gb.addRow(d_showPathBox, 0);

			d_table.autoSizeColumns();
			setResizable(true);
		}

		@SuppressWarnings("unchecked")
		private ObjTableModel<T> getModel() {
			return (ObjTableModel<T>) d_table.getModel();
		}

		@Override
		public boolean validateData(boolean showWarn, boolean allowModify) {
			if (!super.validateData(showWarn, allowModify))
				return false;
			for (Map.Entry<T, Double> entry : getModel().getDistributions().entrySet()) {
				double val = entry.getValue();
				if (val < 0 || val > 1) {
					if (showWarn)
						showInvalidEntryMessage(this, Intl.intl("Each percentage must be >= 0 and <= 100."));
					return false;
				}
			}
			double totalPercent = getModel().getSumPercent();
			if (!theUtil.eq(totalPercent, 100, 1e-06)) {
				if (showWarn)
					showInvalidEntryMessage(this, Intl.intl("The total distribution must add to 100%."));
				return false;
			}
			return true;
		}
		
		private List<T> getSelectedItems() {
			// Selected row indexes are looked up in the model's displayed list, not in the full
			// available list.
			int[] selRows = d_table.getSelectedRows();
			List<T> items = new ArrayList<T>(selRows.length);
			for (int selRow : selRows)
				items.add(getModel().getAvailObjs().get(selRow));
			return items;
		}
		
		/**
		 * The offered actions are the extra ones, then selected rows if any are selected, then
		 * displayed rows if some are hidden, and always all rows. If that leaves a single action,
		 * it runs at once; otherwise a menu opens below the button.
		 */
		private void getActionItems(Component c, List<Action> additionalActions, String selName, String visName, String allName, Consumer<Collection<T>> consumer) {
			List<Action> actions = new ArrayList<>();
			actions.addAll(additionalActions);
			if (d_table.getSelectedRowCount() > 0)
				actions.add(new guiAction(selName, e -> consumer.accept(getSelectedItems())));
			if (getModel().getAvailObjs().size() < d_availObjs.size())
				actions.add(new guiAction(visName, e -> consumer.accept(getModel().getAvailObjs())));
			actions.add(new guiAction(allName, e -> consumer.accept(d_availObjs)));
			if (actions.size() > 1) {
				JPopupMenu menu = new JPopupMenu();
				for (Action action : actions)
					menu.add(action);
				menu.show(c, 0, c.getHeight());
			} else {
				actions.get(0).actionPerformed(null);
			}
		}
		
		private void distributeEvenly(Component c) {
			List<Action> additionalActions = new ArrayList<>();
			double sum = getModel().getSum();
			// A remainder is offered only when the current sum lies strictly between 0 and 1.
			if (theUtil.lt(sum, 1, 1e-06) && sum > 0) {
				Consumer<Collection<T>> distRemaining = items -> {
					if (items.isEmpty())
						return;
					// Adds an equal share of the remainder to each chosen row. Example: sum 0.6
					// with 2 rows selected gives (1 - 0.6) / 2 = 0.2 added to each.
					double dist = (1 - sum) / items.size();
					Map<T, Double> newVals = new LinkedIdentityHashMap<T, Double>(getModel().getDistributions());
					for (T item : items)
						newVals.merge(item, dist, Double::sum);
					getModel().setDistributions(newVals);
				};
				if (d_table.getSelectedRowCount() > 0) {
					additionalActions.add(new guiAction(String.format(Intl.intl("Distribute remaining %.1f%% to selected rows"), (1 - sum) * 100), e -> distRemaining.accept(getSelectedItems())));
				}
				if (getModel().getAvailObjs().size() < d_availObjs.size()) {
					additionalActions.add(new guiAction(String.format(Intl.intl("Distribute remaining %.1f%% to displayed rows"), (1 - sum) * 100), e -> distRemaining.accept(getModel().getAvailObjs())));
				}
			}
			getActionItems(c, additionalActions, Intl.intl("Distribute 100.0% to selected rows"), Intl.intl("Distribute 100.0% to displayed rows"), Intl.intl("Distribute 100.0% to all rows"), items -> {
				// Replaces the whole distribution: each chosen item gets 1/n and all other rows
				// drop to zero, so 3 items get about 33.3% each. An empty choice clears
				// everything.
				Map<T, Double> values = new LinkedIdentityHashMap<T, Double>();
				if (items.isEmpty()) {
					getModel().setDistributions(Collections.emptyMap());
					return;
				}
				double val = 1.0 / items.size();
				for (T item : items)
					values.put(item, val);
				getModel().setDistributions(values);
			});
		}
		
		private void clearDistribution(Component c) {
			getActionItems(c, Collections.emptyList(), Intl.intl("Clear selected rows"), Intl.intl("Clear displayed rows"), Intl.intl("Clear all rows"), items -> {
				if (items.isEmpty())
					return;
				Map<T, Double> dist = new LinkedIdentityHashMap<T, Double>(getModel().getDistributions());
				// The items are wrapped in an identity set unless they already form a Set, so
				// removal matches the map's identity-keyed entries.
				dist.keySet().removeAll(items instanceof Set ? items : new IdentityHashSet<>(items));
				getModel().setDistributions(dist);
			});
		}
		
		private String format(T mobj) {
			if (d_showPathBox.isSelected())
				return MerlinUtil.getNameWithBreadcrumbs(d_root, mobj);
			else
				return MerlinUtil.getName(mobj);
		}

		/**
		 * editValue calls this before setDistribution, so rows exist before the weights are
		 * loaded.
		 */
		public void setAvailObjs(List<T> availObjs) {
			this.d_availObjs = availObjs;
			updateTable();
		}

		public void setDistribution(Map<T, Double> objs) {
			updateTable(objs);
		}

		public Map<T, Double> getDistribution() {
			return getModel().getDistributions();
		}

		private void updateTable() {
			Map<T, Double> objs = getModel().getDistributions();
			updateTable(objs);
		}

		private void updateTable(Map<T, Double> objs) {
			// The non-zero filter applies only when the box is checked and a map is given, and it
			// is always combined with the search filter.
			Predicate<T> filter = d_showOnlyNonZero.isSelected() && objs != null ? (o -> {
				return objs.getOrDefault(o, 0.0) != 0.0; }) : Predicates.alwaysTrue();
			filter = Predicates.and(filter, d_searchFld.getFilter());
			Collection<T> availObjs = theUtil.filter(d_availObjs, filter);
			ObjTableModel<T> model = getModel();
			// A null map becomes empty, which shows every row at 0%.
			model.setAvailObjs(new ArrayList<>(availObjs), objs != null ? objs : Collections.emptyMap());
			if (getModel().getAvailObjs().size() < d_availObjs.size()) {
				d_showingCountLbl.setText(String.format(Intl.intl("Displaying %1$d/%2$d rows"), getModel().getAvailObjs().size(), d_availObjs.size()));
				d_showingCountLbl.setVisible(true);
			} else {
				d_showingCountLbl.setVisible(false);
			}
		}

		/**
		 * Weights are stored as fractions keyed by identity and shown as percentages; zero entries
		 * are never kept, so absent and 0 mean the same thing.
		 */
		private static class ObjTableModel<T> extends AbstractTableModel {
			private static final long serialVersionUID = 1L;

			private List<T> d_availObjs;
			private Map<T, Double> d_distributions; // No zero values are in this distribution

			public ObjTableModel() {
				this(Collections.<T> emptyList(), Collections.<T, Double> emptyMap());
			}

			public ObjTableModel(List<T> availObjs, Map<T, Double> initSelObjs) {
				d_availObjs = availObjs;
				d_distributions = constructMap(initSelObjs);
			}
			
			@Override
			public Class<?> getColumnClass(int columnIndex) {
				switch(columnIndex) {
				case 0: return Double.class;
				case 1: return Object.class;
				default: return super.getColumnClass(columnIndex);
				}
			}

			/**
			 * Copies in insertion order and skips zero weights, keeping the no-zero rule.
			 */
			private Map<T, Double> constructMap(Map<T, Double> initVal) {
				Map<T, Double> result = new LinkedIdentityHashMap<>(initVal.size());
				for (Map.Entry<T, Double> entry : initVal.entrySet()) {
					if (entry.getValue() != 0)
						result.put(entry.getKey(), entry.getValue());
				}
				return result;
			}

			public void setAvailObjs(List<T> objs, Map<T, Double> distributions) {
				d_availObjs = objs;
				// The map is rebuilt unless the very same instance is passed in.
				if (distributions != d_distributions)
					d_distributions = constructMap(distributions);
				fireTableDataChanged();
			}

			public List<T> getAvailObjs() {
				return Collections.unmodifiableList(d_availObjs);
			}
			
			public Map<T, Double> getDistributions() {
				return Collections.unmodifiableMap(d_distributions);
			}
			
			public void setDistributions(Map<T, Double> distributions) {
				// Only the row values change, so the row count stays as it is.
				d_distributions = constructMap(distributions);
				if (!d_availObjs.isEmpty())
					fireTableRowsUpdated(0, d_availObjs.size() - 1);
			}

			@Override
			public boolean isCellEditable(int row, int column) {
				return column == 0;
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
				switch (columnIndex) {
				case 0:
					return d_distributions.getOrDefault(d_availObjs.get(rowIndex), 0.0) * 100;
				case 1:
					return d_availObjs.get(rowIndex);
				default:
					return null;
				}
			}

			@Override
			public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
				switch (columnIndex) {
				case 0:
					// An edited percent is stored as a fraction: entering 25 stores 0.25, while
					// null or 0 removes the entry.
					Double dval = (Double) aValue;
					if (dval == null || (dval == 0))
						d_distributions.remove(d_availObjs.get(rowIndex));
					else
						d_distributions.put(d_availObjs.get(rowIndex), dval * 0.01);
					this.fireTableCellUpdated(rowIndex, columnIndex);
					break;
				default:
					assert false;
					break;
				}
			}
			
			public double getSumPercent() {
				return getSum() * 100;
			}
			
			public double getSum() {
				return d_distributions.values().stream().mapToDouble(d -> d).sum();
			}
		}
	}
}
