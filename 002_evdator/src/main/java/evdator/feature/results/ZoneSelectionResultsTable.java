/*
 * A Swing results tab that lists per-zone simulation time-series data and lets the user narrow the
 * rows with several combined filters. ZoneSelectionResultsTable plugs one editor panel into the
 * tab framework and forwards time-range and animation calls to it. When visualization data is
 * added or removed, the panel rebuilds its columns (three fixed ones, temperature, pressure,
 * density and one per concentration key found across the leaves), and column mappers turn each
 * leaf into per-timestep value lists. Every filter change ends in updateFilters, which ANDs the
 * active filters into the row sorter. ActiveZoneSelectionFilter caches room-to-leaf lookups until
 * marked dirty, and a context command copies the highlighted rows' zones into the app selection as
 * one undoable step.
 */
package evdator.feature.results;

import static evdator.Intl.intl;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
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

import org.apache.commons.lang3.ArrayUtils;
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

import evdator.EvdatorApp;
import evdator.actions.Undo;
import evdator.data.MerlinSelectionModel;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.feature.comps.IFeatureAnimator;
import evdator.feature.comps.ISelectionTab;
import evdator.feature.results.DataNode.ResultsRoot;
import evdator.feature.results.DataNode.SimulationRoot;
import evdator.feature.results.DataNode.VisRoot;
import evdator.feature.results.DataNode.ZoneVisLeaf;
import evdator.feature.results.SelectionResultsTableUtil.ClearSortComand;
import evdator.feature.results.SelectionResultsTableUtil.LogicColumnFilterControl;
import evdator.feature.results.SelectionResultsTableUtil.ObjectBackedTableModel;
import evdator.feature.results.SelectionResultsTableUtil.SetModelSelectionToResultSelection;
import evdator.feature.results.SelectionResultsTableUtil.SetNumericFilterWindow;
import evdator.feature.results.SelectionResultsTableUtil.SimRootCombobox;
import evdator.feature.results.SelectionResultsTableUtil.SortByColumnCommand;
import evdator.feature.results.SelectionResultsTableUtil.TagFilter;
import evdator.feature.results.SelectionResultsTableUtil.TimeFilter;
import evdator.feature.results.SelectionResultsTableUtil.UnitSensObjectBackedTableModel;
import evdator.mv.gui.SelectionEditorPanel.EditorPanel;
import evdator.unitsystem.UnitSystem;

/**
 * Holds no state of its own: every call is passed to the single panel, so the sections list, time
 * range and animation updates all refer to the same instance.
 */
public class ZoneSelectionResultsTable implements ISelectionTab, IFeatureAnimator
{
  private final ZoneSelectionResultsEditorPanel d_panel = new ZoneSelectionResultsEditorPanel();
  
  protected ZoneSelectionResultsTable() 
  {  

  }
  
  /**
   * Returns true whatever the shared and unshared sets hold, so the tab is offered for every
   * selection.
   */
  @Override
  public boolean isEnabled(Set<Object> shared, Set<Object> unshared) 
  {
    return true;
  }

  @Override
  public Collection<EditorPanel> getSections() 
  {
    return Collections.singleton(d_panel);
  }

  @Override
  public Pair<Double, Double> getTimeRange() 
  {
    return d_panel.getTimeRange();
  }

  /**
   * Called for each animation frame; the panel moves its time filter to the session time and
   * always reports true.
   */
  public boolean update(IAnimSession session) 
  {
    return d_panel.update(session);
  }
  
  @Override
  public void addToTabbedPane(GroupedSequence root)
  {
    // Adds this tab to the grouped sequence under key 20.
    root.add(20, this);
  }
  
  protected static class ZoneSelectionResultsEditorPanel extends EditorPanel implements IAnimator
  {
    static final long serialVersionUID = 1;
    
    //Base columns. 
    private static final int SET_IX = 0;
    private static final int TIME_IX = 1;
    private static final int NAME_IX = 2;
    
    //'Logically decoded' columns.
    private static final int TEMPERATURE_IX = 3;
    private static final int PRESSURE_IX = 4;
    private static final int DENSITY_IX = 5;
    
