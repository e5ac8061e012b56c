/*
 * Shows per-timestep results of flow-path visual leaves in a sortable, filterable table inside the
 * selection editor, and can track the animation time. The outer tab hands its single panel to the
 * editor and forwards time-range queries and animation frames to it. The panel rebuilds its
 * columns and data when result roots are added or removed, and converts values when the unit
 * system changes. It joins its active row filters into one AND filter on a TableRowSorter: time,
 * name/tag regex, data set, numeric columns and selection. A nested filter keeps rows whose leaf,
 * or that leaf's flow path, is selected. A context command turns highlighted rows into a flow-path
 * selection inside an undo block.
 */
package evdator.feature.results;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JToggleButton;
import javax.swing.RowFilter;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.TableRowSorter;

import net.miginfocom.swing.MigLayout;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.animate.IAnimSession;
import melvotra.animate.IAnimator;
import melvotra.gui.AbstractCommand;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiTextField;
import melvotra.gui.table.ToolTipTableHeader;
import melvotra.gui.table.guiDefaultTableModel;
import melvotra.gui.table.leanGuiTable;
import melvotra.gui.table.leanGuiTableEditor;
import melvotra.units.UnitDouble;
import melvotra.util.EventChannel;
import melvotra.util.Events;
import melvotra.util.GroupedSequence;
import melvotra.util.Pair;
import melvotra.util.RepeatedList;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.Undo;
import evdator.data.MerlinSelectionModel;
import evdator.data.EvdatorData;
import evdator.feature.comps.IFeatureAnimator;
import evdator.feature.comps.ISelectionTab;
import evdator.feature.flowpaths.FlowPath;
import evdator.geom.Geometry;
import evdator.mv.gui.SelectionEditorPanel;
import evdator.unitsystem.UnitSystem;

/** Data dump for selection of flow paths.
 *
 */
public class PathSelectionResultsTable implements ISelectionTab, IFeatureAnimator {

    /**
     * The one panel, built in the constructor; the section list, time range and animation frames
     * all delegate to it.
     */
    private final PathSelectionResultsEditorPanel d_panel;

    protected PathSelectionResultsTable() {
        d_panel = new PathSelectionResultsEditorPanel();
    }


    @Override
    public boolean isEnabled(Set<Object> shared, Set<Object> unshared) {
        return true; // Enable always
    }

    @Override
    public Collection<SelectionEditorPanel.EditorPanel> getSections() {
        // This tab contributes exactly one section to the selection editor.
        return Collections.singleton(d_panel);
    }

    @Override
    public Pair<Double, Double> getTimeRange() {
        // The range comes from the panel's time filter, which is fed the timesteps of the
        // displayed data.
        return d_panel.getTimeRange();
    }

    /**
     * Delegates each animation frame to the panel, which always returns true.
     */
    public boolean update(IAnimSession session) {
        return d_panel.update(session);
    }

    @Override
    public void addToTabbedPane(GroupedSequence root) {
        // Registers this tab in the given grouped sequence under the value 10.
        root.add(10, this);
    }

    /**
     * Holds the table, its model, its row sorter and the filter controls, and refilters as
     * animation time, selection or text input change.
     */
    protected static class PathSelectionResultsEditorPanel extends SelectionEditorPanel.EditorPanel implements IAnimator {

        static final long serialVersionUID = 1L;

        /**
         * Fixed column indices. Columns 0 to 3 are built directly, and 4 and 5 belong to the
         * numeric column controls. Headers, classes, tooltips and mappers are all built in this
         * same order, so these indices must stay in step with them.
         */
        private static final int SET_IX = 0;
        private static final int TIME_IX = 1;
        private static final int NAME_IX = 2;
        private static final int ELEVATION_IX = 3;
        private static final int DIFF_PRESS_IX = 4;
        private static final int PRIM_FLOW_IX = 5;

