package evdator.feature.ahssimple;

import java.util.Collections;

import javax.swing.ImageIcon;

import evdator.EntryPointFactory;
import evdator.EntryPointHelper;
import evdator.Intl;
import evdator.actions.copypaste.DefaultPasteHandler;
import evdator.actions.copypaste.PasteHandler;
import evdator.feature.Feature;
import evdator.feature.comps.DefaultCompositeDataModel;
import evdator.feature.comps.FeatureUtil;
import evdator.feature.comps.IContextMenuItem;
import evdator.feature.comps.IDefaultAction;
import evdator.feature.comps.IPrjDataWriter;
import evdator.feature.comps.ISelectionRibbon;
import evdator.feature.comps.TypeDependency;
import evdator.gui.guiUtil;
import evdator.io.IInputStreamFeatureHandler;

public class SimpleAHSFeature {

    public static final String GUID = "SimpleAHS.data";
    public static final int SEQ_IX = 73;
    /**
     * Loaded once at class initialisation as a 16-pixel icon shared by the root, node and object
     * entry points.
     */
    public static final ImageIcon ICON = guiUtil.loadIconSvg(FeatureUtil.getRequiredResource(SimpleAHS.class, "icons/air-handling-system.svg"), 16);

    public static Feature create() {

        // Allocate per case.
        DefaultCompositeDataModel<SimpleAHSRoot, SimpleAHS> simpleahsData = new DefaultCompositeDataModel<>(
                SimpleAHSRoot::new, GUID, SimpleAHSFeature.SEQ_IX
                );

        // register root icon + name
        simpleahsData.addDefaultRootEP(SimpleAHSRoot.class, ICON);

        // register default node leaf entrypoint - for SimpleAHSNode nodes (tree leafnodes)
        simpleahsData.addDefaultNodeEP(SimpleAHSRoot.SimpleAHSNode.class, ICON,Intl.intl("Air_Handling_System_Group"));

        //register object entrypoint for SimpleAHSs, and extend with a custom name group
        EntryPointHelper<SimpleAHS> simpleahsEp = simpleahsData.addDefaultObjectEP(
                SimpleAHS.class,
                ICON,
                Intl.intl("Air_Handling_System")
                );

        // The name group spans every system flattened from the root, including systems inside
        // nested nodes.
        simpleahsEp.getNameGroup =
            EntryPointFactory.nameGroup(
                vd -> ((SimpleAHSRoot)vd.getComponentData(SimpleAHSFeature.GUID))
                    .flatten(SimpleAHS.class)
                );

        // Disable delete if this is last element in container
        EntryPointHelper<SimpleAHS> nodeHelper = new EntryPointHelper<>(SimpleAHS.class);
        // A returned exception blocks the delete and carries the message shown to the user, while
        // null allows it. Deleting every system at once is refused so that at least one always
        // remains.
        nodeHelper.checkDelete = (vd, system, deletedObjs) -> {
            if (EntryPointFactory.deletingAllOfType(vd, deletedObjs, SimpleAHS.class,(SimpleAHSRoot) vd.getComponentData(GUID))) {
                return new Exception(Intl.intl("You must have at least one Air Handling System defined at all times."));
            }
            return null;
        };
        // Registration alone activates this delete check. The helper is not passed to the Feature.
        nodeHelper.register();

        // Register SimpleAHS comp dependencies
        TypeDependency simpleahsDeps = new SimpleAHSDependencies();

        IInputStreamFeatureHandler simpleahsOIS = new SimpleAHSOISHandler();

        IPrjDataWriter prjWriter1 = new SimpleAHSZonePrjDataWriter();
        IPrjDataWriter prjWriter2 = new SimpleAHSPathPrjDataWriter();

        // The edit operation is offered under the context menu's "create" node.
        IContextMenuItem ctxItem = (root) -> {
          root.getNode("create")
          .add(EditSimpleAHSOp.UI_HOOK);
        };

        // The edit operation also serves as the default action for this type.
        IDefaultAction defAction = ()-> {
            return Collections.singleton(EditSimpleAHSOp.UI_HOOK);
        };

        SimpleAHSDeleteHandler sahsDeleteHandler = new SimpleAHSDeleteHandler();

        // tools ribbon for interface - with selection stats
        ISelectionRibbon ribbon = ISelectionRibbon.newDefaultSelectionRibbon(
                SimpleAHS.class, 
                EditSimpleAHSOp.UI_HOOK
                );

        // Pasted systems go into the SimpleAHSRoot.
        PasteHandler simpleAHSPasteHandler = new DefaultPasteHandler(SimpleAHSRoot.class);

        // register/create SimpleAHS components, dependencies,prj writers, Ctx selection menu creation
        Feature f = new Feature(
                simpleahsData, //data, entrypoint(s)
                simpleahsDeps, //dependencies
                simpleahsOIS, //input file handler
                prjWriter1, //prj writer 1
                prjWriter2, //prj writer 2
                ctxItem, //ctx context menu item
                defAction, //default toolbar action
                AHSEventHandler.onSelectionChanged(), // enable ribbon tools on selection change
                simpleAHSPasteHandler, //handles paste operations for this type
                sahsDeleteHandler, //handles delete operations for this type
                ribbon //tools ribbon for type
                );

        return f;
    }
}
