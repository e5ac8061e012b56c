/*
 * Supports Swing results tables whose rows come from domain objects, with filtering, sorting and
 * selection commands. ObjectBackedTableModel turns each object into one or more rows through
 * per-column mapper functions, and it records which object owns each model row. Filters and
 * commands use that record to get from a row back to its object. LogicColumnFilterControl holds
 * one numeric column's unit and comparison, installs its mapper and unit on a
 * UnitSensObjectBackedTableModel, and builds a LogicCompareFilter. SetNumericFilterWindow edits a
 * list of those controls through loadFilters, then updateFilters. TimeFilter keeps the rows of one
 * timestep, TagFilter matches tag text, and the commands change sort keys or copy highlighted rows
 * into the application selection under undo.
 */
package evdator.feature.results;

import java.awt.Component;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;
import java.util.function.BiFunction;
import java.util.function.Function;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.RowFilter;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import net.miginfocom.swing.MigLayout;

import org.jscience.physics.units.Unit;

import melvotra.gui.AbstractCommand;
import melvotra.gui.LinkStatus;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiDialog;
import melvotra.gui.table.guiDefaultTableModel;
import melvotra.gui.table.leanGuiTable;
import melvotra.units.UnitDouble;
import melvotra.util.DoubleVR;
import melvotra.util.Pair;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.Undo;
import evdator.data.EvdatorData;
import evdator.feature.tags.Tag;
import evdator.feature.tags.TagsUtil;
import evdator.unitsystem.UnitSystem;

public abstract class SelectionResultsTableUtil
{
    /**
     * Comparison operators for numeric filters; toString returns dispName, which is the text shown
     * in choosers, and noOp marks a column as having no active filter.
     */
    public enum LogicOp
    {
        greaterThan(">", (x, y) -> x > y),
        lessThan("<", (x, y) -> x < y),
        greaterThanEqual(">=", (x, y) -> x >= y),
        lessThanEqual("<=", (x, y) -> x <= y),
        /**
         * Compares unboxed values, because == on two Double objects would compare references
         * rather than numbers.
         */
        equal("=", (x, y) -> x.doubleValue() == y.doubleValue()),
        /**
         * Ignores both arguments, so with noOp any cell that casts to Double (including null) is
         * kept; non-Double cells still fail the cast in LogicCompareFilter.include and are
         * rejected.
         */
        noOp("No op", (x, y) -> true)
        ;
        
        public final String dispName;
        public final BiFunction<Double, Double, Boolean> compare;
        
        private LogicOp(String name, BiFunction<Double, Double, Boolean> op)
        {
            dispName = name;
            compare = op;
        }
        
        @Override public String toString() { return dispName; }
    }
    
    /**
     * Keeps a row when any search token occurs as a substring of the formatted tags of the row's
     * object; the unchecked cast assumes the sorter's model is an ObjectBackedTableModel of T.
     */
    @SuppressWarnings("unchecked") public static class TagFilter<T> extends 
                                    RowFilter<guiDefaultTableModel, Integer> {
        
        private final String[] searchTokens;
        private final Function<T, Set<Tag>> getTags;
        
        public TagFilter(String userInput, Function<T, Set<Tag>> getTags) {
            // Input is lower-cased and split on single spaces, so "pump valve" yields two tokens
            // and one match among them is enough.
            this.searchTokens = userInput.toLowerCase().split(" ");
            
            this.getTags = getTags;
        }

        @Override
        public boolean include(Entry<? extends guiDefaultTableModel, ? extends Integer> entry) {
            // The entry identifier is the model row index, which getSelectionAtModelIx maps back
            // to the owning object even when that object spans several rows.
            final int rowIx = (Integer) entry.getIdentifier();
            final ObjectBackedTableModel<T> model = (ObjectBackedTableModel<T>) entry.getModel();
            final T leaf = model.getSelectionAtModelIx(rowIx);
            final String tags = TagsUtil.formatTags( getTags.apply(leaf) );
            return Arrays.stream(searchTokens)
                    .anyMatch(specifiedTag -> tags.contains(specifiedTag));
        }
        
    }
    
    
    /**
     * Compares the values in a set of columns to a predefined compare value. If any column matches
     *  the value, the row is accepted.
     *
     */
    public static class LogicCompareFilter extends RowFilter<guiDefaultTableModel, Integer> { 
        private final int[] columns;
        private final Double testAgainstVal;
        private final BiFunction<Double, Double, Boolean> logicTest;