        private final leanGuiTableEditor d_editor;
        private final leanGuiTable d_table;
        /**
         * Model backed by VisLeaf objects. Each column mapper returns one value per entry of the
         * leaf's times array, so one leaf supplies a run of rows.
         */
        private final SelectionResultsTableUtil.UnitSensObjectBackedTableModel<DataNode.VisLeaf> d_tableModel;
        /**
         * Sorter that also carries the combined row filter; updateFilters replaces its filter.
         */
        private final TableRowSorter<guiDefaultTableModel> d_tableFilters;
        private final guiTextField d_regexField;
        private final SelectionResultsTableUtil.SimRootCombobox d_resultsGroupCombo;
        private final JButton d_editFiltersBtn;
        private final JButton d_clearFiltersBtn;
        private final JToggleButton d_followTimeToggle;
        private final JToggleButton d_followSelectionToggle;

        /**
         * Null until the follow-selection toggle first changes state; update() checks for null
         * before using it.
         */
        private ActivePathSelectionFilter d_followSelectionFilter;
        private SelectionResultsTableUtil.TimeFilter d_timeFilter;
        /**
         * Each of these is null when that filter is inactive or its pattern failed to compile.
         * updateFilters skips the nulls.
         */
        private RowFilter<guiDefaultTableModel, Integer> d_regexOrFilter;
        private RowFilter<guiDefaultTableModel, Integer> d_regexNameFilter;
        private RowFilter<guiDefaultTableModel, Integer> d_regexTagFilter;
        private RowFilter<guiDefaultTableModel, Integer> d_groupFilter;
        /**
         * Current display units. updateUnits replaces them and updateTableAndModel applies them to
         * the model columns.
         */
        private Unit d_timeUnit;
        private Unit d_elevationUnit; // Unit in SRS 'vertical' direction
        /**
         * Controls for the numeric columns, recreated on every updateTableAndModel call. They
         * supply headers, classes, mappers, units, sort commands and filters.
         */
        private List<SelectionResultsTableUtil.LogicColumnFilterControl<DataNode.VisLeaf>> d_columnControls;