    private final leanGuiTableEditor d_editor;
    private final leanGuiTable d_table;
    /**
     * Starts with zero columns; updateTableAndModel sets the column count, classes, mappers and
     * units before any data is loaded.
     */
    private final UnitSensObjectBackedTableModel<ZoneVisLeaf> d_tableModel = new UnitSensObjectBackedTableModel<>(0);
    private final TableRowSorter<guiDefaultTableModel> d_tableFilters;
    
    private final guiTextField d_regexField;
    private final SimRootCombobox d_resultsGroupCombo;
    private final JButton d_editFiltersBtn, d_clearFiltersBtn;
    private final JToggleButton d_followTimeToggle;
    private final JToggleButton d_followSelectionToggle;
    /**
     * Stays null until the follow-selection toggle first changes state, and updateFilters adds it
     * only while that toggle is selected.
     */
    private ActiveZoneSelectionFilter d_followSelectionFilter;
    
    private TimeFilter d_timeFilter;
    /**
     * A null value in any of these fields means that kind of filter is inactive, and updateFilters
     * leaves it out; the time filter is never null and is gated by its toggle instead.
     */
    private RowFilter<guiDefaultTableModel,Integer> d_regexOrFilter;
    private RowFilter<guiDefaultTableModel,Integer> d_regexNameFilter;
    private RowFilter<guiDefaultTableModel,Integer> d_regexTagFilter;
    private RowFilter<guiDefaultTableModel,Integer> d_groupFilter;
    private Unit d_timeUnit;
    