        /**
         * An empty column list means every column of the row is tested.
         */
        public LogicCompareFilter(Double testAgainstVal, BiFunction<Double, Double, Boolean> logicTest, int... columnIxs) {
            columns = columnIxs;

            this.testAgainstVal = testAgainstVal;
            this.logicTest = logicTest;
        }


        @Override
        public boolean include(Entry<? extends guiDefaultTableModel, ? extends Integer> value) {
            int count = value.getValueCount();
            if (columns.length > 0) {
                // Listed columns are checked from last to first, and indexes beyond the row's
                // value count are skipped; the first match accepts the row.
                for (int i = columns.length - 1; i >= 0; i--) {
                    int index = columns[i];
                    if (index < count && include(value, index)) {
                        return true;
                    }
                }
            }
            else {
                // Without listed columns, every column from the last to the first is tried.
                while (--count >= 0) {
                    if (include(value, count)) {
                        return true;
                    }
                }
            }
            return false;
        }

        protected boolean include(Entry<? extends guiDefaultTableModel, ? extends Integer> value, int index) {
            try {
                // A non-Double cell throws ClassCastException, and a null cell throws
                // NullPointerException when an ordering operator unboxes it; both are caught and
                // count as no match.
                final Double testVal = (Double) value.getValue(index);
                return logicTest.apply(testVal, testAgainstVal);
            }
            catch(Exception e) { return false; }
        }
    }
    
    /**
     * Manages one numeric results column: its index, display unit, header, sort command and
     * current filter. The mapper factory receives this control, so the mapper it returns can refer
     * to the control.
     */
    public static class LogicColumnFilterControl<T>
    {
        private final int d_columnIndex;
        private final Function<T, List<Object>> d_columnMapper;
        private final Function<Unit, String> d_getHeader;
        private final String d_columnTooltip;
        private final String d_sortCommandName;
        private final String d_filterFieldPrefix;
        
        
        /**
         * Current display unit, replaced by updateUnit; the header text, the model's column unit
         * and the threshold conversion in buildFilter all read it.
         */
        private Unit d_unit;
        private final Function<UnitSystem, Unit> d_getUnit;
        
        private UnitDouble d_filterValue;
        private LogicOp d_logicOp; 
        
        
        public LogicColumnFilterControl(
                int columnIndex, Function<LogicColumnFilterControl<T>, 
                    Function<T, List<Object>>> columnMapper,
                Unit defaultUnit,
                Function<UnitSystem, Unit> getUnit,
                Function<Unit, String> getHeader,
                String tooltip,
                String sortCommand,
                String filterFieldPrefix)
        {
            d_columnIndex = columnIndex;
            d_getHeader = getHeader;
            d_columnTooltip = tooltip;
            d_sortCommandName = sortCommand;
            d_filterFieldPrefix = filterFieldPrefix;
            
            d_unit = defaultUnit;
            d_getUnit = getUnit;
            
            // Starts as noOp with a 0.0 threshold, so until updateFilter is called buildFilter
            // accepts any Double or null cell.
            d_filterValue = new UnitDouble(0.0, d_unit);
            d_logicOp = LogicOp.noOp;
            
            // Runs last so that every other field is already assigned when the factory receives
            // this.
            d_columnMapper = columnMapper.apply(this);
        }
        
        public int getColIx() { return d_columnIndex; }
        public String getColHeader() { return d_getHeader.apply(d_unit); }
        public String getColTooltip() { return d_columnTooltip; }
        /**
         * Always Double, matching the cast done in LogicCompareFilter.
         */
        public Class getColClass() { return Double.class; }
        public Unit getUnit() { return d_unit; }
        
        /**
         * Registers this column's mapper and unit on the model; it must happen before
         * setDataObjects for the column to be filled.
         */
        public void addColumnMapper(UnitSensObjectBackedTableModel<T> model)
        {
            model.setColumnMapper(d_columnIndex, d_columnMapper);
            model.setUnitForCol(d_columnIndex, d_unit);
        }       
        
        /**
         * The value keeps the unit it was entered in; buildFilter converts it later.
         */
        public void updateFilter(LogicOp op, UnitDouble value)
        {
            d_logicOp = op;
            d_filterValue = value;
        }
        /**
         * Only the operator is reset; the last value stays stored but loadFilters shows 0.0 for a
         * noOp control.
         */
        public void resetFilter() { d_logicOp = LogicOp.noOp; }
        