        public PathSelectionResultsEditorPanel() {
            super(Intl.intl("Path Data"));

            d_tableModel = new SelectionResultsTableUtil.UnitSensObjectBackedTableModel<>(0);

            d_table = new leanGuiTable(d_tableModel, 16);
            d_editor = new leanGuiTableEditor(d_table, 0);

            // The viewport width follows the editor's preferred width.
            d_table.setPreferredScrollableViewportSize(new Dimension(d_editor.getPreferredSize().width, 2160));
            // Defaults used until updateUnits applies the application's unit system.
            d_timeUnit = SI.SECOND;
            d_elevationUnit = Geometry.LENGTH_UNIT;
            // The time filter tests the values in the TIME_IX column.
            d_timeFilter = new SelectionResultsTableUtil.TimeFilter(TIME_IX);
            // The cast requires the table's model to be a guiDefaultTableModel, the type the
            // sorter and every row filter here are typed on.
            d_tableFilters = new TableRowSorter<>((guiDefaultTableModel) d_table.getModel());
            d_table.setRowSorter(d_tableFilters);
            // Model updates re-sort and refilter at once, so new data passes the current filters.
            d_tableFilters.setSortsOnUpdates(true);

            // Must run before the listeners below, because it creates d_columnControls, which the
            // filter buttons and updateFilters read.
            updateTableAndModel();

            // Buttons and such
            d_followTimeToggle = new JToggleButton(ResultsFeature.icon_resultsFollowTime, true);
            // On by default, so the table starts limited to the current time. Either state change
            // rebuilds the combined filter.
            d_followTimeToggle.addItemListener((e) -> updateFilters());
            d_followTimeToggle.setToolTipText(Intl.intl("Filter to Current Time"));

            d_followSelectionToggle = new JToggleButton(ResultsFeature.icon_resultsFollow, false);
            d_followSelectionToggle.addItemListener((e) -> {
                // Each state change, on or off, makes a fresh filter bound to the current
                // selection and results root, so its path cache starts empty.
                d_followSelectionFilter = new ActivePathSelectionFilter(
                        EvdatorApp.getAppData().selection,
                        (DataNode.ResultsRoot) EvdatorApp.getAppData().getComponentData(ResultsDataComp.GUID));
                updateFilters();
            });
            d_followSelectionToggle.setToolTipText(Intl.intl("Filter by Selection"));

            d_regexField = new guiTextField();
            // Every insert, remove or attribute change rebuilds both regex filters and refilters.
            d_regexField.getDocument().addDocumentListener(new DocumentListener() {
                @Override
                public void insertUpdate(DocumentEvent e) {updateRegexFilters(true);}
                @Override
                public void removeUpdate(DocumentEvent e) {updateRegexFilters(true);}
                @Override
                public void changedUpdate(DocumentEvent e) {updateRegexFilters(true);}
            });
            d_regexField.setToolTipText(Intl.intl("Filter by Name or Tag"));

            d_resultsGroupCombo = new SelectionResultsTableUtil.SimRootCombobox();
            d_resultsGroupCombo.setNullString(Intl.intl("<All>"));
            // A change of data set rebuilds the group filter and refilters.
            d_resultsGroupCombo.addItemListener((e) -> updateSimRootFilter(true));
            d_resultsGroupCombo.setToolTipText(Intl.intl("Filter by data set"));

            d_followSelectionFilter = null;

            d_editFiltersBtn = new JButton(ResultsFeature.icon_resultsFilterEdit);
            // The modal window edits the current column controls. Only on OK are its values
            // written into the controls and the row filter rebuilt; cancel leaves filtering as it
            // was.
            d_editFiltersBtn.addActionListener((e) -> {
                // Open filter editor window
                SelectionResultsTableUtil.SetNumericFilterWindow<DataNode.VisLeaf> editor = new SelectionResultsTableUtil.SetNumericFilterWindow<>(
                        SwingUtilities.getWindowAncestor(this), d_columnControls);
                editor.loadFilters();

                if (editor.doModal() == guiDialog.OK) {
                    editor.updateFilters();
                    updateFilters();
                }
            });
            d_editFiltersBtn.setToolTipText(Intl.intl("More Filters..."));

            d_clearFiltersBtn = new JButton(ResultsFeature.icon_resultsFilterClear);
            d_clearFiltersBtn.addActionListener((e) -> clearFilters());
            d_clearFiltersBtn.setToolTipText(Intl.intl("Clear Filters"));

            JLabel filterStatusLbl = new JLabel("");
            // Both model changes and sorter changes can alter the shown and total row counts, so
            // both refresh the label.
            d_tableModel.addTableModelListener((e) -> filterStatusLbl.setText(getFilterInfoDescription()));
            d_tableFilters.addRowSorterListener((e) -> filterStatusLbl.setText(getFilterInfoDescription()));
            filterStatusLbl.setText(getFilterInfoDescription());

            // Arrangement
            setLayout(new MigLayout("fill",
                    "[][][grow][][][][][]",
                    "[]12[grow]"));

            add(new guiLabel(Intl.intl("Filter:")));
            add(d_resultsGroupCombo);
            add(d_regexField, "grow");
            add(new JLabel(ResultsFeature.icon_resultsFind));
            add(d_followTimeToggle);
            add(d_followSelectionToggle);
            add(d_editFiltersBtn);
            add(d_clearFiltersBtn, "wrap");
            add(filterStatusLbl, "span 2, wrap");
            // The table spans all eight columns below the filter bar.
            add(d_editor, "span 8, grow");
        }

        /**
         * Builds four fixed headers, then one per column control in list order. That order matches
         * the column indices.
         */
        private Vector<String> generateColHeaders() {
            Vector<String> colHeaders = new Vector<>(List.of(
                    Intl.intl("Data Set"),
                    Intl.intl("Time (s)"),
                    Intl.intl("Name"),
                    String.format(Intl.intl("Elevation (%s)"), d_elevationUnit.toString())
                    ));
            colHeaders.addAll(d_columnControls.stream().map(SelectionResultsTableUtil.LogicColumnFilterControl::getColHeader).toList());
            return colHeaders;
        }

