/*
 * Swing editor panel for a Zone that shows its read-only name, tags, color, a table of leakage
 * areas to every other zone, and a 3D location. init copies a zone into the widgets and loads the
 * table. preview validates and writes only color and location into the given zone. commit puts
 * that write, the replacement of the zone's leaks in the bridge list and the tag update into one
 * composite "Edit Zone" task that the task manager runs. Call init before commit or
 * previewLeakTblMdl, because saving replaces every leak of the zone with whatever the table model
 * holds.
 */
package eltabex.gui.zones;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;
import javax.vecmath.Point3d;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.bridge.BridgeList;
import eltabex.domain.zones.Leak;
import eltabex.domain.zones.LeakUtil;
import eltabex.domain.zones.Zone;
import eltabex.geom.Geometry;
import eltabex.gui.TagEditor;
import eltabex.gui.geom.GeomGuiUtil;
import eltabex.gui.geom.Point3DPanel;
import eltabex.unitsystem.UnitSystem;
import eltabex.util.Util;

import melvotra.geometry.objs.EmptyGeom;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.Point;
import melvotra.gui.GridBagUtil;
import melvotra.gui.IEditor;
import melvotra.gui.TitleSeparator;
import melvotra.gui.colorscheme.ColorButton;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiTextField;
import melvotra.gui.table.guiTable;
import melvotra.gui.table.guiTableEditor;
import melvotra.units.UnitDouble;
import melvotra.util.AOneTimeTask;
import melvotra.util.CompositeTask;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.SortCache;

/**
 * Editor for a single Zone. The outer zone is shown disabled and never written back.
 */
public class ZonePnl extends guiPanel implements IEditor<Zone>
{
    private static final long serialVersionUID = -1186846390114269095L;

    private final guiTextField          d_nameFld;
    private final TagEditor             d_tagsFld;
    private final ColorButton           d_colorBtn;
    private final Point3DPanel          d_pointPnl;
    private final LeakTblMdl      	d_leakTblMdl;
    private final guiTable       	d_leakTable;
    
    /**
     * Used only to load the leak table. commit fetches the application's mediator instead.
     */
    private final PyroMod                d_mediator;

