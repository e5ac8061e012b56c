/*
 * Edits the model's planar slices in a table and writes the result back as one undoable change.
 * The table holds clones of the model's slices, and an identity map links each clone to its
 * original. On OK, saveData compares the table rows with that map. It copies edited values onto
 * the originals, deletes originals whose rows were removed, adds new rows and reorders the list to
 * match the table. validateData rejects tables in which two rows give equal keys, and the dialog
 * size is stored in preferences each time the dialog closes.
 */
package eltabex.gui.output;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.DefaultCellEditor;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.EltaBex;
import eltabex.domain.output.PlanarSlice;
import eltabex.domain.output.Slice;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.QuantityType;
import eltabex.domain.quantity.QuantityUtil;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.ChangeOrderTask;
import eltabex.domain.tasks.Tasks;
import eltabex.gui.comboboxes.QuantityComboBox;
import eltabex.unitsystem.UnitSystem;
import eltabex.util.Util;

import melvotra.gui.Application;
import melvotra.gui.GridBagUtil;
import melvotra.gui.guiDialog;
import melvotra.gui.guiPanel;
import melvotra.gui.table.ComboBoxTableCell;
import melvotra.gui.table.ObjectTableModel;
import melvotra.gui.table.TableColProp;
import melvotra.gui.table.guiTable;
import melvotra.gui.table.guiTableEditor;
import melvotra.gui.table.guiTableUtil;
import melvotra.units.UnitDouble;
import melvotra.util.AUndoableTask;
import melvotra.util.CompositeTask;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Pair;

public class SlcfDialog extends guiDialog {
	private static final long		serialVersionUID	= -281526882433842190L;

	private final PyroMod			d_pyroMod;
	private final guiTableEditor	d_editor;
	private final guiTable			d_table;
	private Unit					d_lengthUnit;

	/**
	 * Compared by reference, so two clones with equal contents stay distinct keys. It is filled
	 * only by initCloneMap, and saveData treats any table row missing from it as a newly added
	 * slice.
	 */
	private final Map<PlanarSlice, PlanarSlice> d_cloneToOGSliceMap;

	private static final String		OPT_YES	= Intl.intl("YES");
	private static final String		OPT_NO	= Intl.intl("NO");

