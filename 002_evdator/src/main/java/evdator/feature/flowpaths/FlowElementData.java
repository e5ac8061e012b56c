/*
 * Keeps a FlowElementRoot in the application data under GUID and registers how flow elements
 * appear and behave in the tree. init stores a new root, reset resets that same root, and loadFrom
 * copies a source root's state into the destination root. registerEntryPointData sets up three
 * helpers: one for the root, one for FlowElementNode and one for each FlowElement, giving them
 * icons, root lookup, conflict checks, a delete guard and a shared name group.
 */
package evdator.feature.flowpaths;

import javax.swing.ImageIcon;

import melvotra.util.GroupedSequence;

import evdator.EntryPointFactory;
import evdator.EntryPointHelper;
import evdator.Intl;
import evdator.data.EvdatorData;
import evdator.feature.comps.IDataModel;
import evdator.gui.guiUtil;

class FlowElementData implements IDataModel {

    /**
     * Key that every lookup in this class casts to FlowElementRoot, so init must have stored that
     * type here first.
     */
    public static String GUID = "flowelements.data";
    /**
     * Position the root takes among the grouped tree roots in addTreeRoots.
     */
    public static int SEQ_IX = 43;

    /**
     * The same SVG is loaded at 16 and 32 pixels.
     */
    public static final ImageIcon icon_contrast2_sm = guiUtil.loadIconSvg(FlowElement.class.getResource("icons/contrast-2.svg"), 16);
    public static final ImageIcon icon_contrast2_md = guiUtil.loadIconSvg(FlowElement.class.getResource("icons/contrast-2.svg"), 32);

    @Override
    public void init(EvdatorData md) {
        md.setComponentData(GUID, new FlowElementRoot());
    }

    @Override
    public void reset(EvdatorData md) {
        getDataRoot(md).reset();
    }

    private static FlowElementRoot getDataRoot(EvdatorData md)
    {
        return (FlowElementRoot) md.getComponentData(GUID);
    }

    @Override
    public void loadFrom(EvdatorData src, EvdatorData dest) {
        FlowElementRoot srcData = getDataRoot(src);
        FlowElementRoot destData = getDataRoot(dest);

        // The destination root takes the source state first, and only then are both roots passed
        // to replaceInSel.
        destData.restoreFrom(srcData);
        dest.replaceInSel(srcData, destData);
    }

    @Override
    public void addTreeRoots(EvdatorData md, GroupedSequence roots) {
        roots.add(SEQ_IX, md.getComponentData(GUID));
    }

    @Override
    public void registerEntryPointData() {
        EntryPointHelper<FlowElementRoot> rootHelper = new EntryPointHelper<>(FlowElementRoot.class);
        rootHelper.getIcon = (vd, ix, selected) -> icon_contrast2_sm;
        rootHelper.register();

        EntryPointHelper<FlowElementRoot.FlowElementNode> compHelper = new EntryPointHelper<>(FlowElementRoot.FlowElementNode.class);
        compHelper.getIcon = (vd, ix, selected) -> icon_contrast2_sm;
        compHelper.getRootComposite = (vd, c) -> getDataRoot(vd);
        compHelper.getConflict = EntryPointFactory.getStandardConflictGetter(FlowElementRoot.FlowElementNode.class);
        compHelper.register();

        EntryPointHelper<FlowElement> nodeHelper = new EntryPointHelper<>(FlowElement.class);
        nodeHelper.getIcon = (vd, c, selected) -> {
            if (c == null)
                return icon_contrast2_sm;

            // A null element gets the fixed small icon, and any other element gets the SVG
            // reloaded with its own COLOR value on each call.
            return guiUtil.loadIconSvg(FlowElement.class.getResource("icons/contrast-2.svg"), c.get(FlowElement.COLOR), 16);
        };
        nodeHelper.getRootComposite = (vd, c) -> getDataRoot(vd);
        nodeHelper.getConflict = EntryPointFactory.getStandardConflictGetter(FlowElement.class);

        // Make sure you can't delete when it's the only element remaining.
        nodeHelper.checkDelete = (vd, node, toDelete) -> {
            // Returning an Exception blocks the deletion when it would remove every FlowElement
            // under the root, and returning null allows it.
            if (EntryPointFactory.deletingAllOfType(vd, toDelete, FlowElement.class, (FlowElementRoot) vd.getComponentData(GUID)))
                return new Exception(Intl.intl("You must have at least one flow element defined at all times."));
            return null;
        };

        // these all belong to one group.
        nodeHelper.getNameGroup = EntryPointFactory.nameGroup(vd -> getDataRoot(vd).flatten(FlowElement.class));

        nodeHelper.register();
    }
}