    public ZonePnl(final PyroMod mediator)
    {
        super(new GridBagLayout());

        d_mediator = mediator;
 
         // creating the name label/field
        final guiLabel nameLbl = new guiLabel(Intl.intl("Name:"));
        d_nameFld = new guiTextField();
        // save never writes the name, so it is display-only.
        d_nameFld.setEditable(false);
        
        // creating the tag label/field
        final guiLabel tagsLbl = new guiLabel(Intl.intl("Tags:"));
        d_tagsFld = new TagEditor();

        // creating the color label/button
        final guiLabel colorLbl = new guiLabel(Intl.intl("Color:"));
        d_colorBtn = new ColorButton();
        // With fill NONE, fixing the minimum at the preferred size keeps the button from
        // collapsing when the panel is narrow.
        d_colorBtn.setMinimumSize(d_colorBtn.getPreferredSize());
        
        // creating the point editor for the zone location
        d_pointPnl = new Point3DPanel(null, false);
        final TitleSeparator geomLbl = new TitleSeparator(Intl.intl("Location"));

        final TitleSeparator leakLbl = new TitleSeparator(Intl.intl("Leakage Areas"));

        // creating the leak table
        d_leakTblMdl = new LeakTblMdl();
        d_leakTable = new guiTable(d_leakTblMdl, 0);
        final guiTableEditor tblEditor = new guiTableEditor(d_leakTable, 0);
        // Gives the table an initial viewport of 300x100 pixels inside its editor.
        d_leakTable.setPreferredScrollableViewportSize(new Dimension(300, 100));

        // adding components to the pnl
        int row = 0;
        // row starts at 0 and is pre-incremented, so rows run 1 to 7: name, tags, color, leak
        // title, leak table, location title, point panel.
        GridBagUtil.add(this, nameLbl,            0, ++row,  1, 1, 0, 0,  6, 0, GridBagConstraints.NONE,         0.0,  0.0, GridBagConstraints.WEST);
        GridBagUtil.add(this, d_nameFld,          1, row,    1, 1, 0, 6,  6, 0, GridBagConstraints.HORIZONTAL,   1.0,  0.0, GridBagConstraints.WEST);
        
        GridBagUtil.add(this, tagsLbl,            0, ++row,  1, 1, 0, 0,  6, 0, GridBagConstraints.NONE,         0.0,  0.0, GridBagConstraints.WEST);
        GridBagUtil.add(this, d_tagsFld.getEditor(),          1, row,    1, 1, 0, 6,  6, 0, GridBagConstraints.HORIZONTAL,   1.0,  0.0, GridBagConstraints.WEST);
        
        GridBagUtil.add(this, colorLbl,           0, ++row,  1, 1, 0, 0,  6, 0, GridBagConstraints.NONE,         0.0,  0.0, GridBagConstraints.WEST);
        GridBagUtil.add(this, d_colorBtn,         1, row,    1, 1, 0, 6,  6, 0, GridBagConstraints.NONE,         0.0,  0.0, GridBagConstraints.WEST);

        GridBagUtil.add(this, leakLbl,            0, ++row,  2, 1, 0, 0,  6, 0, GridBagConstraints.HORIZONTAL,   1.0,  0.0, GridBagConstraints.WEST);
        // Only the table uses BOTH fill with a nonzero vertical weight, so it takes up any extra
        // height.
        GridBagUtil.add(this, tblEditor,          0, ++row,  2, 1, 0, 12, 6, 0, GridBagConstraints.BOTH,         1.0,  1.0, GridBagConstraints.WEST);
        GridBagUtil.add(this, geomLbl,  	  0, ++row,  2, 1, 0, 0,  6, 0, GridBagConstraints.HORIZONTAL,   1.0,  0.0, GridBagConstraints.WEST);
        GridBagUtil.add(this, d_pointPnl,         0, ++row,  2, 1, 0, 12, 0, 0, GridBagConstraints.HORIZONTAL,   1.0,  0.0, GridBagConstraints.WEST);
    }

    //------------------------
    //----- IEditor stuff -----
    //------------------------

    public guiPanel getEditorPanel() { return this; }

    /**
     * Returns null and leaves previewObj untouched when validation fails. Otherwise it returns the
     * same instance with color and location applied, but not tags or leaks.
     */
    public Zone preview(final Zone previewObj)
    {
        if ( !validateData(false, false) ) return null;

        save(previewObj);
        return previewObj;
    }

    /**
     * Turns a zone's geometry into three numbers for GeomGuiUtil and back. A Point gives its x, y,
     * z, and an EmptyGeom gives zeros.
     */
    private static class LocProp extends GeomGuiUtil.AGeomProp<IGeom>
    {
        @Override
        protected double[] saveData(IGeom geom)
        {
            if (geom instanceof Point)
            	return new double[] {((Point) geom).loc.x, ((Point) geom).loc.y, ((Point) geom).loc.z};

            // Any non-Point geometry is expected to be empty. With assertions off, other types
            // also read as 0, 0, 0.
            assert (geom instanceof EmptyGeom);
            return new double[] { 0, 0, 0 };
        }

        @Override
        protected IGeom constructGeom(IGeom baseGeom, double[] data)
        {
            // A zone with no geometry keeps it. For example, typing (1, 2, 3) for such a zone
            // changes nothing, and only a Point zone gets a new Point.
            if (baseGeom instanceof EmptyGeom) return baseGeom;
            return new Point(new Point3d(data[0], data[1], data[2]));
        }
    }