        /**
         * Clears data and rows, then rebuilds controls, headers, classes, mappers, units, tooltips
         * and context actions. New control objects are made, so numeric filter settings held by
         * earlier controls are not carried over.
         */
        private void updateTableAndModel() {
            // Clear old data
            d_tableModel.clearData();
            d_table.clearRows();

            // Columnized data
            d_columnControls = List.of(
                    new SelectionResultsTableUtil.LogicColumnFilterControl<>(
                            DIFF_PRESS_IX,
                            (control) -> (leaf) -> Arrays.stream(leaf.getDifferentialPressures())
                                    .map((it) -> UnitDouble.convert(it, SI.PASCAL, control.getUnit()))
                                    .boxed()
                                    .collect(Collectors.toList()),
                            SI.PASCAL,
                            UnitSystem::getPressure,
                            (unit) -> String.format(Intl.intl("dP (%s)"), unit.toString()),
                            Intl.intl("Differential Pressure"),
                            Intl.intl("Sort by Differential Pressure"),
                            Intl.intl("Filter by Differential Pressure:")),
                    new SelectionResultsTableUtil.LogicColumnFilterControl<>(
                            PRIM_FLOW_IX,
                            (control) -> (leaf) -> Arrays.stream(leaf.getPrimaryFlows())
                                    .map((it) -> UnitDouble.convert(it, SI.KILOGRAM.divide(SI.SECOND), control.getUnit()))
                                    .boxed()
                                    .collect(Collectors.toList()),
                            SI.KILOGRAM.divide(SI.SECOND),
                            UnitSystem::getDesignFlowRate,
                            (unit) -> String.format(Intl.intl("Flow0 (%s)"), unit.toString()),
                            Intl.intl("Primary Flow"),
                            Intl.intl("Sort by Primary Flow"),
                            Intl.intl("Filter by Primary Flow:"))
                    );

            // Column headers
            Vector<String> colHeaders = generateColHeaders();

            // Set up Classes
            List<Class> colClasses = new ArrayList<>(List.of(
                    String.class,
                    Double.class,
                    String.class,
                    Double.class));
            colClasses.addAll(d_columnControls.stream().map(SelectionResultsTableUtil.LogicColumnFilterControl::getColClass).toList());

            // Assign headers and classes
            d_tableModel.setColumnCount(colHeaders.size());
            d_tableModel.setColumnIdentifiers(colHeaders);
            for (int i = 0; i < colClasses.size(); i++) {
                d_tableModel.setColumnClass(i, colClasses.get(i));
            }
            // Drops mappers from the previous build so only the ones set below remain.
            d_tableModel.clearColumnMappers();

            // Get column data
            d_tableModel.setColumnMapper(SET_IX, (leaf) ->
                    // Return leaf's run as single row
                    new RepeatedList(Collections.singletonList(leaf.getSimulationName()), leaf.getTimes().length)
                    );
            d_tableModel.setColumnMapper(TIME_IX, (leaf) -> Arrays.stream(leaf.getTimes()).boxed().collect(Collectors.toList()));
            d_tableModel.setColumnMapper(NAME_IX, (leaf) ->
                    // Return simulation vertex names
                    new RepeatedList(Collections.singletonList(leaf.getName()), leaf.getTimes().length)
                    );
            // The elevation is converted to d_elevationUnit when the mapper runs and repeated once
            // per timestep.
            d_tableModel.setColumnMapper(ELEVATION_IX, (leaf) ->
                    new RepeatedList(Collections.singletonList(leaf.getElevation().get(d_elevationUnit)), leaf.getTimes().length));
            for (SelectionResultsTableUtil.LogicColumnFilterControl<DataNode.VisLeaf> control : d_columnControls) {
                control.addColumnMapper(d_tableModel);
            }

            // Assign units and formats
            d_tableModel.setUnitForCol(TIME_IX, d_timeUnit);
            d_tableModel.setUnitForCol(ELEVATION_IX, d_elevationUnit);
            for (SelectionResultsTableUtil.LogicColumnFilterControl<DataNode.VisLeaf> control : d_columnControls) {
                d_tableModel.setUnitForCol(control.getColIx(), control.getUnit());
            }

            // All columns are read-only; the table only displays results.
            for (int i = 0; i < colHeaders.size(); i++) {
                d_table.setColumnEditable(i, false);
            }

            // Tooltips follow the header order, the fixed four first and then one per control.
            List<String> colTooltips = new ArrayList<>(List.of(
                    Intl.intl("Result ID"),
                    Intl.intl("Simulation Timestep"),
                    Intl.intl("Flowpath ID"),
                    Intl.intl("Elevation")
                    ));
            colTooltips.addAll(d_columnControls.stream().map(SelectionResultsTableUtil.LogicColumnFilterControl::getColTooltip).toList());
            d_table.setTableHeader(new ToolTipTableHeader(d_table.getColumnModel(), colTooltips.toArray(new String[0])));

            // Context menu
            d_table.clearContextActions();
            d_table.addContextAction(new SetModelSelectionToTableFlowpathSelection(d_table, d_tableModel));
            d_table.addContextAction(new SelectionResultsTableUtil.SetModelSelectionToResultSelection<>(d_table, d_tableModel));
            d_table.addContextAction(new SelectionResultsTableUtil.ClearSortComand(d_tableFilters));
            d_table.addContextAction(new SelectionResultsTableUtil.SortByColumnCommand(d_tableFilters, NAME_IX, Intl.intl("Sort by Name")));
            d_table.addContextAction(new SelectionResultsTableUtil.SortByColumnCommand(d_tableFilters, TIME_IX, Intl.intl("Sort by Time")));
            d_table.addContextAction(new SelectionResultsTableUtil.SortByColumnCommand(d_tableFilters, ELEVATION_IX, Intl.intl("Sort by Elevation")));
            for (SelectionResultsTableUtil.LogicColumnFilterControl<DataNode.VisLeaf> control : d_columnControls) {
                d_table.addContextAction(control.buildSortCommand(d_tableFilters));
            }
        }