        public RowFilter<guiDefaultTableModel, Integer> buildFilter()
        {
            try
            {
                // Reads the threshold in the column's current unit, so a unit change between
                // updateFilter and buildFilter is accounted for. On any exception it prints the
                // error and returns null, so callers receive null instead of a filter.
                return new LogicCompareFilter(d_filterValue.get(d_unit),
                        d_logicOp.compare, d_columnIndex);
            }
            catch (Exception e)
            {
                System.err.println(e);
                return null;
            }
        }
        
        public SortByColumnCommand buildSortCommand(TableRowSorter<guiDefaultTableModel> sorter)
        {
            return new SortByColumnCommand(sorter, d_columnIndex, d_sortCommandName);
        }
        
        /**
         * Takes the unit from the given unit system and sets it on the model column; the rows are
         * not rebuilt here.
         */
        public void updateUnit(UnitSystem usys, UnitSensObjectBackedTableModel<T> model, leanGuiTable table)
        {
            d_unit = d_getUnit.apply(usys);
            model.setUnitForCol(d_columnIndex, d_unit);
        }
    }
    
    
    /**
     * Set the filter(s) for the numeric columns of a results table. The window contains a
     *  checkbox, logic chooser and value field for each column, so multiple filters can be set at once.
     *
     */
    public static class SetNumericFilterWindow<T> extends guiDialog
    {
        private static final long serialVersionUID = 1L;


        private final List<LogicColumnFilterControl<T>> d_controls;

        /**
         * These three lists are index-aligned with d_controls: entry i of each edits control i.
         */
        private final List<guiCheckBox> d_enableCBs;
        private final List<guiComboBox<LogicOp>> d_filterLogicChoosers;
        private final List<ValueField<UnitDouble>> d_filterValueFields;



        public SetNumericFilterWindow(Window parent, List<LogicColumnFilterControl<T>> controls)
        {
            super(parent, Intl.intl("Edit Filters"), guiDialog.OK | guiDialog.CANCEL);
            getDialogPane().setLayout(new MigLayout(""));

            d_controls = controls;
            d_enableCBs = new ArrayList<guiCheckBox>(controls.size());
            d_filterLogicChoosers = new ArrayList<guiComboBox<LogicOp>>(controls.size());
            d_filterValueFields = new ArrayList<ValueField<UnitDouble>>(controls.size());

            for (LogicColumnFilterControl<T> control : controls)
            {
                final guiCheckBox enableCB = new guiCheckBox(control.d_filterFieldPrefix);
                // Offers only four comparisons; the disabled state is expressed by unchecking the
                // box rather than by choosing noOp.
                final guiComboBox<LogicOp> logicOpChooser = new guiComboBox<LogicOp>(new LogicOp[]{LogicOp.greaterThan, 
                        LogicOp.greaterThanEqual, LogicOp.lessThan, LogicOp.lessThanEqual});
                // The field accepts any value and uses the column unit current when the window is
                // built.
                final ValueField<UnitDouble> valueField = ValueFields.udFld(DoubleVR.UNBOUNDED, control.d_unit);
                LinkStatus.link(enableCB, new Component[]{logicOpChooser, valueField});

                d_enableCBs.add(enableCB);
                d_filterLogicChoosers.add(logicOpChooser);
                d_filterValueFields.add(valueField);

                getDialogPane().add(enableCB);
                getDialogPane().add(logicOpChooser, "grow");
                getDialogPane().add(valueField, "wrap");
            }
        }
        
        

        /**
         * Copies each control's state into its widgets: an active operator checks the box and
         * shows the stored value, while noOp unchecks it and shows 0.0 in the column unit.
         */
        public void loadFilters()
        {
            for (int i = 0; i < d_controls.size(); ++i)
            {
                final LogicColumnFilterControl<T> control = d_controls.get(i);
                
                d_enableCBs.get(i).setSelected(! control.d_logicOp.equals(LogicOp.noOp));
                d_filterLogicChoosers.get(i).setSelectedItem(control.d_logicOp);
                if (control.d_logicOp.equals(LogicOp.noOp)){
                    d_filterValueFields.get(i).setValue(new UnitDouble(0.0, control.d_unit));
                }
                else {
                    d_filterValueFields.get(i).setValue(control.d_filterValue);
                }
            }
        }