	public SlcfDialog(final JFrame parent) {
		super(parent, Intl.intl("Animated Planar Slices"), guiDialog.OK | guiDialog.CANCEL);

		// Set up our unit system
		final EltaBex app = EltaBex.getApp();
		d_pyroMod = app.getMediator();
		UnitSystem system = ((EltaBex) Application.getApp()).getUnitSystem();
		d_lengthUnit = system.getLengthUnit();

		d_cloneToOGSliceMap = new IdentityHashMap<>();

		// Set up dialog layout
		guiPanel dlgPanel = getDialogPane();
		dlgPanel.setLayout(new GridBagLayout());

		// The combo and the column clipboard below are both built with the same arguments, 128L
		// and GAS, so choosing and pasting a quantity offer the same set.
		QuantityComboBox qCombo = new QuantityComboBox(128L, new QuantityType[] { QuantityType.GAS });

		ComboBoxTableCell<IQuantity> quantComboCell = new ComboBoxTableCell<>(qCombo);

		// Supplier for rows added in the table: a new slice starts with plane 0 (shown as X),
		// location 0 m, no quantity, both flags true and an empty name.
		final Pair<guiTable, ObjectTableModel<PlanarSlice>> tableAndModelPair = guiTableUtil.<PlanarSlice> objectTable(() -> {
			return new PlanarSlice(0, new UnitDouble(0, SI.METER), null, true, true, "");
		}, List.of(
				new TableColProp<>(Intl.intl("Name"), Intl.intl("Name"), String.class, (slice) -> slice.getName(),
						(slice, val) -> slice.setName((val instanceof String) ? (String) val : ""), new DefaultCellEditor(new JTextField()),
						new DefaultTableCellRenderer()),
				new TableColProp<>(Intl.intl("XYZ Plane"), Intl.intl("XYZ Plane"), String.class, (slice) -> (slice.getPlane() == 0) ? "X" : (slice.getPlane() == 1) ? "Y" : (slice.getPlane() == 2) ? "Z" : "",
						(slice, val) -> {
							// Any string other than X, Y or Z leaves plane at 0, so it is stored
							// as X. Non-string values change nothing.
							if (val instanceof String) {
								int plane = 0;
								switch ((String) val) {
									case "X":
										plane = 0;
										break;
									case "Y":
										plane = 1;
										break;
									case "Z":
										plane = 2;
										break;
								}
								slice.setPlane(plane);
							}
						}, null, new DefaultTableCellRenderer()),
				new TableColProp<PlanarSlice>(Intl.intl("Plane Value"), Intl.intl("Plane Value"), UnitDouble.class, (slice) -> slice.getLocation(),
						(slice, val) -> {
							// Values that are not a UnitDouble are ignored and the slice keeps its
							// location.
							if (val instanceof UnitDouble locUD) slice.setLocation(locUD);
						}, new guiTable.UnitDoubleEditor(d_lengthUnit), new guiTable.UnitDoubleRenderer(d_lengthUnit)),
				new TableColProp<>(Intl.intl("Gas Phase Quantity"), Intl.intl("Gas Phase Quantity"), IQuantity.class, (slice) -> slice.getQuantity(),
						(slice, val) -> {
							if (val instanceof IQuantity quant) slice.setQuantity(quant);
						}, quantComboCell, quantComboCell),
				new TableColProp<>(Intl.intl("Use Vector?"), Intl.intl("Use Vector?"), String.class, (slice) -> slice.includeFlowVector() ? OPT_YES : OPT_NO,
						(slice, val) -> {
							// Any non-null value other than OPT_YES sets the flag to false.
							if (val != null) slice.setIncludeFlowVector(val.equals(OPT_YES));
						}, null, new DefaultTableCellRenderer()),
				new TableColProp<>(Intl.intl("Cell Centered?"), Intl.intl("Cell Centered?"), String.class, (slice) -> slice.isCellCentered() ? OPT_YES : OPT_NO,
						(slice, val) -> {
							if (val != null) slice.setCellCentered(val.equals(OPT_YES));
						}, null, new DefaultTableCellRenderer())),
				24);

		d_table = tableAndModelPair.v1;
		d_editor = new guiTableEditor(d_table, 30);
		d_table.setNullValuesAllowed(false);

		// Column indices follow the order of the column list above: 1 is the plane, 3 the
		// quantity, and 4 and 5 the two yes/no flags. Reordering that list means updating these
		// indices and the column reads in noTwoPointsSame.
		d_table.setColumnOptions(1, new String[] { "X", "Y", "Z" });

		Predicate<Quantity> qFilter = new QuantityUtil.TypeFilter(128L, QuantityType.GAS);
		d_table.setClipboard(3, new QuantityClipboard(qFilter));
		d_table.setColumnOptions(4, new String[] { OPT_YES, OPT_NO });
		d_table.setColumnOptions(5, new String[] { OPT_YES, OPT_NO });

		// Load slices into table
		loadData();

		// Table sizing stuff
		int height = d_table.getRowHeight();
		// The extra pixel is added on top of the table's current row height.
		d_table.setRowHeight(height + 1);
		d_table.autoSizeColumns(200);

		// Add components to dialog
		GridBagUtil.add(dlgPanel, d_editor, 0, 0, 2, 1, 0, 0, 0, 0, 1, 1.0, 1.0, GridBagConstraints.WEST);

		setResizable(true);
		setMinimumSizeEnabled(true);

		loadPreferredSize(PyroPrefs.LastSlcfDlgSizeX.key.toString(), PyroPrefs.LastSlcfDlgSizeY.key.toString());
	}

	@Override
	public boolean validateData(final boolean showWarn, final boolean allowModify) {
		if (!super.validateData(showWarn, allowModify)) return false;

		// Runs only after the superclass checks pass, and shows a message box when two rows give
		// equal keys.
		if (!noTwoPointsSame()) {
			final String msg = Intl.intl("Error: Duplicate values of the same quantity are not permitted.");
			showMessageBox(msg);
			requestFocusHack();
			return false;
		}
		return true;
	}

	private Collection<PlanarSlice> getAllSlices() {
		// Its iteration order must match the table rows, because loadData builds the rows from
		// this same collection and setInitialSel maps a slice's position here to a row index.
		return d_pyroMod.getSlcfList().flatten(PlanarSlice.class);
	}

	public void setInitialSel(final Collection<? extends PlanarSlice> slices) {
		d_table.clearSelection();
		// Selects every column, so each selected row is highlighted across its full width.
		d_table.setColumnSelectionInterval(0, d_table.getColumnCount() - 1);

		for (Slice slice : slices) {
			// A slice that is not in the model list gives a negative index and is skipped. The
			// index is only valid while the rows are still in load order.
			int ix = Util.indexOf(getAllSlices(), slice);
			if (ix < 0) continue;

			d_table.addRowSelectionInterval(ix, ix);
		}
	}

	/**
	 * Create a clone of each slice and map it to its original, so the table
	 * edits the clones and not the slices already in the model
	 * 
	 * @param originalSlices the slices from the model
	 * @return the clones, in the same order
	 */
	private List<PlanarSlice> initCloneMap(final Collection<PlanarSlice> originalSlices) {
		final var copies = new ArrayList<PlanarSlice>(originalSlices.size());

		for (final var og : originalSlices) {
			final var copy = (PlanarSlice) og.clone();
			copies.add(copy);
			// The clone, not the original, is the key, because the table rows are the clones.
			d_cloneToOGSliceMap.put(copy, og);
		}
		return copies;
	}

