/*
 * Offers actions that show results data in the system's default HTML viewer. Three UIHooks wrap an
 * OpenResult, each with a different way of finding its DataNode: the current selection, or the
 * results root's fixed node-zone-flow or link-path node. OpenResult renders text nodes as escaped
 * preformatted text and merged nodes as a CSV with SI columns converted to the app's unit system.
 * Both are merged into template.html, written to a temp file and opened on the desktop. Selection,
 * reset and load events re-enable the open hook only for a single text or merged selection.
 */
package evdator.feature.results;

import java.awt.Desktop;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.regex.Matcher;

import javax.swing.JOptionPane;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.jscience.physics.units.SI;

import melvotra.gui.IDomainObject;
import melvotra.util.Events;
import melvotra.util.GroupedSequence;
import melvotra.util.IEventObserver;
import melvotra.util.IEventRecord;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.UIHook;
import evdator.data.EvdatorData;
import evdator.feature.comps.IAppMenuItem;
import evdator.feature.comps.IContextMenuItem;
import evdator.feature.comps.IDefaultAction;
import evdator.feature.results.DataNode.ResultsRoot;
import evdator.unitsystem.UnitSystem;

/**
 * The open hook is used for double-click and context menus; the two show hooks go in the app's
 * results menu.
 */
class OpenFileAction implements IAppMenuItem, IContextMenuItem, IDefaultAction, IEventObserver {
    private final UIHook open;
    private final UIHook showNodeZoneFlowsData;
    private final UIHook showLinkPathFlowsData;

    public OpenFileAction() {
        open = new UIHook(
            new OpenResult(OpenFileAction::getDataNodeFromSelection),
            Intl.intl("Open File"));

        showNodeZoneFlowsData = new UIHook(
            new OpenResult(OpenFileAction::getNodeZoneFlowsData),
            Intl.intl("Show Node-Zone Flows"));

        showLinkPathFlowsData = new UIHook(
            new OpenResult(OpenFileAction::getLinkPathFlowsData),
            Intl.intl("Show Link-Path Flows"));
    }

    private static DataNode getDataNodeFromSelection(EvdatorApp app, EvdatorData md) {
        Set<DataNode> dataNodes = md.selection.getSelected(DataNode.class);
        // Returns the first node in the set's iteration order, or null when nothing of type
        // DataNode is selected.
        if (dataNodes.iterator().hasNext()) {
            return dataNodes.iterator().next();
        }
        return null;
    }

    private static DataNode getNodeZoneFlowsData(EvdatorApp app, EvdatorData data) {
        ResultsRoot resultsRoot = (ResultsRoot) data.getComponentData(ResultsDataComp.GUID);
        return resultsRoot.nodeZoneFlows;
    }

    private static DataNode getLinkPathFlowsData(EvdatorApp app, EvdatorData data) {
        ResultsRoot resultsRoot = (ResultsRoot) data.getComponentData(ResultsDataComp.GUID);
        return resultsRoot.linkPathData;
    }

    /**
     * Shows the DataNode chosen by getDataNode; the function decides whether the source is the
     * selection or a fixed node of the results root.
     */
    public static class OpenResult extends AMerlinOp {
        private final BiFunction<EvdatorApp, EvdatorData, DataNode> getDataNode;
        
        public OpenResult(BiFunction<EvdatorApp, EvdatorData, DataNode> getDataNode) {
            this.getDataNode = getDataNode;
        }
        