        /**
         * Writes the widgets back into the controls: a checked row stores the chosen operator and
         * value, and an unchecked row resets to noOp.
         */
        public void updateFilters()
        {
            for (int i = 0; i < d_controls.size(); ++i)
            {
                final LogicColumnFilterControl<T> control = d_controls.get(i);
                
                if (d_enableCBs.get(i).isSelected())
                {
                    control.updateFilter((LogicOp) d_filterLogicChoosers.get(i).getSelectedItem(), 
                            d_filterValueFields.get(i).getValue());
                }
                else control.resetFilter();
            }
        }
    }
    
    
    /**
     * Keeps only rows whose time cell equals the current timestep; d_timesteps is sorted, so floor
     * finds the nearest step at or below a time.
     */
    public static class TimeFilter extends RowFilter<guiDefaultTableModel, Integer>
    {
        private final int d_timeColumn;
        private final NavigableSet<Double> d_timesteps = new TreeSet<Double>();
        /**
         * Holds 0.0 before any timesteps are set, and it can become null if setTimestep runs while
         * the set is still empty.
         */
        private Double d_currentTimestep = 0.0;
        
        public TimeFilter(int timeColumn) { d_timeColumn = timeColumn; }

        /**
         * Snaps to the largest known step not above the request, or to the first step when the
         * request is below all of them. With steps {0, 10, 20}, a request of 15 gives 10 and a
         * request of -5 gives 0. Returns true only when the current step changes.
         */
        public boolean setTimestep(double timestep)
        {
            Double target = d_timesteps.floor(timestep);
            if (target == null && !d_timesteps.isEmpty()) target = d_timesteps.getFirst();
            if (! Objects.equals(d_currentTimestep, target))
            {
                d_currentTimestep = target;
                return true;
            }
            else return false;
        }
        
        public void setTimesteps(Set<Double> timesteps)
        {
            // An empty input becomes {0.0}, so the set always has an element afterwards for floor,
            // getFirst and getLast.
            d_timesteps.clear();
            if (!timesteps.isEmpty()) d_timesteps.addAll(timesteps);
            else d_timesteps.add(0.0);
            
            // Re-snaps the current step into the new set. With the old step 15 and new steps {20,
            // 30}, floor yields null, so the next line picks 20.
            if (d_currentTimestep != null) d_currentTimestep = d_timesteps.floor(d_currentTimestep);
            if (d_currentTimestep == null) d_currentTimestep = d_timesteps.getFirst();
        }
        
        public Pair<Double, Double> getTimeRange()
        {
            // Before setTimesteps is first called the set is empty, and getFirst throws
            // NoSuchElementException.
            return new Pair<Double, Double>(d_timesteps.getFirst(), d_timesteps.getLast());
        }

        @Override
        public boolean include(Entry<? extends guiDefaultTableModel, ? extends Integer> value)
        {
            try
            {
                final int count = value.getValueCount();
                // Double.equals compares values, so a cell of 10.0 matches step 10.0; a cell of
                // another type, such as Integer 10, does not match, and neither does a row too
                // short to reach the time column.
                if (d_timeColumn >= count
                        || ! Objects.equals(value.getValue(d_timeColumn), d_currentTimestep))
                {
                    return false;
                }
                else return true;
            }
            catch(Exception e) { return false; }
        }
    }
    
    
    /**
     * Command to clear the sort on the table
     *
     */
    public static class ClearSortComand extends AbstractCommand
    {
        private final TableRowSorter<guiDefaultTableModel> sorter;

        public ClearSortComand(TableRowSorter<guiDefaultTableModel> sorter)
        {
            super(Intl.intl("Reset Sort"), null);
            this.sorter = sorter;
        }

        @Override
        public void execute()
        {
            // Disabled commands do nothing.
            if (! isEnabled()) return;

            // An empty key list removes sorting, so rows go back to model order while filters stay
            // in place.
            sorter.setSortKeys(new ArrayList<RowSorter.SortKey>());
        }
    }
    
    
    /**
     * Replaces the application selection with the objects behind the table's highlighted rows.
     */
    public static class SetModelSelectionToResultSelection<T> extends AbstractCommand
    {
        private final leanGuiTable d_table;
        private final ObjectBackedTableModel<T> d_model;

        public SetModelSelectionToResultSelection(leanGuiTable table, ObjectBackedTableModel<T> model)
        {
            super(Intl.intl("Select Highlighted Results"), null);
            d_table = table;
            d_model = model;
        }