    /**
     * Replaced as a whole on every rebuild, so references taken before a rebuild point at controls
     * that are no longer mapped to the model.
     */
    private List<LogicColumnFilterControl<ZoneVisLeaf>> d_columnControls;

    
    public ZoneSelectionResultsEditorPanel()
    {

      super(intl("Zone Data"));
      
      d_table = new leanGuiTable(d_tableModel, 16);
      d_editor = new leanGuiTableEditor(d_table, 0);
      d_table.setPreferredScrollableViewportSize(new Dimension(d_editor.getPreferredSize().width, 2160)); 
      d_timeUnit = SI.SECOND;
      d_timeFilter = new TimeFilter(TIME_IX);
      // The sorter wraps the same model the table shows and also carries the combined row filter;
      // sortsOnUpdates makes it re-sort and re-filter when model data changes.
      d_tableFilters = new TableRowSorter<>((guiDefaultTableModel) d_table.getModel());
      d_table.setRowSorter(d_tableFilters);
      d_tableFilters.setSortsOnUpdates(true);
      // Builds the fixed columns before any data exists so d_columnControls is non-null when the
      // listeners below call updateFilters or read the status text.
      updateTableAndModel(Collections.emptySet());
      
      
      d_followTimeToggle = new JToggleButton(ResultsFeature.icon_resultsFollowTime, true);
      // Fires on both check and uncheck; updateFilters reads isSelected to decide whether the time
      // filter is included.
      d_followTimeToggle.addItemListener(e -> updateFilters());
      d_followTimeToggle.setToolTipText(intl("Filter to Current Time"));
      
      d_followSelectionToggle  = new JToggleButton(ResultsFeature.icon_resultsFollow, false);
      // On every state change, on or off, the filter is rebuilt from the current app selection and
      // results root, which also starts it with an empty cache; updateFilters then adds it only if
      // the toggle is now selected.
      d_followSelectionToggle.addItemListener(e->
      {
        d_followSelectionFilter = new ActiveZoneSelectionFilter(EvdatorApp.getAppData().selection, 
            (ResultsRoot) EvdatorApp.getAppData().getComponentData(ResultsDataComp.GUID));
        updateFilters();
      });
      d_followSelectionToggle.setToolTipText(intl("Filter by Selection"));
      
      d_regexField = new guiTextField();
      // Every edit, including each keystroke, rebuilds both regex filters and reapplies the full
      // filter set.
      d_regexField.getDocument().addDocumentListener(new DocumentListener(){
        
        @Override
        public void insertUpdate( DocumentEvent e )
        {
          updateRegexFilters(true);
        }

        @Override
        public void removeUpdate( DocumentEvent e )
        {
          updateRegexFilters(true);
        }

        @Override
        public void changedUpdate( DocumentEvent e )
        {
          updateRegexFilters(true);
        }
      });
      d_regexField.setToolTipText(intl("Filter by Name or Tag"));
      d_resultsGroupCombo = new SimRootCombobox();
      d_resultsGroupCombo.setNullString(intl("<All>"));
      // Passing true makes the data-set filter change take effect immediately.
      d_resultsGroupCombo.addItemListener(e->updateSimRootFilter(true));
      d_resultsGroupCombo.setToolTipText(intl("Filter by data set"));
      
      // Runs after the toggle listener is attached but before the toggle can fire, so the filter
      // exists only once the user changes the toggle.
      d_followSelectionFilter = null;

      d_editFiltersBtn = new JButton(ResultsFeature.icon_resultsFilterEdit);
      // The dialog edits the column controls in place; only when it closes with OK are its values
      // pushed to the controls and the table re-filtered, so a cancelled dialog leaves the visible
      // rows unchanged.
      d_editFiltersBtn.addActionListener(e->
      {
        SetNumericFilterWindow<ZoneVisLeaf> editor = new SetNumericFilterWindow<ZoneVisLeaf>(
            SwingUtilities.getWindowAncestor(this), d_columnControls);
        editor.loadFilters();
        if(editor.doModal() == guiDialog.OK)
        {
          editor.updateFilters();
          updateFilters();
        }
      });
      d_editFiltersBtn.setToolTipText(intl("More Filters..."));
      
      d_clearFiltersBtn = new JButton(ResultsFeature.icon_resultsFilterClear);
      d_clearFiltersBtn.addActionListener(e->clearFilters());
      d_clearFiltersBtn.setToolTipText(intl("Clear Filters"));
      
      JLabel filterStatusLbl = new JLabel("");
      // Refreshed on both model and sorter events, so the text follows data reloads as well as
      // filter changes.
      d_tableModel.addTableModelListener(e->filterStatusLbl.setText(getFilterInfoDescription()));
      d_tableFilters.addRowSorterListener(e->filterStatusLbl.setText(getFilterInfoDescription()));
      filterStatusLbl.setText(getFilterInfoDescription());
      
      
      // Eight layout columns, one for each component on the first row, with the third growing to
      // give the regex field spare width; the table spans all eight.
      setLayout(new MigLayout("fill", "[][][grow][][][][][]", "[]12[grow]"));
      add(new guiLabel(intl("Filter:")));
      add(d_resultsGroupCombo);
      add(d_regexField, "grow");
      add(new JLabel(ResultsFeature.icon_resultsFind));
      add(d_followTimeToggle);
      add(d_followSelectionToggle);
      add(d_editFiltersBtn);
      add(d_clearFiltersBtn, "wrap");
      add(filterStatusLbl, "span 2, wrap");
      add(d_editor, "span 8, grow");
    }
    
    /**
     * Header text for columns 3 onward comes from the controls in list order, which lines up with
     * the model only because the controls were given consecutive indices from 3.
     */
    private Vector<String> generateColHeaders()
    {
      Vector<String> colHeaders = new Vector<>(
          List.of(
              intl("Data Set"),
              intl("Time (s)"), 
              intl("Name")
              ));
      colHeaders.addAll(d_columnControls.stream().map(control->control.getColHeader()).toList());
      return colHeaders;
    }
    