        @Override
        public void update(Events events) {
            super.update(events);
            EvdatorApp app = EvdatorApp.getApp();

            // Added or removed result roots change which leaves exist. The path cache is dropped,
            // and the table is rebuilt and refilled from the current results root.
            if (events.getEvents(DataNode.VisRoot.class).hasAddedObjs() ||
                    events.getEvents(DataNode.VisRoot.class).hasRemovedObjs()) {
                if (d_followSelectionFilter != null)
                    d_followSelectionFilter.markDirty();
                updateData((DataNode.ResultsRoot) app.getData().getComponentData(ResultsDataComp.GUID));

                // Update units surrounding refs
                updateUnits(app.getUnitSystem());
            }

            for (EventChannel<? extends EvdatorData> channel : events.getAffectedChannels(EvdatorData.class)) {
                // A loaded or reset model clears all filters and points an existing selection
                // filter at the new selection and results.
                if (channel.hasChangedObjs(EvdatorData.MODEL_LOADED, EvdatorData.MODEL_RESET)) {
                    clearFilters();
                    if (d_followSelectionFilter != null) {
                        d_followSelectionFilter.updateEvdatorData(
                                app.getData().selection,
                                (DataNode.ResultsRoot) app.getData().getComponentData(ResultsDataComp.GUID));
                    }
                }

                if (channel.hasChangedObjs(EvdatorData.UNITSYSTEM_CHANGED)) {
                    updateUnits(app.getUnitSystem());
                }
            }

            // The selection filter reads the live selection when each row is tested. A re-sort
            // re-runs the filters without rebuilding them.
            for (EventChannel<?> channel : events.getChannels()) {
                if (channel.containsChange(EvdatorData.SELECTION_CHANGED)) {
                    if (d_followSelectionFilter != null && d_followSelectionToggle.isSelected()) {
                        // Re-sort so the selection filter is evaluated again
                        d_tableFilters.sort();
                    }
                }
            }
        }

        public Pair<Double, Double> getTimeRange() { // Just return whatever the last read was
            return d_timeFilter.getTimeRange();
        }

        /**
         * Always returns true. Refiltering only happens when the frame's time differs from the
         * time filter's current timestep.
         */
        public boolean update(IAnimSession session) { // Pass the current animation time to the time filter on every frame
            updateTimeFilter((double) session.get(IAnimSession.TIME), true);
            return true;
        }

        /**
         * Shown rows are counted after filtering and model rows before it, e.g. "Showing 12 of 300
         * rows."
         */
        protected String getFilterInfoDescription() {
            int displayedRows = d_table.getRowCount();
            int modelRows = d_tableModel.getUnfilteredModelCount();

            return String.format(
                    Intl.intl("Showing %s of %s rows."),
                    displayedRows, modelRows);
        }