        @Override
        public void execute()
        {
            if (! isEnabled()) return;
            
            // A set is used, so an object spread over several highlighted rows is selected once.
            final Collection<T> toSelect = new HashSet<T>();
            for (int i : d_table.getSelectedRows())
            {
                // View indexes differ from model indexes once sorting or filtering is active, so
                // each one is converted before lookup.
                final int modelIx = d_table.convertRowIndexToModel(i);
                final T leafForRow = d_model.getSelectionAtModelIx(modelIx);
                toSelect.add(leafForRow);
            }
            
            Undo.begin(Intl.intl("Select Highlighted Results"));
            final EvdatorData vd = EvdatorApp.getAppData();
            // The restore entry is recorded before the selection is cleared, so undo brings back
            // the prior selection; begin and end bracket the step as one undoable action.
            Undo.insertUndoEntry_restoreSelection(vd);
            vd.selection.clear();
            vd.selection.selectAll(toSelect);
            Undo.end(vd);
        }
    }

    
    /**
     * Command to sort by a single column, starting ascending and then toggling between
     *  Descending and Ascending on repeated calls.
     *
     */
    public static class SortByColumnCommand extends AbstractCommand
    {
        public final int column;
        private final TableRowSorter<guiDefaultTableModel> sorter;

        public SortByColumnCommand(TableRowSorter<guiDefaultTableModel> sorter, int column,
                String desc)
        {
            super(desc, null);
            this.sorter = sorter;
            this.column = column;
        }


        @Override
        public void execute()
        {
            if (! isEnabled()) return;

            // Finds this column's current order, or UNSORTED when it has no key.
            final SortOrder oldOrder = sorter.getSortKeys().stream()
                    .filter(key -> key.getColumn() == column)
                    .map(key -> key.getSortOrder())
                    .findFirst()
                    .orElse(SortOrder.UNSORTED);

            SortOrder newOrder = SortOrder.UNSORTED;
            // Cycle: UNSORTED goes to ASCENDING, ASCENDING to DESCENDING, and DESCENDING back to
            // ASCENDING.
            if (oldOrder == SortOrder.DESCENDING) newOrder = SortOrder.ASCENDING;
            else if (oldOrder == SortOrder.ASCENDING) newOrder = SortOrder.DESCENDING;
            else if (oldOrder == SortOrder.UNSORTED) newOrder = SortOrder.ASCENDING;

            // Sets a single key, so any sort on other columns is dropped.
            sorter.setSortKeys(Arrays.asList(new RowSorter.SortKey(column, newOrder)));
        }
    }

    
    public static interface UnitSensitiveTableModel extends TableModel
    {
        public Unit getUnitForCol(int col);
            
        /**
         * Only columns whose class is UnitDouble are converted to the column's unit; all other
         * values pass through unchanged.
         */
        public default Object getUnitSystemSensitiveAt(Object rawVal, int col)
        {
            if (getColumnClass(col).equals(UnitDouble.class))
            {
                return ((UnitDouble)rawVal).convert(getUnitForCol(col));
            }
            else return rawVal;
        }
    }
    
    @SuppressWarnings("serial")
    public static class UnitSensObjectBackedTableModel<T> extends ObjectBackedTableModel<T> implements
        UnitSensitiveTableModel
    {
        private static final long serialVersionUID = 1L;
        /**
         * Column index to unit; a column with no entry yields null from getUnitForCol.
         */
        private final Map<Integer, Unit> d_currentColUnits = new HashMap<Integer, Unit>();

        public UnitSensObjectBackedTableModel(int numCols) { super(numCols); }

        public void setUnitForCol(int col, Unit newUnit) { d_currentColUnits.put(col, newUnit); }
        public Unit getUnitForCol(int col) { return d_currentColUnits.get(col); }
        
        @Override
        public Object getValueAt(int row, int col)
        {
            // Every cell read through getValueAt passes through the unit conversion.
            final Object rawObj = super.getValueAt(row, col);
            return getUnitSystemSensitiveAt(rawObj, col);
        }
    }
    