    public void init(final Zone dataObj)
    {
        // A null zone only disables the panel and clears the modified flag, so the widgets keep
        // whatever they showed last.
        setEnabled(dataObj != null && !dataObj.isOuter());
        if ( dataObj != null )
        {
            d_nameFld.setText(dataObj.getName());
            
            d_tagsFld.initTags(dataObj);
            
            d_colorBtn.setColor(dataObj.getColor());

            // load location
            final UnitDouble[] loc =
                GeomGuiUtil.getDataVals(Collections.singleton(dataObj), new LocProp(),
                                        3, Geometry.LU);
            // Indices 0 to 2 follow the x, y, z order that LocProp.saveData produces.
            d_pointPnl.setX(loc[0]);
            d_pointPnl.setY(loc[1]);
            d_pointPnl.setZ(loc[2]);

            // load the leakage table
            d_leakTblMdl.load(dataObj, d_mediator);
        }
        
        // Reset after loading, so the values just filled in do not count as user edits.
        setModified(false);
    }

    /**
     * Returns the same zone. An outer zone is returned untouched without running any task.
     */
    public Zone commit(final Zone dataObj)
    {
        // the outer zone is not edited
        if (dataObj.isOuter()) return dataObj;

        // The same mediator owns the composite task and is passed to the tag update task.
        final PyroMod domain = EltaBex.getApp().getMediator();
        final CompositeTask<PyroMod> editTask = new CompositeTask<PyroMod>(domain);
        editTask.addTask(new AOneTimeTask()
        {
            public void run()
            {
                // Writes color and location first. The next step then replaces all leaks of this
                // zone in the mediator's bridge list.
                save(dataObj);

                // save leak areas to the bridges
                d_leakTblMdl.save(dataObj, EltaBex.getApp().getMediator().getBridges());
            }
        });
        
        // Tag changes are part of the same composite task, so one "Edit Zone" execution covers
        // both.
        editTask.addTask(d_tagsFld.getUpdateTagsTask(domain, dataObj));
        
        EltaBex.getApp().getMediator().getTaskManager().exec(editTask, Intl.intl("Edit Zone"));
        setModified(false);
        
        return dataObj;
    }

    protected void save(final Zone dataObj)
    {
        // The outer zone is never written. Only color and location are set here; name, tags and
        // leaks are handled elsewhere.
        if ( dataObj.isOuter() ) return;

        // set color
        dataObj.setColor(d_colorBtn.getColor());

        // save geometry
        final UnitDouble[] loc = new UnitDouble[] { d_pointPnl.x(), d_pointPnl.y(), d_pointPnl.z() };
        // Values are passed in Geometry.LU. LocProp.constructGeom decides whether the geometry
        // actually changes.
        GeomGuiUtil.setDataVals(Collections.singleton(dataObj), new LocProp(),
                            	Geometry.LU, loc);
    }
    
    /**
     * Writes the table's current leaks straight into the given bridge list, outside any task,
     * replacing that zone's existing leaks.
     */
    public void previewLeakTblMdl(final Zone zone, final BridgeList bridges)
    {
        d_leakTblMdl.save(zone, bridges);
    }

    //----------------------------------------
    //----- inner class - LeakTblMdl ---------
    //----------------------------------------

    private static class LeakTblMdl extends AbstractTableModel
    {
        private static final long serialVersionUID = 7104561013331363347L;

        // col constants
        private static final int COL_ZONE = 0, COL_LEAK_AREA = 1;

        /**
         * Read once when the model is built. Both the header and every displayed or entered area
         * use this unit.
         */
        private final Unit d_areaUnit = EltaBex.getApp().getUnitSystem().getUnit(UnitSystem.LEAK_AREA);
        /**
         * One row per zone other than the edited one, in sorted order. The row index maps to a
         * zone through this cache.
         */
        private SortCache<Zone> d_sortedZones;
        /**
         * Leak area per neighbouring zone. A zone with no entry shows 0 and gets no leak on save.
         */
        private Map<Zone, UnitDouble> d_leaks;

        public LeakTblMdl()
        {
            d_leaks = new LinkedIdentityHashMap<Zone, UnitDouble>();
            // Both start empty, so the table has zero rows until load is called.
            d_sortedZones = new SortCache<Zone>(Collections.EMPTY_LIST);
        }