        /**
         * Loads the data-set choices, gathers the distinct timesteps of all leaves, rebuilds the
         * table and fills it, then reapplies the filters.
         */
        private void updateData(DataNode.ResultsRoot dataRoot) {
            d_resultsGroupCombo.setItems(dataRoot.flatten(DataNode.SimulationRoot.class));
            // Removes the old combined filter, built on the previous controls, before the model is
            // rebuilt.
            d_tableFilters.setRowFilter(null);

            Collection<DataNode.VisLeaf> dataToDisplay = dataRoot.flatten(DataNode.VisLeaf.class);

            // A set removes times shared by leaves; leaves with times [0, 1] and [1, 2] give {0,
            // 1, 2}.
            Set<Double> timesteps = new HashSet<>();

            for (DataNode.VisLeaf leaf : dataToDisplay) {
                timesteps.addAll(Arrays.stream(leaf.getTimes()).boxed().collect(Collectors.toSet()));
            }

            // Rebuild first: it clears old data, and the new leaves are set only afterwards.
            updateTableAndModel();

            d_tableModel.setDataObjects(dataToDisplay);
            d_timeFilter.setTimesteps(timesteps);
            updateFilters();
        }

        /**
         * Time and elevation units come from the unit system's time and length. Each control
         * updates its own unit on model and table, headers are rebuilt because several embed
         * units, and the final model update refreshes the shown values.
         */
        private void updateUnits(UnitSystem units) {
            d_timeUnit = units.getTime();
            d_elevationUnit = units.getLength();
            d_tableModel.setUnitForCol(TIME_IX, d_timeUnit);
            d_tableModel.setUnitForCol(ELEVATION_IX, d_elevationUnit);
            for (SelectionResultsTableUtil.LogicColumnFilterControl<DataNode.VisLeaf> control : d_columnControls) {
                control.updateUnit(units, d_tableModel, d_table);
            }

            // Update column headers
            d_tableModel.setColumnIdentifiers(generateColHeaders());

            d_tableModel.update();
        }


        /**
         * Each step passes false so the filters are combined once, by the final updateFilters
         * call.
         */
        public void clearFilters() {
            // Text
            d_regexField.setValue("");
            updateRegexFilters(false);

            // Time
            updateTimeFilter(0, false);

            // Columns
            for (SelectionResultsTableUtil.LogicColumnFilterControl<DataNode.VisLeaf> control : d_columnControls) {
                control.resetFilter();
            }

            // Set stuff
            d_followSelectionToggle.setSelected(false);
            // A null item shows the "<All>" entry and yields no group filter.
            d_resultsGroupCombo.setSelectedItem(null);
            updateSimRootFilter(false);

            updateFilters();
        }

        /**
         * Builds name and tag filters from the same trimmed text and ORs them, so a row passes if
         * either matches. A pattern that fails to compile leaves its filter null, and if both are
         * null no text filter applies.
         */
        private void updateRegexFilters(boolean shouldUpdateAndFilter) {
            String sanitized = d_regexField.getText().trim();

            // Name filter
            updateNameFilter(sanitized);

            // Flow path tags
            updateTagFilter(sanitized);

            // Union of the two regex or filters.
            Set<RowFilter<guiDefaultTableModel, Integer>> regexSet = Stream.of(
                    d_regexNameFilter, d_regexTagFilter
                    )
                    .filter((regFilter) -> regFilter != null)
                    .collect(Collectors.toSet());
            if (regexSet.size() > 0) {
                d_regexOrFilter = RowFilter.orFilter(regexSet);
            } else {
                d_regexOrFilter = null;
            }

            if (shouldUpdateAndFilter) {
                updateFilters();
            }
        }

        /**
         * RowFilter.regexFilter matches anywhere in the NAME_IX text and is case-sensitive, so
         * "Pump" matches "MainPump1". A bad pattern is logged and the filter left null.
         */
        private void updateNameFilter(String regexText) {
            RowFilter<guiDefaultTableModel, Integer> rf = null;
            try {
                rf = RowFilter.regexFilter(regexText, NAME_IX);
            } catch (PatternSyntaxException e) {
                System.err.println(e);
            }
            d_regexNameFilter = rf;
        }