    /**
     * Rebuilds the whole column set and clears existing rows, so callers must load data objects
     * afterwards, as updateData does. For example, concentration keys {CO, O2} give columns 6 = CO
     * and 7 = O2, for eight columns in total.
     */
    private void updateTableAndModel(Set<String> concentrations)
    {
      d_tableModel.clearData();
      d_table.clearRows();
      
      d_columnControls = new ArrayList<>();
      // Leaf temperatures are stored in kelvin and converted to the control's current unit each
      // time the column is mapped; with the Celsius default, 293.15 K appears as 20.
      d_columnControls.add(new LogicColumnFilterControl<ZoneVisLeaf>(TEMPERATURE_IX, 
          control->leaf->{
            return Arrays.stream(leaf.getTemperatures()).map(val->UnitDouble.convert(val, SI.KELVIN, control.getUnit())).
                boxed().collect(Collectors.toList()); 
          },
          SI.CELSIUS, 
          UnitSystem::getTemperature,
          unit->String.format(intl("T (%s)"),unit.toString()),
          intl("Temperature"),
          intl("Sort by Temperature"),
          intl("Filter by Temperature:"))); 
      
      // Pressures are stored in pascal and start in pascal; UnitSystem::getPressure supplies the
      // unit when the unit system changes.
      d_columnControls.add(new LogicColumnFilterControl<ZoneVisLeaf>(PRESSURE_IX, 
          control->leaf->{
            return Arrays.stream(leaf.getPressures()).map(val->UnitDouble.convert(val, SI.PASCAL, control.getUnit())).
                boxed().collect(Collectors.toList()); 
          },
          SI.PASCAL, 
          UnitSystem::getPressure,
          unit->String.format(intl("P (%s)"),unit.toString()),
          intl("Pressure"),
          intl("Sort by Pressure"),
          intl("Filter by Pressure:"))); 
      
      // The same kg/m^3 unit is used both as the source unit for conversion and as the initial
      // display unit.
      d_columnControls.add(new LogicColumnFilterControl<ZoneVisLeaf>(DENSITY_IX, 
          control->leaf->{
            return Arrays.stream(leaf.getDensities()).
                map(val->UnitDouble.convert(val, SI.KILOGRAM.divide(SI.METER.pow(3)), 
                    control.getUnit())).
                boxed().collect(Collectors.toList()); 
          },
          SI.KILOGRAM.divide(SI.METER.pow(3)), 
          UnitSystem::getDensity,
          unit->String.format(intl("D (%s)"),unit.toString()),
          intl("Density"),
          intl("Sort by Density"),
          intl("Filter by Density:"))); 
      
      // Concentration columns follow density at index 5; since updateData passes a TreeSet, the
      // keys come in sorted order and the column order stays the same between loads of the same
      // species.
      int index = 6;
      for(String concentration : concentrations)
      {
        // Each lambda captures its own loop key, so every column reads only its species' values
        // from the leaf.
        d_columnControls.add(new LogicColumnFilterControl<ZoneVisLeaf>(index++, 
            control->leaf->{
              return Arrays.stream(leaf.getConcentrations(concentration)).boxed().
                  collect(Collectors.toList());
            },
            SI.KILOGRAM.divide(SI.KILOGRAM),
            usys->usys.getUnit(UnitSystem.SPECIES_CONCENTRATION),
            unit->String.format(intl("%1$s (%2$s)"), concentration, unit.toString()),
            String.format(intl("%s Concentration"), concentration),
            String.format(intl("Sort by %s"), concentration),
            String.format(intl("Filter by %s:"), concentration)));
      }
      
      //Set column headers and formatting. 
      Vector<String> colHeaders = generateColHeaders();
      // Column classes follow the same order as the headers, and the loop below assigns them by
      // index.
      List<Class> colClasses = new ArrayList<>(List.of(
                String.class, 
                Double.class, 
                String.class
        ));
      colClasses.addAll(d_columnControls.stream().map(control->control.getColClass()).toList());
      
      d_tableModel.setColumnCount(colHeaders.size());
      d_tableModel.setColumnIdentifiers(colHeaders);
      for(int i = 0; i < colClasses.size(); i++)
        d_tableModel.setColumnClass(i, colClasses.get(i));
      
      //Set column mappers.
      d_tableModel.clearColumnMappers();
      // The data-set and zone names are repeated once per timestep so these lists have the same
      // length as the time column, giving every row of a leaf the same set and name.
      d_tableModel.setColumnMapper(SET_IX, leaf->new RepeatedList<>(
          Collections.singletonList(leaf.getSimulationName()),
          leaf.getTimes().length));
      d_tableModel.setColumnMapper(TIME_IX, leaf->Arrays.stream(leaf.getTimes()).boxed().collect(Collectors.toList()));
      d_tableModel.setColumnMapper(NAME_IX, leaf->new RepeatedList<>(
          Collections.singletonList(leaf.getName()),
          leaf.getTimes().length));
      
      for(LogicColumnFilterControl<ZoneVisLeaf> control : d_columnControls)
        control.addColumnMapper(d_tableModel);
      
      //Set column units.
      d_tableModel.setUnitForCol(TIME_IX, d_timeUnit);
      for(LogicColumnFilterControl<ZoneVisLeaf> control : d_columnControls)
        d_tableModel.setUnitForCol(control.getColIx(),control.getUnit());
      
      //Set column contexts.
      for(int i = 0; i < colHeaders.size(); i++)
        d_table.setColumnEditable(i, false);
      
      List<String> colTooltips = new ArrayList<>(List.of(
          intl("Result ID"),
          intl("Simulation Timestep"),
          intl("Flowpath ID")
          ));
      colTooltips.addAll(d_columnControls.stream().map(col->col.getColTooltip()).toList());
      // The header is replaced on each rebuild because the tooltip array has to match the new
      // column count.
      d_table.setTableHeader(new ToolTipTableHeader(d_table.getColumnModel(),colTooltips.toArray(new String[0])));
      // Clearing first keeps repeated rebuilds from stacking duplicate menu entries.
      d_table.clearContextActions();
      d_table.addContextAction(new SetModelSelectionToTableZoneSelection(d_table, d_tableModel));
      d_table.addContextAction(new SetModelSelectionToResultSelection<>(d_table, d_tableModel));
      d_table.addContextAction(new ClearSortComand(d_tableFilters));
      d_table.addContextAction(new SortByColumnCommand(d_tableFilters, NAME_IX, intl("Sort by Name")));
      d_table.addContextAction(new SortByColumnCommand(d_tableFilters, TIME_IX, intl("Sort by Time")));
      for(LogicColumnFilterControl<ZoneVisLeaf> control : d_columnControls)
        d_table.addContextAction(control.buildSortCommand(d_tableFilters));
    }