    public static class ObjectBackedTableModel<T>
        extends guiDefaultTableModel
    {
        static final long serialVersionUID = 1L;

        /**
         * d_data holds one entry per object, while d_dataExapnded holds one entry per table row,
         * giving that row's owning object at the same model index.
         */
        private final ArrayList<T> d_data = new ArrayList<T>();
        private final ArrayList<T> d_dataExapnded = new ArrayList<T>();
        private final Map<Integer, Function<T, List<Object>>> d_columnDataLoaders =
                new HashMap<Integer, Function<T, List<Object>>>();


        public ObjectBackedTableModel(int numCols)
        {
            super(0, numCols,
                    true, Integer.MAX_VALUE,
                    false, numCols);
        }

        public void clearColumnMappers() { d_columnDataLoaders.clear(); }
        public void setColumnMapper(int col, Function<T, List<Object>> mapper)
        {
            d_columnDataLoaders.put(col, mapper);
        }

        public void clearData() { d_data.clear(); d_dataExapnded.clear(); }


        /**
         * Rebuilds every row from the objects. The row count comes from applying one mapper to the
         * first object, and every object is expected to yield that many rows from every mapper.
         * Mapper keys are used as column positions in rows sized by the mapper count, so they must
         * be 0 to n-1, and a non-empty collection needs at least one mapper. Example: 2 objects
         * whose mappers each return 3 values give 6 rows, A on rows 0 to 2 and B on rows 3 to 5,
         * and d_dataExapnded becomes [A, A, A, B, B, B].
         */
        public void setDataObjects(Collection<T> objects)
        {
            final int numCols = d_columnDataLoaders.size();
            final int rowsPerObj = objects.isEmpty() ? 1 :
                    d_columnDataLoaders.values().iterator().next().apply(objects.iterator().next()).size();
            final int numRows = rowsPerObj * objects.size();

            final Vector<Vector<Object>> dataVector = new Vector<Vector<Object>>(numRows);
            for (int i = 0; i < numRows; ++i)
            {
                final Vector<Object> row = new Vector<Object>(numCols);
                // The cells are pre-filled because Vector.set needs an existing element at each
                // index.
                for (int j = 0; j < numCols; ++j) row.add(null); // initialize to null
                dataVector.add(row);
            }
            d_data.clear();
            d_data.addAll(objects);
            d_dataExapnded.clear();
            d_dataExapnded.ensureCapacity(numRows);

            for (T obj : objects)
            {
                // Each mapper writes its values downward from the object's start row, and the
                // object spans as many rows as its longest list.
                final int objStartRow = d_dataExapnded.size();
                int objEndRow = objStartRow;
                for (Map.Entry<Integer, Function<T, List<Object>>> kvPair :
                    d_columnDataLoaders.entrySet())
                {
                    final List<Object> expandedCol = kvPair.getValue().apply(obj);

                    int row = objStartRow;
                    for (Object val : expandedCol)
                    {
                        dataVector.get(row).set(kvPair.getKey(), val);
                        ++row;
                    }
                    objEndRow = Math.max(row, objEndRow);
                }
                for (int i = objStartRow; i < objEndRow; ++i) d_dataExapnded.add(obj);
            }

            final Vector<String> columns = new Vector<String>(d_columnDataLoaders.size());
            // Reuses the current names of the first n columns.
            for (int i = 0; i < d_columnDataLoaders.size(); ++i) columns.add(getColumnName(i));

            setDataVector(dataVector, columns);
        }
        
        public T getSelectionAtModelIx(int ix)
        {
            return d_dataExapnded.get(ix);
        }
        
        public int getUnfilteredModelCount()
        {
            return d_dataExapnded.size();
        }
        
        
        public void update()
        {
            // Copies the objects first because setDataObjects clears d_data before adding the
            // objects back, and passing d_data itself would leave it empty.
            final List<T> data = new ArrayList<T>(d_data);
            d_data.clear();
            d_dataExapnded.clear();
            setDataObjects(data);
        }
    }

    /**
     * Draws a null item as nullString, so the list can offer a "none" entry.
     */
    public static class SimRootCombobox extends guiComboBox<DataNode.SimulationRoot>
    {
        private static final long serialVersionUID = 1L;
        private String nullString = "";
        private boolean includeNull = false;

        public SimRootCombobox()
        {
            setRenderer(new DefaultListCellRenderer() {
                private static final long serialVersionUID = 1L;

                @Override
                public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                    boolean isSelected, boolean cellHasFocus)
                {
                    super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

                    if (value == null) setText(nullString);

                    return this;
                }
            });
        }


        /**
         * Besides setting the text, this turns on the leading null entry for later setItems calls
         * and repaints.
         */
        public void setNullString(String nullString) { this.nullString = nullString; includeNull = true; repaint(); }

        @Override public void setItems(Vector<? extends DataNode.SimulationRoot> items)
        {
            // Inserts null at the front once, changing the caller's vector in place.
            if (includeNull && !items.contains(null)) items.add(0, null);
            super.setItems(items);
        }
    }
}