        /**
         * Tests the text against the tags of the flow path linked to each leaf. Leaves whose
         * linked object is not a FlowPath supply no tags.
         */
        private void updateTagFilter(String regexText) {
            RowFilter<guiDefaultTableModel, Integer> rf = null;
            try {
                rf = new SelectionResultsTableUtil.TagFilter<DataNode.VisLeaf>(
                        regexText,
                        (leaf) -> {
                            Object correspondingPath = leaf.getCorrespondingFlowpath();

                            return correspondingPath instanceof FlowPath flowPath ? flowPath.getTags() : Collections.emptySet();
                        });
            } catch (PatternSyntaxException e) {
                System.err.println(e);
            }
            d_regexTagFilter = rf;
        }

        private void updateSimRootFilter(boolean shouldUpdateAndFilter) {
            RowFilter<guiDefaultTableModel, Integer> rf = null;
            try {
                DataNode.SimulationRoot visibleGroup = (DataNode.SimulationRoot) d_resultsGroupCombo.getSelectedItem();
                if (visibleGroup != null) {
                    // Quoting and anchoring require an exact match. A set named "Run (2)" becomes
                    // ^\QRun (2)\E$, so the parentheses are literal and "Run (2) b" is excluded.
                    rf = RowFilter.regexFilter("^" + Pattern.quote(visibleGroup.getName()) + "$", SET_IX);
                }
            } catch (PatternSyntaxException e) {
                System.err.println(e);
            }
            d_groupFilter = rf;

            if (shouldUpdateAndFilter) {
                updateFilters();
            }
        }

        /**
         * Repeated frames at the same time cause no refiltering. With false, only the timestep is
         * stored.
         */
        private void updateTimeFilter(double timestep, boolean shouldUpdateAndFilter) {
            if (d_timeFilter.setTimestep(timestep)) {
                // Only refilter when the timestep actually changed
                if (shouldUpdateAndFilter) {
                    updateFilters();
                }
            }
        }

        /**
         * ANDs the active filters. Each column control always contributes the filter it builds.
         * The selection filter is added only while its toggle is on, and the toggle's listener
         * creates it before calling here. An empty list lets every row through.
         */
        private void updateFilters() {
            List<RowFilter<guiDefaultTableModel, Integer>> filters = new ArrayList<>();
            if (d_followTimeToggle.isSelected()) {
                filters.add(d_timeFilter);
            }
            if (d_regexOrFilter != null) {
                filters.add(d_regexOrFilter);
            }
            if (d_groupFilter != null) {
                filters.add(d_groupFilter);
            }
            for (SelectionResultsTableUtil.LogicColumnFilterControl<DataNode.VisLeaf> control : d_columnControls) {
                filters.add(control.buildFilter());
            }
            if (d_followSelectionToggle.isSelected()) {
                filters.add(d_followSelectionFilter);
            }

            d_tableFilters.setRowFilter(RowFilter.andFilter(filters));
            // Row headers are refreshed since the visible rows may have changed.
            d_table.updateRowHeaders();
        }
    }

