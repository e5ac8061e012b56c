/*
 * Builds the source/sink Feature from handlers for two kinds of object: source/sink elements, and
 * source/sinks placed in zones that refer to those elements. The source/sink data model is set up
 * here with root, group and object entry points and an error check. All handlers are then passed
 * to a single Feature constructor.
 */
package evdator.feature.sourcesink;

import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;

import evdator.EntryPointHelper;
import evdator.Intl;
import evdator.actions.copypaste.DefaultPasteHandler;
import evdator.actions.copypaste.PasteHandler;
import evdator.data.schematics.SimError;
import evdator.feature.Feature;
import evdator.feature.comps.DefaultCompositeDataModel;
import evdator.feature.comps.FeatureUtil;
import evdator.feature.comps.ISelectionRibbon;
import evdator.gui.guiUtil;

/**
 * Holds all the features for Source Sinks.
 */
public class SourceSinkFeature {
    /**
     * Key under which the SourceSinkRoot component data is stored and looked up, for example by
     * SourceSinkPrjWriter and by the file version update in SourceSinkOISHandler.
     */
    public static final String GUID = "SourceSink.data";

    /**
     * Passed to the source/sink data model as its sequence index.
     */
    public static final int SEQ_IX = 57;

    /**
     * Loaded once at class initialisation at 16 pixels; the entry points and the scene filter item
     * both use it.
     */
    public static final ImageIcon ICON = guiUtil.loadIconSvg(
        FeatureUtil.getRequiredResource(SourceSink.class, "icons/source-sink.svg"), 16);

    public static Feature create() {
        SourceSinkElementData elementData = new SourceSinkElementData();
        SourceSinkElementOISHandler elementOIS = new SourceSinkElementOISHandler();
        SourceSinkElementPrjWriter elementPrjWriter = new SourceSinkElementPrjWriter();
        SourceSinkElementDependencies elementDependencies = new SourceSinkElementDependencies();
        SourceSinkElementSpeciesDeleteHandler elementSpeciesDeleteHandler = new SourceSinkElementSpeciesDeleteHandler();
        EditSourceSinkElementOp editElementOp = new EditSourceSinkElementOp();
        EditSourceSinkElementMgrOp editElementMgrOp = new EditSourceSinkElementMgrOp();
        ISelectionRibbon elementRibbon = ISelectionRibbon.newDefaultSelectionRibbon(SourceSinkElement.class, editElementOp.uiHook);
        PasteHandler elementPasteHandler = new DefaultPasteHandler(SourceSinkElementRoot.class);

        // SourceSinkRoot::new is the factory the model uses for its root, stored under GUID.
        DefaultCompositeDataModel<SourceSinkRoot, SourceSink> sourceSinkData = new DefaultCompositeDataModel<>(SourceSinkRoot::new,
            GUID, SEQ_IX);
        sourceSinkData.addDefaultRootEP(SourceSinkRoot.class, ICON);
        sourceSinkData.addDefaultNodeEP(SourceSinkRoot.SourceSinkNode.class, ICON, Intl.intl("Source_Sink_Group"));
        sourceSinkData.addDefaultObjectEP(SourceSink.class, ICON, Intl.intl("Source_Sink"));
        EntryPointHelper<SourceSink> fpHelper = new EntryPointHelper<>(SourceSink.class);
        // Each check adds its own critical error. A source/sink with neither a zone nor an element
        // gets two errors, and one with both gets an empty list.
        fpHelper.getErrors = (vd, obj) -> {
            List<SimError> errors = new ArrayList<>();
            if (obj.get(SourceSink.ROOM) == null) {
                errors.add(new SimError(SimError.Level.CRITICAL,
                    String.format(Intl.intl("%s is not connected to any zones."), obj.getName()),
                    Intl.intl("Delete Source/Sink or re-attach to a surface."), obj));
            }
            if (obj.get(SourceSink.ELEMENT) == null) {
                errors.add(new SimError(SimError.Level.CRITICAL,
                    String.format(Intl.intl("%s does not have a Source/Sink Element."), obj.getName()),
                    Intl.intl("Delete Source/Sink or set its element."), obj));
            }
            return errors;
        };
        // register runs after getErrors is assigned, so the helper is registered with the check
        // already in place.
        fpHelper.register();
        SourceSinkOISHandler sourceSinkOIS = new SourceSinkOISHandler();
        SourceSinkPrjWriter sourceSinkPrjWriter = new SourceSinkPrjWriter();
        SourceSinkDependencies sourceSinkDependencies = new SourceSinkDependencies();
        SourceSinkElementDeleteHandler sourceSinkElementDeleteHandler = new SourceSinkElementDeleteHandler();
        ISelectionRibbon sourceSinkRibbon = new SourceSinkRibbon();
        SourceSinkSceneItem sourceSinkSceneItem = new SourceSinkSceneItem();
        NewSourceSink newSourceSinkTool = new NewSourceSink();
        PasteHandler sourceSinkPasteHandler = new DefaultPasteHandler(SourceSinkRoot.class);

        // Element handlers come first in the argument list and source/sink handlers second.
        return new Feature(
            elementData, elementOIS, elementPrjWriter, elementDependencies, elementSpeciesDeleteHandler,
            editElementOp, editElementMgrOp, elementRibbon, elementPasteHandler,
            sourceSinkData, sourceSinkOIS, sourceSinkPrjWriter, sourceSinkDependencies, sourceSinkElementDeleteHandler,
            sourceSinkRibbon, sourceSinkSceneItem, newSourceSinkTool, sourceSinkPasteHandler);
    }
}