        @Override
        public void run(EvdatorApp app, EvdatorData md) {
            DataNode obj = getDataNode.apply(app, md);
            
            if(null == obj) {
                // A null node only shows a message; neither instanceof branch below matches null,
                // so nothing else is shown.
                String msg = Intl.intl("Unable to view results data. Have you run the simulation?");
                JOptionPane.showMessageDialog(app.getMainFrame(), msg);
            }
            
            if (obj instanceof DataNode.TextData) {
                DataNode.TextData node = (DataNode.TextData) obj;
                String content = (String) node.get(NodeProps.STR_CONTENT);
                // Text is HTML-escaped so markup characters in the file show literally inside the
                // pre block.
                showHtmlResult(node.getName(), "", String.format("<pre>%s</pre>", StringEscapeUtils.escapeHtml4(content)));
            } else if (obj instanceof DataNode.MergedData) {
                UnitSystem usys = app.getUnitSystem();
                DataNode.MergedData node = (DataNode.MergedData) obj;
                DataTable rawDataTable = node.getData();
                // Raw columns are in SI units (pascals, kg/s, kelvin) and are converted to the
                // user's unit system with the unit put in the header; Density is only renamed, its
                // values passed through. A header must match a column name exactly or that
                // transform is skipped.
                DataTable xformData = DataTable.convertColUnits(
                        rawDataTable,
                        new DataTable.ColTransform("dP", String.format("dP (%s)", usys.getPressure().toString()), SI.PASCAL, usys.getPressure()),
                        new DataTable.ColTransform("Flow0", String.format("Flow0 (%s)", usys.getDesignFlowRate().toString()), SI.KILO(SI.GRAM).divide(SI.SECOND), usys.getDesignFlowRate()),
                        new DataTable.ColTransform("Flow1", String.format("Flow1 (%s)", usys.getDesignFlowRate().toString()), SI.KILO(SI.GRAM).divide(SI.SECOND), usys.getDesignFlowRate()),
                        new DataTable.ColTransform("Temperature", String.format("Temperature (%s)", usys.getTemperature().toString()), SI.KELVIN, usys.getTemperature()),
                        new DataTable.ColTransform("Pressure", String.format("Pressure (%s)", usys.getPressure().toString()), SI.PASCAL, usys.getPressure()),
                        new DataTable.ColTransform("Density", "Density (kg/m3)", (String val) -> val));
                String content = xformData.toCsvString();
                showHtmlResult(node.getName(), "", String.format("<pre>%s</pre>", content));
            }
        }
    }
    
    private static void showHtmlResult(String title, String head, String body) {
        try {
            InputStream templateFile = OpenFileAction.class.getResourceAsStream("template.html");
            // quoteReplacement keeps any $ or backslash in the title, head or body literal in
            // replaceAll instead of being read as group references.
            String template = IOUtils.toString(templateFile, StandardCharsets.UTF_8)
                    .replaceAll("<!--title-->", Matcher.quoteReplacement(title))
                    .replaceAll("<!--head-->", Matcher.quoteReplacement(head))
                    .replaceAll("<!--body-->", Matcher.quoteReplacement(body));
            Path tmpPath = Files.createTempFile("evdator", ".html");
            FileUtils.writeStringToFile(tmpPath.toFile(), template, StandardCharsets.UTF_8);
            Desktop.getDesktop().open(tmpPath.toFile());
        } catch(Exception e) {
            // Any failure in reading the template, writing or opening the file is only printed,
            // with no message to the user.
            e.printStackTrace();
        }
    }

    @Override
    public void update(Events events) {
        IEventRecord<IDomainObject> changelog = events.getEvents(IDomainObject.class);
        if (changelog.containsChange(EvdatorData.SELECTION_CHANGED)
                || changelog.containsChange(EvdatorData.MODEL_RESET)
                || changelog.containsChange(EvdatorData.MODEL_LOADED))
        {
            EvdatorData md = EvdatorApp.getAppData();
            // Checked only when assertions are enabled.
            assert(null != md);
            updateEnabled(md);
        }
    }

    private void updateEnabled(EvdatorData md) {
        boolean enabledFlag = false;

        // Only the open hook is enabled here, and only when the selection is exactly one text node
        // or one merged node; the two menu hooks are never changed here.
        enabledFlag = md.selection.isSingleExclusive(DataNode.TextData.class)
                || md.selection.isSingleExclusive(DataNode.MergedData.class);

        open.setEnabled(enabledFlag);
    }

    @Override
    public Collection<UIHook> getDoubleClickActions() {
        return Arrays.asList(this.open);
    }

    // context menu
    @Override
    public void addContextMenuItem(GroupedSequence root) {
        root.getNode("edit").add(open);
    }

    @Override
    public void addMenuItems(GroupedSequence root) {
        root.getNode("results").add(showNodeZoneFlowsData);
        root.getNode("results").add(showLinkPathFlowsData);
    }
}
