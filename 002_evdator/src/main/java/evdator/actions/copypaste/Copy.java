package evdator.actions.copypaste;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

import melvotra.gui.IDomainObject;
import melvotra.io.ObjectSelection;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.Predicates;
import melvotra.util.Warning;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.SelectionObserver;
import evdator.actions.UIHook;
import evdator.data.Composite;
import evdator.data.ICompElement;
import evdator.data.EvdatorData;
import evdator.io.EvdatorIO;

/**
 * Copies selected objects into a copy-paste data buffer.
 * @see Paste
 */
public class Copy extends AMerlinOp implements IEventObserver {
    
    public static final Icon ICON = UIHook.loadIcon("melvotra/gui/graphics/Copy16.gif");
    public static final UIHook UI_HOOK = new UIHook(new Copy(), Intl.intl("&Copy...,C,Copy selected objects"), ICON);
    
    public Copy() {
        // The action listens for selection changes. Calling update(null) sets the initial enabled
        // state before any event arrives.
        SelectionObserver.add(this, Object.class);
        update(null);
    }
    
    /**
     * Verify that at least one object in the selection is supported by the supplied handlers.  If none is,
     * warnings for the unsupported objects are shown.
     */
    public static boolean canCopy(EvdatorData md, Collection<PasteHandler> handlers) {
        List<Warning> warnings = new ArrayList<>();
        boolean canPaste = false;
        
        // A copy goes ahead if at least one object is supported. Warnings for unsupported objects
        // are shown only when none is supported.
        Map<IDomainObject, String> objMap = getPasteMap(md);
        
        for (var entry : objMap.entrySet()) {
            var dObj = entry.getKey();
            String className = entry.getValue();
            if (Paste.isUnsupported(handlers, dObj, className)) {
                warnings.add(CopyPasteUtil.getPasteSupportWarning(dObj, true));
            } else {
                canPaste = true;
            }
        }
        
        if (!canPaste) {
            Paste.showWarnings(EvdatorApp.getApp(), warnings);
        }
        
        return canPaste;
    }
    
    /**
     * Map selected objects to the class name of their top level container in the data hierarchy.
     * A selected top level container is replaced by its children.  Objects not reachable from
     * the data are skipped.
     */
    public static Map<IDomainObject, String> getPasteMap(EvdatorData md) {
        // Insertion order follows the selection. An object reached twice, for example a child
        // selected together with its top-level container, keeps one entry.
        Map<IDomainObject, String> objMap = new LinkedHashMap<>();
        Collection<IDomainObject> rawObjs = md.selection.get(IDomainObject.class, Predicates.alwaysTrue());
        for (IDomainObject obj : rawObjs) {
            Object[] pathToObj = md.hierarchy.getPath(obj);
            
            // getPath must start at md. Objects outside the data are reported on stderr and
            // skipped.
            if (pathToObj[0] != md) {
                System.err.printf("object not reachable from MerlinData, skipping: [%s] %s%n", obj.getClass().getName(), obj.toString());
                continue;
            }
            assert pathToObj.length > 1 && pathToObj[0] == md;
            
            String mdRootClassName = "";
            // The stored value is always the class name of the top-level container, never the
            // empty initial value.
            if (pathToObj.length > 1) {
                mdRootClassName = pathToObj[1].getClass().getName();
                
                objMap.put(obj, mdRootClassName);
            }
            // A path of length 2 means the top-level container itself is selected. Its children
            // take its place, so a container with 3 children gives 3 entries, each tagged with the
            // container's class name.
            if (pathToObj.length == 2) {
                //Selected object is a top level composite of the data;
                //replace it in the map with its direct children
                objMap.remove(obj);
                Composite<ICompElement> mdRoot = (Composite<ICompElement>) pathToObj[1];
                for (IDomainObject childObj : mdRoot.getChildren()) {
                    objMap.put(childObj, mdRootClassName);
                }
            }
        }
        return objMap;
    }
    
    /**
     * Copies selected objects to the system clipboard.
     */
    @Override
    public void run(EvdatorApp app, EvdatorData vd) {
        Toolkit defaultToolkit = Toolkit.getDefaultToolkit();
        Clipboard systemClipboard = defaultToolkit.getSystemClipboard();
        
        // canCopy builds the paste map internally, and the map is then built again here for the
        // clipboard contents.
        if (canCopy(vd, Paste.getPasteHandlers(app))) {
            Map<IDomainObject, String> objMap = getPasteMap(vd);
            // The copied data is tagged with the current file version number.
            EvdatorCopyDataContainer data = new EvdatorCopyDataContainer(EvdatorIO.Version.curr().num, objMap);
            ObjectSelection contents = new ObjectSelection(data, data.toString(), EvdatorCopyDataContainer.DATAFLAVOR_BINARY);
            // No clipboard owner is given, so no notice arrives when other content replaces this
            // copy.
            systemClipboard.setContents(contents, null);
        }
    }

    @Override
    public void update(Events events) {
        EvdatorData md = EvdatorApp.getApp().getData();
        // Enabled only while the selection holds at least one IDomainObject.
        setEnabled(!md.selection.isEmpty(IDomainObject.class));
    }
}