    /**
     * Added or removed visualization roots trigger a full reload; updateUnits follows because the
     * rebuild creates fresh controls at their default units.
     */
    @Override
    public void update( Events events )
    {
      super.update(events);
      EvdatorApp app = EvdatorApp.getApp();
      if(events.getEvents(VisRoot.class).hasAddedObjs() ||
          events.getEvents(VisRoot.class).hasRemovedObjs())
      {
        // The cached room-to-leaf map refers to the old results and must be dropped before
        // reloading.
        if(d_followSelectionFilter != null)
          d_followSelectionFilter.markDirty();
        updateData((ResultsRoot) 
            app.getData().getComponentData(ResultsDataComp.GUID));
        updateUnits(app.getUnitSystem());
      }
      
      for(EventChannel<? extends EvdatorData> channel :
          events.getAffectedChannels(EvdatorData.class))
      {
        // A loaded or reset model clears all filters and rebinds the selection filter to the new
        // selection model and results root.
        if(channel.hasChangedObjs(EvdatorData.MODEL_LOADED, EvdatorData.MODEL_RESET))
        {
          clearFilters();
          if(d_followSelectionFilter != null)
          {
            d_followSelectionFilter.updateEvdatorData(app.getData().selection, 
                (ResultsRoot) app.getData().getComponentData(ResultsDataComp.GUID));
          }
        }
        if(channel.hasChangedObjs(EvdatorData.UNITSYSTEM_CHANGED))
        {
          updateUnits(app.getUnitSystem());
        }
      }
      
      for(EventChannel<?> channel : events.getChannels())
      {
        // The selection filter reads the live selection when each row is tested, so a selection
        // change needs only a re-sort to re-run it, and only while the toggle is on.
        if(channel.containsChange(EvdatorData.SELECTION_CHANGED) && 
            d_followSelectionFilter != null &&
            d_followSelectionToggle.isSelected())
        {
          d_tableFilters.sort();
        }
      }
      
    }
    
    public Pair<Double, Double> getTimeRange()
    {
      return d_timeFilter.getTimeRange();
    }
    
