package evdator.feature.comps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.function.Supplier;

import javax.swing.Icon;

import melvotra.scene3d.geom.IDisplayableGeomSrc;
import melvotra.util.GroupedSequence;

import evdator.EntryPointFactory;
import evdator.EntryPointHelper;
import evdator.data.Composite;
import evdator.data.ICompElement;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;

/**
 * Data model for one root composite stored in EvdatorData under d_guid. It also collects entry
 * point helpers, which are registered again each time registerEntryPointData is called.
 */
public final class DefaultCompositeDataModel<T extends Composite<V>, V extends ICompElement> implements IDataModel
{
    private final String     d_guid;
    private final Supplier<T> d_data;
    private final int         d_seqIx;
    private final Collection<EntryPointHelper<? extends IMerlinObj>> d_epHelpers;

    // --- DataMgr
    public DefaultCompositeDataModel(Supplier<T> data, String guid, int seqIx) {
        this.d_data    = data;
        this.d_guid    = guid;
        this.d_seqIx   = seqIx;
        this.d_epHelpers = new ArrayList<> ();
    }
    
    public void addEntryPointHelper(EntryPointHelper<? extends IMerlinObj> epHelper) {
        this.d_epHelpers.add(epHelper);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void init(EvdatorData vd) {
        // The supplier is called on every init, so it must return a new composite each time or
        // several data objects would share one.
        vd.setComponentData(this.d_guid, d_data.get());
    }

    @SuppressWarnings("unchecked")
    @Override
    public void reset(EvdatorData vd) {
        ((Composite<?>) vd.getComponentData(this.d_guid)).clear();
    }

    @Override
    public void loadFrom(EvdatorData src, EvdatorData dest) {
        // perform the restoration
        final var srcData = (T) src.getComponentData(d_guid);
        final var destData = (T) dest.getComponentData(d_guid);
        // The destination keeps its own composite object and only its content is restored, so
        // existing references to it stay valid; the assert checks the slot still holds it.
        destData.restoreFrom(srcData);

        // update the selection
        dest.replaceInSel(srcData, destData);
        assert destData == dest.getComponentData(d_guid);
    }

    @Override
    public void addTreeRoots(EvdatorData vd, GroupedSequence roots) {
        // d_seqIx fixes where this composite sits among the grouped tree roots.
        roots.add(this.d_seqIx, vd.getComponentData(this.d_guid));
    }

    @Override
    public void registerEntryPointData() {
        this.d_epHelpers.forEach(helper -> helper.register());
    }

    //
    // --- Component-specific registration routines
    //

    /**
     * Creates common mappings between a composite type and an entry in the
     * ProjectTree, which you can modify further as required. A composite has no
     * properties of its own, so <code>getProps</code> is not handled here.
     * 
     * @return helper to further modify the behaviour.
     */
    @SuppressWarnings("unchecked")
    public EntryPointHelper<T> addDefaultRootEP(Class<T> clazz, Icon treeIcon)
    {
        // Only the icon is set here; all other hooks keep the helper's defaults.
        var helper = (EntryPointHelper<T>) new EntryPointHelper<>(clazz);

        helper.getIcon = (vd, obj, unBolded) -> {
            return treeIcon;
        };

        addEntryPointHelper(helper);

        // return handler
        return helper;
    }

    /**
     * Like the {@link #addDefaultRootEP(Class, Icon)} but like a composite
     * element, it is uniquely identified by both its root composite, as well as
     * its object ID. Thus it has an object type associated with it, too.
     * <p>
     * Furthermore, usually the composite's children expose the interface to
     * enabling/disabling, and therefore this is enabled for the children, while
     * the composite does not have this behaviour exposed.
     * 
     * @return helper to further adjust the behaviour.
     */
    @SuppressWarnings("unchecked")
    public EntryPointHelper<V> addDefaultObjectEP(Class<V> clazz,
        Icon treeIcon, String type)
    {
        final var epHelper = (EntryPointHelper<V>) new EntryPointHelper<>(
            clazz);

        epHelper.getIcon = (vd, obj, unBolded) -> {
            return treeIcon;
        };

        epHelper.getType = ((vd, obj) -> {
            return type;
        });

        epHelper.getConflict = EntryPointFactory
            .getStandardConflictGetter(clazz);

        // The root is looked up in the given data on each call rather than captured once, so it
        // follows init and loadFrom.
        epHelper.getRootComposite = (vd, obj) -> {
            return (Composite<?>) vd.getComponentData(this.d_guid);
        };

        // Visibility hooks are attached only when the element class implements
        // IDisplayableGeomSrc; other classes keep the helper defaults.
        if (IDisplayableGeomSrc.class.isAssignableFrom(clazz)) {
            epHelper.setVisible = (vd, obj, val) -> ((IDisplayableGeomSrc) obj)
                .setVisible(val);

            epHelper.isVisible = (vd, obj) -> ((IDisplayableGeomSrc) obj)
                .isVisible();
        }

        this.addEntryPointHelper(epHelper);

        return epHelper;
    }

    /**
     * Like the {@link #addDefaultObjectEP(Class, Icon, String)} but for a
     * composite node, i.e., a composite nested inside the root composite.
     * <p>
     * The type must extend {@link Composite}.
     * 
     * @return helper to further adjust the behaviour.
     */
    @SuppressWarnings("unchecked")
    public <CompV extends Composite<V>> EntryPointHelper<CompV> addDefaultNodeEP(
        Class<CompV> clazz, Icon treeIcon, String type)
    {
        final var epHelper = (EntryPointHelper<CompV>) new EntryPointHelper<>(
            clazz);

        epHelper.getIcon = (vd, obj, unBolded) -> {
            return treeIcon;
        };

        epHelper.getType = ((vd, obj) -> {
            return type;
        });

        epHelper.getConflict = EntryPointFactory
            .getStandardConflictGetter(clazz);
        // Nested nodes report the same root composite as elements do; no visibility hooks are set
        // for them.
        epHelper.getRootComposite = (vd, obj) -> {
            return (Composite<?>) vd.getComponentData(this.d_guid);
        };

        this.addEntryPointHelper(epHelper);

        return epHelper;
    }
}
