/*
 * Provides a modal dialog for editing the model's animated 3D volume slices as table rows, then
 * writing the edits back as one undoable composite task. loadData wraps each slice from the
 * model's 3D slice list in a proxy and records proxy-to-slice pairs in an identity map. The table
 * edits only those proxies. When doModal returns OK, saveData compares the table rows with that
 * map to decide which slices to add, delete, update and reorder. validateData rejects the rows if
 * any two proxies are equal.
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

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.EltaBex;
import eltabex.domain.output.Slice;
import eltabex.domain.output.VolumeSlice;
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

public class Slcf3dDialog extends guiDialog {
    private static final long serialVersionUID = 1L;

    private final PyroMod d_pyroMod=EltaBex.getApp().getMediator();
    private final guiTableEditor d_editor;
    private final guiTable d_table;
    private Unit d_lengthUnit;
    /**
     * Keyed by object identity, so a proxy still finds its source slice after its values are
     * edited. Rows added in the table never appear here, which is how saveData tells new rows from
     * existing ones.
     */
    private final Map<VolumeSlice.VolumeSliceProxy,VolumeSlice> d_cloneToOGSliceMap;

    private static final String OPT_YES=Intl.intl("YES");
    private static final String OPT_NO=Intl.intl("NO");

    public Slcf3dDialog(final JFrame parent) {
        super(parent,Intl.intl("Animated 3D Slices"),guiDialog.OK | guiDialog.CANCEL);

        final UnitSystem system=EltaBex.getApp().getUnitSystem();
        d_lengthUnit=system.getLengthUnit();
        d_cloneToOGSliceMap=new IdentityHashMap<>();

        final guiPanel dlgPanel=getDialogPane();
        dlgPanel.setLayout(new GridBagLayout());

        final QuantityComboBox qCombo=new QuantityComboBox(128L,new QuantityType[]{QuantityType.GAS});
        final ComboBoxTableCell<IQuantity> quantComboCell=new ComboBoxTableCell<>(qCombo);

        // The first lambda builds each new row: every axis runs from 0 to 1 metre, no quantity is
        // set, and both flags are on. Column indexes follow the list order below (Name 0, Min X 1
        // … Max Z 6, quantity 7, vector 8, cell centered 9), which the later setClipboard and
        // setColumnOptions calls rely on.
        final Pair<guiTable,ObjectTableModel<VolumeSlice.VolumeSliceProxy>> tableAndModelPair=guiTableUtil.objectTable(
            ()->new VolumeSlice.VolumeSliceProxy("",new UnitDouble(0.0,SI.METER),new UnitDouble(1.0,SI.METER),
                                            new UnitDouble(0.0,SI.METER),new UnitDouble(1.0,SI.METER),
                                            new UnitDouble(0.0,SI.METER),new UnitDouble(1.0,SI.METER),
                                            null,true,true),

            List.of(
                new TableColProp<>(Intl.intl("Name"),Intl.intl("Name"),String.class,
                                slice->slice.getName(),(slice,val)->slice.setName((val instanceof String) ? (String)val : "")
                                        ,new DefaultCellEditor(new JTextField()),
                                new DefaultTableCellRenderer()),
                new TableColProp<>(Intl.intl("Min X"),Intl.intl("Min X"),UnitDouble.class,
                    slice->slice.getMinx(),(slice,val)->{if(val instanceof UnitDouble unitVal) slice.setMinx(unitVal);}
                    ,new guiTable.UnitDoubleEditor(d_lengthUnit),
                    new guiTable.UnitDoubleRenderer(d_lengthUnit)),
                new TableColProp<>(Intl.intl("Max X"),Intl.intl("Max X"),UnitDouble.class,
                    slice->slice.getMaxx(),(slice,val)->{if(val instanceof UnitDouble unitVal) slice.setMaxx(unitVal);}
                    ,new guiTable.UnitDoubleEditor(d_lengthUnit),
                    new guiTable.UnitDoubleRenderer(d_lengthUnit)),
                new TableColProp<>(Intl.intl("Min Y"),Intl.intl("Min Y"),UnitDouble.class,
                    slice->slice.getMiny(),(slice,val)->{if(val instanceof UnitDouble unitVal) slice.setMiny(unitVal);}
                    ,new guiTable.UnitDoubleEditor(d_lengthUnit),
                    new guiTable.UnitDoubleRenderer(d_lengthUnit)),
                new TableColProp<>(Intl.intl("Max Y"),Intl.intl("Max Y"),UnitDouble.class,
                    slice->slice.getMaxy(),(slice,val)->{if(val instanceof UnitDouble unitVal) slice.setMaxy(unitVal);}
                    ,new guiTable.UnitDoubleEditor(d_lengthUnit),
                    new guiTable.UnitDoubleRenderer(d_lengthUnit)),
                new TableColProp<>(Intl.intl("Min Z"),Intl.intl("Min Z"),UnitDouble.class,
                    slice->slice.getMinz(),(slice,val)->{if(val instanceof UnitDouble unitVal) slice.setMinz(unitVal);}
                    ,new guiTable.UnitDoubleEditor(d_lengthUnit),
                    new guiTable.UnitDoubleRenderer(d_lengthUnit)),
                new TableColProp<>(Intl.intl("Max Z"),Intl.intl("Max Z"),UnitDouble.class,
                    slice->slice.getMaxz(),(slice,val)->{if(val instanceof UnitDouble unitVal) slice.setMaxz(unitVal);}
                    ,new guiTable.UnitDoubleEditor(d_lengthUnit),
                    new guiTable.UnitDoubleRenderer(d_lengthUnit)),
                new TableColProp<>(Intl.intl("Gas Phase Quantity"),Intl.intl("Gas Phase Quantity"),IQuantity.class,
                    slice->slice.getQuant(),(slice,val)->{if(val instanceof IQuantity quant) slice.setQuant(quant);}
                    ,quantComboCell,quantComboCell),
                new TableColProp<>(Intl.intl("Use Vector?"),Intl.intl("Use Vector?"),String.class,
                    slice->slice.isIncludeFlow() ? OPT_YES : OPT_NO,(slice,val)->{
                        // A null value leaves the flag unchanged. Any other value that is not the
                        // localized YES string turns the flag off.
                        if(val!=null) slice.setIncludeFlow(val.equals(OPT_YES));
                    },null,
                    new DefaultTableCellRenderer()),
                new TableColProp<>(Intl.intl("Cell Centered?"),Intl.intl("Cell Centered?"),String.class,
                    slice->slice.isCellCentered() ? OPT_YES : OPT_NO,(slice,val)->{
                        if(val!=null) slice.setCellCentered(val.equals(OPT_YES));
                    },null,
                    new DefaultTableCellRenderer())
            ),24
        );

        d_table=tableAndModelPair.v1;
        d_editor=new guiTableEditor(d_table,30);
        // The quantity clipboard on column 7 uses the same gas-type filter and 128L argument as
        // the combo box, so pasted quantities come from the same set the editor offers.
        d_table.setNullValuesAllowed(false);

        final Predicate<Quantity> qFilter=new QuantityUtil.TypeFilter(128L,QuantityType.GAS);
        d_table.setClipboard(7,new QuantityClipboard(qFilter));

        // The Yes/No columns have no cell editor of their own. They offer only these two strings,
        // which the setters above compare against OPT_YES.
        d_table.setColumnOptions(8,new String[]{OPT_YES,OPT_NO});
        d_table.setColumnOptions(9,new String[]{OPT_YES,OPT_NO});

        // Rows must be loaded before autoSizeColumns so the widths account for real content.
        loadData();
        d_table.autoSizeColumns(200);

        GridBagUtil.add(dlgPanel,d_editor,0,0,2,1,0,0,0,0,GridBagConstraints.BOTH,1.0,1.0,GridBagConstraints.WEST);
        final int height=d_table.getRowHeight();
        d_table.setRowHeight(height+1);

        setResizable(true);
        setMinimumSizeEnabled(true);

        loadPreferredSize(PyroPrefs.LastSlcfDlgSizeX.key.toString(),PyroPrefs.LastSlcfDlgSizeY.key.toString());
    }

    @Override
    public boolean validateData(final boolean showWarn,final boolean allowModify) {
        // Duplicate checking runs only after the parent's own validation has passed.
        if(!super.validateData(showWarn,allowModify))
            return false;// parent found errors or cancelled

        final List<VolumeSlice.VolumeSliceProxy> vslices=getTableEntries();
        // Duplicates are judged by the proxy's equals and hashCode, not by identity.
        if(!noTwo3DSlicesSame(vslices)) {
            doWarn(Intl.intl("Error: Duplicate values of the same quantity are not permitted."));
            return false; // do not allow duplicate slices
        }

        return true;
    }

    private void doWarn(final String msg) {
        showMessageBox(msg);
        requestFocusHack();
    }

    private Collection<VolumeSlice> getAll3DSlices() {
        return d_pyroMod.getSlcf3dList().flatten(VolumeSlice.class);
    }

    /**
     * Selects every column, then each row whose index matches the slice's position in the model
     * list. This works because loadData fills the rows in that same order. Slices that are not
     * found are skipped.
     */
    public void setInitialSel(final Collection<? extends VolumeSlice> slices) {
        d_table.clearSelection();
        d_table.setColumnSelectionInterval(0,d_table.getColumnCount()-1);
        for(final Slice slice: slices) {
            final int ix=Util.indexOf(getAll3DSlices(),slice);
            if(ix<0)
                continue;
            d_table.addRowSelectionInterval(ix,ix);
        }
    }

    /**
     * Fills the identity map as a side effect. This is the only place where existing slices become
     * known to saveData.
     */
    private List<VolumeSlice.VolumeSliceProxy> initProxyMap(final Collection<VolumeSlice> ogSlices) {
        final List<VolumeSlice.VolumeSliceProxy> proxies=new ArrayList<>(ogSlices.size());
        for(final VolumeSlice og: ogSlices) {
            final VolumeSlice.VolumeSliceProxy proxy=og.getProxyRep();
            proxies.add(proxy);
            d_cloneToOGSliceMap.put(proxy,og);
        }
        return proxies;
    }

    public void loadData() {
        final Collection<VolumeSlice> slices=getAll3DSlices();
        final int numRows=slices.size();

        // With no slices the model is left as created, and the map stays empty, so every row later
        // saved counts as new.
        if(numRows>0) {
            final ObjectTableModel<VolumeSlice.VolumeSliceProxy> model=(ObjectTableModel<VolumeSlice.VolumeSliceProxy>)d_table.getModel();
            final List<VolumeSlice.VolumeSliceProxy> proxies=initProxyMap(slices);
            model.setRows(proxies);
        }
    }

    /**
     * Classifies the current rows against the identity map. A row that is not in the map becomes a
     * new VolumeSlice built from its values. A mapped row keeps its source slice. A mapped proxy
     * that is no longer in the table marks its slice for deletion. The tasks then run in this
     * order: property updates, deletes, adds, reorder.
     */
    public void saveData() {
        final CompositeTask<PyroMod> compTask=new CompositeTask<>(d_pyroMod);

        final Map<VolumeSlice,VolumeSlice.VolumeSliceProxy> refToPreEditProps=new HashMap<>();
        // An identity set, so two rows holding equal values stay distinct entries here.
        final Set<VolumeSlice.VolumeSliceProxy> enteredSlices=new LinkedIdentityHashSet<>(getTableEntries());

        final List<VolumeSlice> modelSlices=new ArrayList<>(); // order objects in table
        final List<VolumeSlice> addSlices=new ArrayList<>();
        final List<VolumeSlice> deleteSlices=new ArrayList<>();

        for(final VolumeSlice.VolumeSliceProxy entered: enteredSlices) {
            // Example: with slices A and B loaded and the user deleting B's row and adding row C,
            // the loop yields modelSlices [A, C] and addSlices [C]. The next loop puts B into
            // deleteSlices.
            if(!d_cloneToOGSliceMap.containsKey(entered)) {
                final VolumeSlice newSlice=new VolumeSlice(
                    entered.getName(),entered.getMinx(),entered.getMaxx(),entered.getMiny(),
                    entered.getMaxy(),entered.getMinz(),entered.getMaxz(),entered.getQuant(),
                    entered.isIncludeFlow(),entered.isCellCentered()
                );
                addSlices.add(newSlice);
                modelSlices.add(newSlice);
            }
            if(d_cloneToOGSliceMap.containsKey(entered))
                modelSlices.add(d_cloneToOGSliceMap.get(entered));
        }

        for(final Map.Entry<VolumeSlice.VolumeSliceProxy,VolumeSlice> kvPair: d_cloneToOGSliceMap.entrySet()) {
            if(!enteredSlices.contains(kvPair.getKey()))
                deleteSlices.add(kvPair.getValue());
            else {
                final VolumeSlice og=kvPair.getValue();
                // The snapshot is taken now, before the composite task runs, so undo restores each
                // surviving slice to its state from before this save.
                refToPreEditProps.put(og,og.getProxyRep()); // save pre-edit values
            }
        }

        compTask.addTask(new AUndoableTask() {
            @Override
            public void undo() {
                // Only surviving slices are restored here. Undoing deleted and added slices is
                // left to their own tasks in the composite.
                for(final Map.Entry<VolumeSlice,VolumeSlice.VolumeSliceProxy> kvPair: refToPreEditProps.entrySet())
                    kvPair.getKey().restoreProps(kvPair.getValue());
            }

            @Override
            public void run() {
                // Copies each edited proxy's values onto its source slice. New rows are skipped
                // because they enter the model through AddTask.
                for(final VolumeSlice.VolumeSliceProxy entered: enteredSlices) {
                    if(d_cloneToOGSliceMap.containsKey(entered))
                        d_cloneToOGSliceMap.get(entered).restoreProps(entered);
                }
            }
        });

        compTask.addTask(Tasks.delete(deleteSlices));
        compTask.addTask(new AddTask<>(d_pyroMod.getSlcf3dList(),addSlices));
        // The reorder ignores the current children and imposes the table order, including newly
        // added slices.
        compTask.addTask(new ChangeOrderTask(d_pyroMod.getSlcf3dList(),children->modelSlices));

        d_pyroMod.getTaskManager().exec(compTask,Intl.intl("Save 3D Slices"));
    }

    private List<VolumeSlice.VolumeSliceProxy> getTableEntries() {
        final ObjectTableModel<VolumeSlice.VolumeSliceProxy> model=(ObjectTableModel<VolumeSlice.VolumeSliceProxy>)d_table.getModel();
        return model.getRows();
    }

    /**
     * Returns false as soon as Set.add reports an equal proxy already seen. An empty list passes.
     */
    private static boolean noTwo3DSlicesSame(final List<VolumeSlice.VolumeSliceProxy> slices) {
        final Set<VolumeSlice.VolumeSliceProxy> vslices=new HashSet<>();
        for(final VolumeSlice.VolumeSliceProxy s3d: slices) {
            if(!vslices.add(s3d))
                return false;
        }
        return true;
    }

    @Override
    public int doModal() {
        final int result=super.doModal();
        // The dialog size is stored whether the user pressed OK or Cancel. Only OK writes the
        // slices back.
        savePreferredSize(PyroPrefs.LastSlcfDlgSizeX.key.toString(),PyroPrefs.LastSlcfDlgSizeY.key.toString());
        if(result==guiDialog.OK)
            saveData();
        return result;
    }
}