    /**
     * Moves the time filter to the session's current time and always returns true.
     */
    public boolean update( IAnimSession session )
    {
        updateTimeFilter( (Double) session.get( IAnimSession.TIME ), true );
        return true;
    }
    
    /**
     * The first count comes from the view after filtering, the second from the unfiltered model,
     * as in "Showing 40 of 400 rows."
     */
    private String getFilterInfoDescription()
    {
      int displayedRows = d_table.getRowCount();
      int modelRows = d_tableModel.getUnfilteredModelCount();
      return String.format(intl("Showing %s of %s rows."), 
          displayedRows, 
          modelRows);
    }
    
    /**
     * Reloads everything from the results root: data-set choices, columns and rows. Timesteps are
     * merged across leaves, so leaves with times {0, 10} and {0, 10, 20} give the time filter {0,
     * 10, 20}.
     */
    private void updateData(ResultsRoot dataRoot)
    {

      d_resultsGroupCombo.setItems(dataRoot.flatten(SimulationRoot.class));
      
      //Clear any old filters.
      d_tableFilters.setRowFilter(null);
      
      //Populate table and model.
      Collection<ZoneVisLeaf> dataToDisplay = 
          dataRoot.flatten(ZoneVisLeaf.class);
      //Clear table's rows.
      d_table.clearRows();
      d_tableModel.clearData();
      //Clear model's rows.
      d_tableModel.setNumRows(0);
      // A set keeps each timestep once however many leaves share it.
      Set<Double> timesteps = new HashSet<>();
      SortedSet<String> concentrations = new TreeSet<>();
      for(ZoneVisLeaf leaf : dataToDisplay)
      {
        timesteps.addAll(Arrays.asList(ArrayUtils.toObject(leaf.getTimes())));
        concentrations.addAll(leaf.getConcentrationKeys());
      }
      
      // Must run before setDataObjects so the column mappers exist for the new leaves.
      updateTableAndModel(concentrations);
      
      d_tableModel.setDataObjects(dataToDisplay);
      d_timeFilter.setTimesteps(timesteps);

      //Apply filters.
      updateFilters();
    }
    
    /**
     * Column headers include unit text, so they are regenerated here, and model.update makes the
     * cells show values in the new units.
     */
    private void updateUnits(UnitSystem units)
    {
      d_timeUnit = units.getTime();
      d_tableModel.setUnitForCol(TIME_IX, d_timeUnit);
      for(LogicColumnFilterControl<ZoneVisLeaf> control : d_columnControls)
      {
        control.updateUnit(units, d_tableModel, d_table);
      }
      //Set column headers and formatting. 
      d_tableModel.setColumnIdentifiers(generateColHeaders());
      d_tableModel.update();
      updateFilters();
    }

    /**
     * 
     * Clear the filters of this SelectionTab.
     */
    public void clearFilters()
    {
      // Each step below is called with false so that the filters are reapplied once, at the end,
      // rather than after every reset; the follow-time toggle keeps its state.
      d_regexField.setValue("");
      updateRegexFilters(false);
      // Sets the time filter back to timestep 0.
      updateTimeFilter(0,false);
      for(LogicColumnFilterControl<ZoneVisLeaf> control : d_columnControls)
        control.resetFilter();
      d_followSelectionToggle.setSelected(false);
      d_resultsGroupCombo.setSelectedItem(null);
      updateSimRootFilter(false);
      updateFilters();
    }

    /**
     * The trimmed text feeds both the name and tag filters, and the ones that were built are ORed,
     * so a row passes if either its name or its tags match; if neither could be built, no regex
     * filter applies.
     */
    private void updateRegexFilters(boolean shouldUpdateAndFilter)
    {
      String sanitized = d_regexField.getText().trim();
      updateNameFilter(sanitized);
      updateTagFilter(sanitized);
      Set<RowFilter<guiDefaultTableModel,Integer>> regexSet = 
          Stream.of(d_regexNameFilter, d_regexTagFilter).
          filter(regFilter->regFilter != null).
          collect(Collectors.toSet());
      if(regexSet.size() > 0)
        d_regexOrFilter = RowFilter.orFilter(regexSet);
      else
        d_regexOrFilter = null;
      if(shouldUpdateAndFilter)
        updateFilters();
    }