    /**
     * Passes a row when its leaf is itself selected, or when it belongs to a selected flow path.
     */
    private static class ActivePathSelectionFilter
    extends RowFilter<guiDefaultTableModel, Integer> {

        private MerlinSelectionModel d_selection;
        private DataNode.ResultsRoot d_results;
        /**
         * Lazy cache from flow path to its leaves; null means it must be rebuilt on next use.
         */
        private HashMap<Object, Set<DataNode.VisLeaf>> d_pathToLeaves;

        public ActivePathSelectionFilter(
                MerlinSelectionModel selection,
                DataNode.ResultsRoot resultsRoot) {

            d_selection = selection;
            d_results = resultsRoot;
        }

        /** Sink new EvdatorData data
         */
        public void updateEvdatorData(
                MerlinSelectionModel select,
                DataNode.ResultsRoot results) {

            // New selection and results make cached path lookups stale, so the cache is dropped.
            d_selection = select;
            d_results = results;
            markDirty();
        }

        @Override
        public boolean include(Entry<? extends guiDefaultTableModel, ? extends Integer> value) {
            // The identifier is the model row index, which maps back to the leaf behind that row.
            int rowIx = value.getIdentifier();

            @SuppressWarnings("unchecked")
            SelectionResultsTableUtil.ObjectBackedTableModel<DataNode.VisLeaf> model =
            (SelectionResultsTableUtil.ObjectBackedTableModel<DataNode.VisLeaf>) value.getModel();

            // Every timestep row of a leaf maps to the same leaf, so they pass or fail together.
            DataNode.VisLeaf leaf = model.getSelectionAtModelIx(rowIx);

            // Compare leaf to the results nodes selected in the master selection
            boolean explicitSelection = d_selection.getSelected(DataNode.VisLeaf.class).contains(leaf);

            // Additionally compare it to any selected flow paths!
            return explicitSelection ||
                    this.getLeavesForPaths(d_selection.getSelected(FlowPath.class)).contains(leaf);
        }

        /**
         * Called when result roots change or new data arrives; the next lookup rebuilds the cache.
         */
        public void markDirty() {
            d_pathToLeaves = null;
        }

        public Set<DataNode.VisLeaf> getLeavesForPaths(Collection<FlowPath> paths) {
            return paths.stream()
                    .flatMap((path) -> this.getConnectedLeaves(path).stream())
                    .collect(Collectors.toSet());
        }

        /**
         * Creates the map on first use. A path missing from it gets a new set filled from the
         * results root, and later calls return the same cached set.
         */
        public Set<DataNode.VisLeaf> getConnectedLeaves(FlowPath path) {
            if (d_pathToLeaves == null) {
                d_pathToLeaves = new HashMap<>();
            }
            if (!d_pathToLeaves.containsKey(path)) {
                d_pathToLeaves.putIfAbsent(path, new HashSet<>());
                d_pathToLeaves.get(path).addAll(d_results.getLeavesForFlowpath(path));
            }

            return d_pathToLeaves.get(path);
        }
    }

    private static class SetModelSelectionToTableFlowpathSelection
    extends AbstractCommand {

        private final leanGuiTable d_table;
        private final SelectionResultsTableUtil.ObjectBackedTableModel<DataNode.VisLeaf> d_model;

        public SetModelSelectionToTableFlowpathSelection(leanGuiTable table, SelectionResultsTableUtil.ObjectBackedTableModel<DataNode.VisLeaf> model) {
            super(Intl.intl("Select Highlighted Flow Paths"), null);
            d_table = table;
            d_model = model;
        }

        /**
         * Turns highlighted rows into the flow paths behind their leaves and makes them the whole
         * application selection, undoably. Rows whose leaf has no flow path add nothing, and the
         * set removes duplicates from several rows of one leaf.
         */
        public void execute() {
            if (!isEnabled()) {
                return;
            }

            // Get Results root
            DataNode.ResultsRoot root = (DataNode.ResultsRoot) EvdatorApp.getApp().getData().getComponentData(ResultsDataComp.GUID);
            // Without a results root there is nothing to look up, so the selection is left
            // unchanged.
            if (root == null) {
                return;
            }

            Collection<Object> toSelect = new HashSet<>();
            for (int i : d_table.getSelectedRows()) {
                // View rows differ from model rows once sorting or filtering applies, so each
                // index is converted first.
                int modelIx = d_table.convertRowIndexToModel(i);
                DataNode.VisLeaf leafForRow = d_model.getSelectionAtModelIx(modelIx);
                Object potentialFlowpath = root.getFlowpathForVisleaf(leafForRow);
                if (potentialFlowpath != null) {
                    toSelect.add(potentialFlowpath);
                }
            }

            // The restore entry is recorded before clearing, so undo brings back the selection as
            // it was before this command.
            Undo.begin(Intl.intl("Select Highlighted Flow Paths"));
            EvdatorData vd = EvdatorApp.getAppData();
            Undo.insertUndoEntry_restoreSelection(vd);
            vd.selection.clear();
            vd.selection.selectAll(toSelect);
            Undo.end(vd);
        }
    }
}