        public void load(final Zone zone, final PyroMod mediator)
        {
            // sort all zones other than this one
            final Collection<Zone> zones = mediator.getZoneMgr().flatten(obj -> obj != zone);
            d_sortedZones = new SortCache<Zone>(Util.sort(zones));

            // get leak entry for every zone
            d_leaks.clear();
            for (final Leak leak : LeakUtil.getLeaks(mediator, zone))
            {
                // If two leaks join the same pair of zones, the later one's area overwrites the
                // earlier in the map.
                final Zone otherZone = leak.otherZone(zone);
                d_leaks.put(otherZone, leak.area);
            }

            fireTableDataChanged();
        }

        /**
         * Afterwards the bridge list holds exactly one leak per map entry for this zone. For
         * example, old leaks A-B 0.5 and A-C 0.2, edited to C = 0 and D = 0.1, leave A-B 0.5 and
         * A-D 0.1.
         */
        public void save(final Zone zone, final BridgeList bridges)
        {
            // remove old leaks
            final List<Leak> oldLeaks = new ArrayList<Leak>(LeakUtil.getLeaks(bridges, zone));
            bridges.removeAll(oldLeaks);

            // construct new leaks
            final List<Leak> newLeaks = new ArrayList<Leak>(d_leaks.size());
            for (final Map.Entry<Zone, UnitDouble> entry : d_leaks.entrySet())
            {
                final Leak leak = new Leak(zone, entry.getKey(), entry.getValue());
                newLeaks.add(leak);
            }

            bridges.addAll(newLeaks);
        }

        //-----------------------------------------
        //----- AbstractTableModel stuff ----------
        //-----------------------------------------

        public int getRowCount() { return d_sortedZones.size(); }
        public int getColumnCount() { return 2; }

        /**
         * Double for the area column lets the JTable use its numeric renderer and editor. Unknown
         * indices return null.
         */
        public Class<?> getColumnClass(final int columnIndex)
        {
            switch (columnIndex)
            {
                case COL_ZONE:          return String.class;
                case COL_LEAK_AREA:     return Double.class;
            }
            
            return null;
        }
        
        public String getColumnName(final int column)
        {
            switch (column)
            {
                case COL_ZONE:          return Intl.intl("Zone");
                case COL_LEAK_AREA:
                {
                    // The header shows the area unit in parentheses, so entered numbers are read
                    // in that unit.
                    return Intl.intl("Leak Area") + " (" + d_areaUnit + ")";
                }
            }
            
            return null;
        }
        
        public boolean isCellEditable(final int rowIndex, final int columnIndex)
        {
            // Only leak areas are editable. Zone names are fixed.
            return columnIndex == COL_LEAK_AREA;
        }
        
        public Object getValueAt(final int rowIndex, final int columnIndex)
        {
            final Zone zone = d_sortedZones.get(rowIndex);
            switch (columnIndex)
            {
                case COL_ZONE:
                    return zone.getName();
                    
                case COL_LEAK_AREA:
                {
                    final UnitDouble la = d_leaks.get(zone);
                    // A missing entry shows 0.0. Stored values are converted into the display
                    // unit.
                    return la == null ? 0.0 : la.getValue(d_areaUnit);
                }
            }
            
            return null;
        }
        
        public void setValueAt(final Object value, final int rowIndex, final int columnIndex)
        {
            if (columnIndex != COL_LEAK_AREA) return;
            
            // The cast relies on getColumnClass reporting Double for this column.
            final Double val = (Double)value;
            // A negative value is ignored, and the cell keeps its previous value.
            if ( val != null && val < 0 ) return;
            
            final Zone zone = d_sortedZones.get(rowIndex);
            // Null or 0 removes the entry, so no zero-area leak is created on save. For example,
            // typing 2.5 stores 2.5 in the area unit, and typing 0 deletes the zone's entry.
            if ( val == null || val == 0.0 )
                d_leaks.remove(zone);
            else
                d_leaks.put(zone, new UnitDouble(val, d_areaUnit));

            // Repaints only the edited cell. The row set itself does not change here.
            fireTableCellUpdated(rowIndex, columnIndex);
        }
    }
}