    /**
     * RowFilter.regexFilter matches by find, so part of a name is enough: "itch" matches
     * "Kitchen". An invalid pattern such as "[" leaves the name filter null, which drops it
     * instead of hiding all rows.
     */
    private void updateNameFilter(String regexText)
    {
      RowFilter<guiDefaultTableModel,Integer> rf = null;
      try 
      {
          rf = RowFilter.regexFilter(regexText, NAME_IX);
      }
      catch (PatternSyntaxException e) 
      {
        System.err.println(e);
      }
      d_regexNameFilter = rf;
    }
    
    private void updateTagFilter(String regexText)
    {
      RowFilter<guiDefaultTableModel,Integer> rf = null;
      try
      {
        // Tags come from the leaf's corresponding room when that is a SchematicRoom; any other
        // leaf offers an empty tag set.
        rf = new TagFilter<ZoneVisLeaf>(regexText, leaf->{
          Object corresponding = leaf.getCorrespondingRoom();
          return (corresponding instanceof SchematicRoom)?
              ((SchematicRoom) corresponding).getTags():
              Collections.emptySet();
        });
      }
      catch(PatternSyntaxException e)
      {
        System.err.println(e);
      }
      d_regexTagFilter = rf;
    }
    
    /**
     * A null combo selection, the "<All>" entry, leaves the data-set filter null so every set is
     * shown.
     */
    private void updateSimRootFilter(boolean shouldUpdateAndFilter)
    {
      RowFilter<guiDefaultTableModel,Integer> rf = null;
      try 
      {
        SimulationRoot visibleGroup = (SimulationRoot) d_resultsGroupCombo.getSelectedItem();
        //Match the data set name literally and in full.
        if(visibleGroup != null)
          rf = RowFilter.regexFilter("^" + Pattern.quote(visibleGroup.getName()) + "$",SET_IX);
      }
      catch (PatternSyntaxException e) 
      {
        System.err.println(e);
      }
      d_groupFilter = rf;
      if(shouldUpdateAndFilter)
        updateFilters();
    }

    private void updateTimeFilter(double timestep, boolean shouldUpdateAndFilter)
    {
      // setTimestep reports whether the timestep changed, and only then are filters reapplied, so
      // animation frames at the same time do not re-filter the table.
      if(d_timeFilter.setTimestep(timestep))
      {
        if(shouldUpdateAndFilter)
          updateFilters();        
      }
    }

    /**
     * Rebuilds the combined filter from scratch each time; a row must pass every filter in the
     * list, and with none active the empty AND keeps every row. Each control's filter is rebuilt
     * here from its current settings.
     */
    private void updateFilters()
    {
      List<RowFilter<guiDefaultTableModel, Integer>> filters = new ArrayList<>();
      if(d_followTimeToggle.isSelected())
        filters.add(d_timeFilter);
      if(d_regexOrFilter != null)
        filters.add(d_regexOrFilter);
      if(d_groupFilter != null)
        filters.add(d_groupFilter);
      for(LogicColumnFilterControl<ZoneVisLeaf> control : d_columnControls)
        filters.add(control.buildFilter());
      if(d_followSelectionToggle.isSelected())
        filters.add(d_followSelectionFilter);
      d_tableFilters.setRowFilter(RowFilter.andFilter(filters));
      // Row headers are refreshed after the new filter so they follow the rows now shown.
      d_table.updateRowHeaders();
    }

  }

  /**
   * A row passes if its leaf is selected directly or belongs to any selected schematic room.
   */
  private static class ActiveZoneSelectionFilter extends RowFilter<guiDefaultTableModel, Integer>
  {
    private MerlinSelectionModel d_selection;
    private ResultsRoot d_results;
    /**
     * Lazily filled map from room to its leaves; null means the cache must be rebuilt from
     * d_results.
     */
    private HashMap<Object, Set<ZoneVisLeaf>> d_zoneToLeaves;
    