	/**
	 * Load data from PyroMod into the table
	 */
	public void loadData() {
		Collection<PlanarSlice> slices = getAllSlices();

		final int numRows = slices.size();
		// With no slices the model is left untouched and the map stays empty, so saveData treats
		// every row the user enters as new.
		if (numRows > 0) {
			final ObjectTableModel<PlanarSlice> tableMod = (ObjectTableModel<PlanarSlice>) d_table.getModel();

			final List<PlanarSlice> clones = initCloneMap(slices);
			tableMod.setRows(clones);
		}
	}

	/**
	 * Save table data back into the model as one undoable task
	 */
	public void saveData() {
		final CompositeTask<PyroMod> compTask = new CompositeTask<>(d_pyroMod);

		final Map<PlanarSlice, PlanarSlice> refToPreEditProps = new HashMap<>();
		// Keeps table order and compares by reference, so the same row object appearing twice
		// counts once.
		final Set<PlanarSlice> enteredSlices = new LinkedIdentityHashSet<>(getTableEntries());
		final List<PlanarSlice> modelSlices = new ArrayList<>();
		final List<PlanarSlice> addSlices = new ArrayList<>();
		final List<PlanarSlice> deleteSlices = new ArrayList<>();

		// New rows enter the model as they are, while edited rows are represented by their
		// originals, so existing slice objects keep their identity. Example: rows [cA, n, cB] with
		// map {cA→A, cB→B, cC→C} give modelSlices [A, n, B], addSlices [n] and deleteSlices [C].
		for (final var entered : enteredSlices) {
			if (!d_cloneToOGSliceMap.containsKey(entered)) {
				addSlices.add(entered);
				modelSlices.add(entered);
			}
			if (d_cloneToOGSliceMap.containsKey(entered)) {
				modelSlices.add(d_cloneToOGSliceMap.get(entered));
			}
		}

		for (final var kvPair : d_cloneToOGSliceMap.entrySet()) {
			if (!enteredSlices.contains(kvPair.getKey())) {
				deleteSlices.add(kvPair.getValue());
			} else {
				// A snapshot of the original taken before run copies edits onto it, so undo can
				// restore the earlier values.
				final PlanarSlice og = kvPair.getValue();
				refToPreEditProps.put(og, (PlanarSlice) og.clone());
			}
		}

		compTask.addTask(new AUndoableTask() {
			@Override
			public void undo() {
				// Restores only the values of slices that were kept. Deletion, addition and
				// reordering are separate tasks in the composite.
				for (final var kvPair : refToPreEditProps.entrySet()) {
					final var og = kvPair.getKey();
					final var edit = kvPair.getValue();
					og.restoreFrom(edit);
				}
			}

			@Override
			public void run() {
				for (final var entered : enteredSlices) {
					if (d_cloneToOGSliceMap.containsKey(entered)) {
						final var og = d_cloneToOGSliceMap.get(entered);
						// Copies the edited clone's values into the original object still held by
						// the model.
						og.restoreFrom(entered);
					}
				}
			}
		});

		compTask.addTask(Tasks.delete(deleteSlices));

		compTask.addTask(new AddTask<>(d_pyroMod.getSlcfList(), addSlices));

		// Ignores the current children and returns modelSlices, so the list order becomes the
		// table order, new slices included.
		compTask.addTask(new ChangeOrderTask(d_pyroMod.getSlcfList(), (children) -> {
			return modelSlices;
		}));

		// All four tasks run as a single task under one name.
		d_pyroMod.getTaskManager().exec(compTask, Intl.intl("Save Slices"));
	}

	private List<PlanarSlice> getTableEntries() {
		return ((ObjectTableModel<PlanarSlice>) d_editor.getTable().getModel()).getRows();
	}

	private boolean noTwoPointsSame() {
		// Each row becomes a key built from plane, location, quantity and name. Set.add returning
		// false means an equal key was already seen.
		final Set<PlanarSlice.PlanarSliceHash> hashes = new HashSet<>();

		final TableModel model = d_editor.getTable().getModel();
		int i, n = model.getRowCount();
		for (i = 0; i < n; ++i) {
			String name = (String) model.getValueAt(i, 0);
			String strplane = (String) model.getValueAt(i, 1);
			final int plane;
			// Any plane string other than X or Y is taken as 2 here.
			if (strplane.equals("X")) plane = 0;
			else if (strplane.equals("Y")) plane = 1;
			else plane = 2;

			PlanarSlice.PlanarSliceHash hash = new PlanarSlice.PlanarSliceHash(plane, (UnitDouble) model.getValueAt(i, 2), (IQuantity) model.getValueAt(i, 3), name);
			if (!hashes.add(hash)) return false;
		}
		return true;
	}

	@Override
	public int doModal() {
		// The size is saved whether the user chose OK or Cancel, but only OK writes the table back
		// into the model.
		int result = super.doModal();

		savePreferredSize(PyroPrefs.LastSlcfDlgSizeX.key.toString(), PyroPrefs.LastSlcfDlgSizeY.key.toString());

		if (result == guiDialog.OK) saveData();

		return result;
	}
}