    public ActiveZoneSelectionFilter(MerlinSelectionModel selection, ResultsRoot resultsRoot)
    {
      d_selection = selection;
      d_results = resultsRoot;
    }
    
    /**
     * The old cache belongs to the previous results root, so it is dropped along with the
     * rebinding.
     */
    public void updateEvdatorData(MerlinSelectionModel select, ResultsRoot results)
    {
      d_selection = select;
      d_results = results;
      markDirty();
    }

    @Override
    public boolean include( Entry<? extends guiDefaultTableModel, ? extends Integer> value )
    {
      // The identifier is a model row index, not a view index, so it can be passed straight to the
      // model.
      int rowIx = value.getIdentifier();
      ObjectBackedTableModel<ZoneVisLeaf> model = (ObjectBackedTableModel<ZoneVisLeaf>) value.getModel();
      ZoneVisLeaf leaf = model.getSelectionAtModelIx(rowIx);
      boolean explicitSelection = d_selection.getSelected(ZoneVisLeaf.class).contains(leaf);
      // The room lookup runs only when the leaf is not selected directly, and it runs for each row
      // tested, so the cache keeps repeated room queries cheap.
      return explicitSelection ||  
          getLeavesForPaths(d_selection.getSelected(SchematicRoom.class)).contains(leaf);
    }
    
    public void markDirty()
    {
      d_zoneToLeaves = null;
    }

    public Set<ZoneVisLeaf> getLeavesForPaths(Collection<SchematicRoom> rooms)
    {
      return rooms.stream().flatMap(room->getConnectedLeaves(room).stream()).
          collect(Collectors.toSet());
    }
    
    /**
     * The first query for a room asks the results root and stores the leaves in a new set; later
     * queries return that set until markDirty clears the map.
     */
    public Set<ZoneVisLeaf> getConnectedLeaves(SchematicRoom room)
    {
      if(d_zoneToLeaves == null)
        d_zoneToLeaves = new HashMap<>();
      if(!d_zoneToLeaves.containsKey(room))
      {
        d_zoneToLeaves.putIfAbsent(room, new HashSet<>());
        d_zoneToLeaves.get(room).addAll(d_results.getLeavesForZone(room));
      }
      return d_zoneToLeaves.get(room);
    }
  }
  
  /**
   * Selects the zones behind the highlighted rows, replacing the current selection in one undo
   * step.
   */
  private static class SetModelSelectionToTableZoneSelection
      extends AbstractCommand
  {
    private final leanGuiTable d_table;
    private final ObjectBackedTableModel<ZoneVisLeaf> d_model;

    public SetModelSelectionToTableZoneSelection(leanGuiTable table,
        ObjectBackedTableModel<ZoneVisLeaf> model)
    {
      super(intl("Select Highlighted Zones"), null);
      d_table = table;
      d_model = model;
    }

    public void execute()
    {
      // Does nothing while the command is disabled or when no results root exists.
      if(!isEnabled())
        return;
      
      ResultsRoot root = (ResultsRoot) EvdatorApp.getApp().getData().getComponentData(ResultsDataComp.GUID);
      if(root == null)
        return;
      
      Collection<Object> toSelect = new HashSet<>();
      for(int i : d_table.getSelectedRows())
      {
        // View rows must be converted to model rows because sorting and filtering reorder and hide
        // rows in the view.
        int modelIx = d_table.convertRowIndexToModel(i);
        ZoneVisLeaf leafForRow = d_model.getSelectionAtModelIx(modelIx);
        // Rows without a matching zone are skipped, and the set merges the many rows of one leaf
        // into a single zone.
        Object potentialZone = root.getZoneForVisleaf(leafForRow);
        if(potentialZone != null)
          toSelect.add(potentialZone);
      }
      // The undo entry restores the previous selection, and begin and end bracket the clear and
      // select so they undo as one action.
      Undo.begin(intl("Select Highlighted Zones"));
      EvdatorData vd = EvdatorApp.getAppData();
      Undo.insertUndoEntry_restoreSelection(vd);
      vd.selection.clear();
      vd.selection.selectAll(toSelect);
      Undo.end(vd);
    }
  }
}
