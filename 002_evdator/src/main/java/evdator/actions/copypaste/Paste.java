/*
 * Pastes domain objects from the system clipboard into the model. run reads the payload, which
 * maps each object to its root class name, and checks that some handler supports it. performPaste
 * then snapshots the payload's dependencies and fixes them in three passes: references to
 * unsupported objects are cleared; floors not yet in the model are either pulled into the payload
 * or have their weak references dropped; remaining depended-on objects are either added to the
 * payload or redirected to existing model objects. A handler and hints are then chosen per object,
 * an offset may be asked for once, and each handler applies its object inside one write lock and
 * undo step. The pasted objects become the selection, and the warnings gathered along the way are
 * shown in one modal report.
 */
package evdator.actions.copypaste;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;

import melvotra.dependencies.DLink;
import melvotra.dependencies.DepSnapshot;
import melvotra.dependencies.Dependency;
import melvotra.geometry.objs.transform.ITransform;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.geometry.objs.transform.TransformUtil;
import melvotra.gui.IDomainObject;
import melvotra.gui.WarningDlg;
import melvotra.gui.guiDialog;
import melvotra.units.UnitPoint3D;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Pair;
import melvotra.util.Warning;
import melvotra.util.WarningReport;
import melvotra.util.theUtil;

import evdator.EntryPoint;
import evdator.EntryPointFactory;
import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.UIHook;
import evdator.actions.Undo;
import evdator.data.Composite;
import evdator.data.ICompElement;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;
import evdator.data.camera.CameraList;
import evdator.data.material.MaterialDB;
import evdator.data.schematics.FloorComposite;
import evdator.io.IInputStreamFeatureHandler;
import evdator.io.EvdatorIO;
import evdator.mv.gui.LocationPanel;
import evdator.util.EvdatorDepSnapshot;

/** Paste objects previously copied */
public class Paste extends AMerlinOp {
    public static final Icon     ICON    = UIHook.loadIcon("melvotra/gui/graphics/Paste16.gif");
    public static final UIHook   UI_HOOK = new UIHook(new Paste(), Intl.intl("&Paste...,V,Paste selected objects"), ICON);
    
    /**
     * False for an empty payload, and true once any entry has a handler. For example, in a payload
     * {A, B} where only B is claimed, allMatch fails on B, so the result is true.
     */
    public boolean canPaste(Collection<PasteHandler> handlers, Map<IDomainObject, String> payload) {
        // If payload has anything, and at least one object has a handler for pasting.
        return !payload.isEmpty() && !payload.entrySet().stream().allMatch(entry -> isUnsupported(handlers, entry.getKey(), entry.getValue()));
    }
    
    /**
     * With an empty handler collection, every object counts as unsupported.
     */
    public static boolean isUnsupported(Collection<PasteHandler> handlers, IDomainObject obj, String mdRootClassName) {
        for (PasteHandler handler : handlers) {
            if (handler.isHandlerFor(obj, mdRootClassName)) return false;
        }
        return true;
    }
    
    /**
     * Returns an empty map, which canPaste rejects, when the clipboard lacks the binary flavor,
     * holds data from another EvdatorIO version, or cannot be read.
     */
    private Map<IDomainObject, String> getClipboardPayload(EvdatorApp app, EvdatorData md) {
        Toolkit   defaultToolkit = Toolkit.getDefaultToolkit();
        Clipboard systemClipboard = defaultToolkit.getSystemClipboard();
        
        try {
            if (systemClipboard.isDataFlavorAvailable(EvdatorCopyDataContainer.DATAFLAVOR_BINARY)) {
                try {
                    EvdatorCopyDataContainer pasteData = (EvdatorCopyDataContainer) systemClipboard.getData(EvdatorCopyDataContainer.DATAFLAVOR_BINARY);
                    // A version mismatch falls through to the empty result without any message.
                    if (pasteData.getVersion() == EvdatorIO.Version.curr().num) {
                        return pasteData.getObjs(app.getComponents(IInputStreamFeatureHandler.class));
                    }
                } catch (UnsupportedFlavorException | IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (IllegalStateException e) {
            // A busy clipboard surfaces as this exact message and is treated as nothing to paste
            // without printing a trace.
            if (!"cannot open system clipboard".equals(e.getMessage())) {
                e.printStackTrace();
            }
        }
        
        return Collections.emptyMap(); // empty map means nothing to paste.
    }
    
    /**
     * Built-in handlers come before plugin handlers, and preparePasteHandlers takes the first
     * handler that claims an object, so a built-in wins whenever both claim the same object.
     */
    public static Collection<PasteHandler> getPasteHandlers(EvdatorApp app) {
        Collection<PasteHandler> handlers = new ArrayList<>();
        
        // built-in paste handlers:
        handlers.add(new GeomPasteHandler());
        handlers.add(new FloorPasteHandler());
        handlers.add(new DefaultPasteHandler(CameraList.class));
        handlers.add(new DefaultPasteHandler(MaterialDB.class));
        
        // paste handlers from plugins:
        handlers.addAll(app.getComponents(PasteHandler.class));
        
        return handlers;
    }
    
    /**
     * Tries to paste. Returns any warnings regarding unsupported dependencies and/or pasted
     * objects. performPaste( ) also runs some code on the UI thread.
     * 
     */
    public Collection<Warning> performPaste(final EvdatorData md, final EvdatorApp app, Map<IDomainObject, String> payload) {
        // payload is modified in place, because the floor and dependency passes add depended-on
        // objects to it, so it must be mutable. All dialogs are raised before the write lock is
        // taken.
        final Collection<PasteHandler> handlers = getPasteHandlers(app);
        final List<Warning> warnings = new ArrayList<>();
        
        // Make snapshot of dependencies of stuff on the clipboard.
        // Then remove unsupported deps and handle floor deps.
        final DepSnapshot pasteDeps;
        {
            // The snapshot is taken before any pass runs; the passes then rewrite references on
            // the dependents it recorded (dep.source).
            pasteDeps = new EvdatorDepSnapshot();
            payload.keySet().forEach(obj -> pasteDeps.takeSnapshot(obj));
            processUnsupportedDependencies(md, handlers, pasteDeps, warnings);
            // Floors are decided here, before resolvePasteDependencies, which skips floors that
            // have no model match.
            processFloorPasteDependencies(md, app.getMainFrame(), payload, pasteDeps);
        }
        
        // Add depended-on objects to the paste map, or redirect references to existing objects.
        resolvePasteDependencies(md, handlers, payload, pasteDeps, warnings);
        
        // Collect paste handlers, making sure every object is supported.
        final Map<IDomainObject, Pair<PasteHandler, PasteHints>> handlerMap = preparePasteHandlers(md, app.getMainFrame(), handlers,
                payload, warnings);
        
        // Go!
        try (EvdatorData.WriteLock lock = md.lockWrite()) {
            // Begin and end bracket all handler work so the whole paste undoes as one step.
            Undo.begin(Intl.intl("Paste"));
            processPasteObjs(md, app, handlerMap, payload, warnings);
            Undo.end(md);
        }
        
        return warnings;
    }
    
    @Override
    public void run(EvdatorApp app, EvdatorData md) {
        // get clipboard payload
        Map<IDomainObject, String> payload = getClipboardPayload(app, md);
        
        // test paste support
        if (!canPaste(getPasteHandlers(app), payload)) {
            // Nothing pasteable, including an empty or unreadable clipboard, gives only a beep.
            Toolkit.getDefaultToolkit().beep();
            return;
        }
        
        // do it!
        Collection<Warning> warnings = performPaste(md, app, payload);
        
        // show any warnings
        showWarnings(app, warnings);
    }
    
    public static void showWarnings(EvdatorApp app, Collection<Warning> warnings) {
        // When there are warnings, they all go into one report that is shown modally, so the
        // caller waits until it is dismissed.
        if (warnings.isEmpty()) return;
        
        WarningReport<Warning> rpt = new WarningReport<>(Warning.class, Warning.getWarningInfoTypes(),
                Warning.getWarningInfoDescriptions(), 0);
        warnings.forEach(rpt::addWarning);
        WarningDlg warnDlg = WarningDlg.create(app.getMainFrame(), Intl.intl("Warnings"), "", rpt);
        warnDlg.doModal();
    }
    
    /**
     * Maps each supported object to its first claiming handler and that handler's hints, and adds
     * a support warning for each object no handler claims. Unclaimed objects get no entry, so
     * processPasteObjs skips them.
     */
    public static Map<IDomainObject, Pair<PasteHandler, PasteHints>> preparePasteHandlers(
            EvdatorData                md, 
            Window                    dlgParent,
            Collection<PasteHandler>  handlers,
            Map<IDomainObject,String> pasteObjMap, 
            Collection<Warning>       warnings
    ) {
        // If any object wants to prompt, prompt before doing any pastes.
        boolean shouldPromptForTransform = false;
        Map<IDomainObject, Pair<PasteHandler, PasteHints>> handlerMap = new HashMap<>();
        
        for (Map.Entry<IDomainObject,String> mapEntry : pasteObjMap.entrySet()) {
            IDomainObject obj              = mapEntry.getKey();
            String        mdRootClassName  = mapEntry.getValue();
            
            if (isUnsupported(handlers, obj, mdRootClassName)) {
                warnings.add(CopyPasteUtil.getPasteSupportWarning(obj, false));
                continue;
            }
            
            Optional<PasteHandler> result = Optional.empty();
            for (PasteHandler ph : handlers) {
                if (ph.isHandlerFor(obj, mdRootClassName)) {
                    result = Optional.of(ph);
                    break;
                }
            }
            
            if (result.isPresent()) {
                PasteHandler ph = result.get();
                PasteHints hints = ph.getPasteHints(md, pasteObjMap, obj);
                
                // One hint asking for a prompt is enough; the dialog is shown once after the loop
                // rather than once per object.
                shouldPromptForTransform |= hints.geomTransformShouldPrompt;
                handlerMap.put(obj, new Pair<PasteHandler, PasteHints>(ph, hints));
            } else {
                warnings.add(CopyPasteUtil.getPasteSupportWarning(obj, false));
            }
        }
        
        if (shouldPromptForTransform) {
            TransformInfo moveInfo = promptForTransformParameter(dlgParent, md);
            // The chosen transform overwrites geomTransform on every entry, including entries that
            // did not ask. For example, three objects with one prompting hint all receive the same
            // offset.
            handlerMap.values().forEach(pair -> pair.v2.geomTransform = moveInfo);
        }
        
        return handlerMap;
    }
    
    public static void processPasteObjs(
            EvdatorData                                         md,
            EvdatorApp                                          app,
            Map<IDomainObject, Pair<PasteHandler, PasteHints>> handlerMap,
            Map<IDomainObject, String>                         pasteObjMap,
            Collection<Warning>                                warnings
    ) {
        // Collects every object that handlers report as pasted; this set becomes the new
        // selection.
        final Collection<IDomainObject> pastedObjs = new LinkedIdentityHashSet<>();
        // The selection is read before any handler runs, so each handler sees the pre-paste
        // selection even after earlier handlers have added objects.
        final @SuppressWarnings("unchecked")
        Collection<Composite<ICompElement>> selectedComposites = (Collection<Composite<ICompElement>>) (Object) md.selection
                .getSelected(Composite.class);
        final Collection<IMerlinObj> selectedLeaves = md.selection.getSelected(IMerlinObj.class);
        
        for (Map.Entry<IDomainObject,String> pasteObjMapEntry : pasteObjMap.entrySet()) {
            Pair<PasteHandler,PasteHints> handlerPair = handlerMap.get(pasteObjMapEntry.getKey());
            if (handlerPair == null) continue; // no handler for this object
            
            PasteHandler  handler = handlerPair.v1;
            PasteHints    hints   = handlerPair.v2;
            
            // Each handler gets the whole map plus its own entry, so it can look up other pasted
            // objects. Pasted objects and warnings come back through the two consumers.
            handler.pasteApply(md, app, pasteObjMap, pasteObjMapEntry, hints, selectedComposites, selectedLeaves, pastedObjs::add, warnings::add);
        }
        
        // commit to undo and select all successful pastes
        Undo.insertUndoEntry_restoreSelection(md);
        // The selection-restoring undo entry is recorded just before the selection is replaced.
        md.selection.set(pastedObjs);
    }
    
    private static boolean promptForPasteFloorDeps(EvdatorData md, final Window dlgParent) {
        // Prompt as below. Doing so must happen on UI thread.
        Callable<Boolean> result = new Callable<Boolean>( ) {
            @Override
            public Boolean call() {
                int option = JOptionPane.showConfirmDialog(dlgParent, Intl
                        .intl("Geometry is referenced by pasted objects. Include the geometry in the paste?\n \"No\" will remove references of the geometry from paste objects."),
                        Intl.intl("Paste Geometry"), JOptionPane.YES_NO_OPTION);
                // No, or closing the dialog, gives false.
                return option == JOptionPane.YES_OPTION;
            }
        };
        return md.ui(result);
    }
    
    /**
     * dep is the dependency record; the field dependency holds the depended-on floor, which is
     * passed as the constructor's second argument.
     */
    private static class DepPasteEntry {
        Dependency     dep;
        IDomainObject  dependency;
        String         mdRootClassName;
        
        DepPasteEntry(Dependency dependency, IDomainObject dependent, String mdRootClassName) {
            this.dep = dependency;
            this.dependency = dependent;
            this.mdRootClassName = mdRootClassName;
        }
    };
    
    private static void processFloorPasteDependencies(
            EvdatorData md,
            Window dlgParent,
            Map<IDomainObject, String> pasteMap,
            DepSnapshot pasteDeps
    ) {
        final List<DepPasteEntry> floorDeps = new ArrayList<>();
        final Set<IDomainObject> floorDependencies = theUtil.filter(pasteDeps.getAllDirectDependedOn(),
                d -> CopyPasteUtil.getRootString(md, d).equals(FloorComposite.class.getName()));
        
        // collect deps on FloorComposite objects that don't already exist
        for (IDomainObject floorDep : floorDependencies) {
            EntryPoint ep = EntryPointFactory.get(floorDep);
            // A non-null conflict means a matching floor already exists in the model. Such floors
            // are left for resolvePasteDependencies, which redirects references to them.
            Object existing = ep.getConflict(md, floorDep);
            
            final String mdRootClassName = FloorComposite.class.getName();
            
            if (existing == null) {
                for (Dependency dep : pasteDeps.getDependents(floorDep)) {
                    floorDeps.add(new DepPasteEntry(dep, floorDep, mdRootClassName));
                }
            }
        }
        
        // The && short-circuits, so the question is asked only when some referenced floor is
        // missing from the model.
        boolean pasteFloorDeps = (floorDeps.size() > 0 && promptForPasteFloorDeps(md, dlgParent));
        
        // remove spatial references based on prompt
        for (DepPasteEntry entry : floorDeps) {
            // Declining clears only weak references; a strong reference always pulls the floor in.
            // For example, if floor F is held weakly by A and strongly by B and the answer is No,
            // A's reference is nulled and F is still added through B's entry. Repeated puts of the
            // same floor hit the same key.
            if (!pasteFloorDeps && entry.dep.link == DLink.WEAK) {
                entry.dep.source.replaceDependency(md, entry.dependency, null);
            } else {
                pasteMap.put(entry.dependency, entry.mdRootClassName);
            }
        }
    }
    
    private static void processUnsupportedDependencies(EvdatorData md, Collection<PasteHandler> handlers, DepSnapshot pasteDeps,
            List<Warning> warnings) {
        // Every dependent of an unsupported object has its reference set to null, whatever the
        // link strength, with one warning per dependent.
        final Set<IDomainObject> unsupportedDeps = theUtil.filter(pasteDeps.getAllDirectDependedOn(),
                d -> isUnsupported(handlers, d, CopyPasteUtil.getRootString(md, d)));
        
        // notify user of unsupported deps
        for (IDomainObject unsupportedDep : unsupportedDeps) {
            for (Dependency dep : pasteDeps.getDependents(unsupportedDep)) {
                // notify that paste is OK, but member has been set to null
                warnings.add(CopyPasteUtil.getPasteDependencySupportWarning(dep.source, unsupportedDep));
                dep.source.replaceDependency(md, unsupportedDep, null);
            }
        }
    }
    
    /**
     * Handles each depended-on object in turn. If the model already has a match, all dependents
     * are redirected to it. Without a match, a floor is skipped because it was decided earlier. A
     * supported object joins the paste map and its references stay as they are. For anything else,
     * weak references are cleared (existing is null) and strong references stay.
     */
    private static void resolvePasteDependencies(
            EvdatorData                md, 
            Collection<PasteHandler>  handlers, 
            Map<IDomainObject,String> pasteMap, 
            DepSnapshot               pasteDeps, 
            List<Warning>             warnings
    ) {
        LOOP: for (IDomainObject dependedOn : pasteDeps.getAllDirectDependedOn()) {
            EntryPoint ep = EntryPointFactory.get(dependedOn);
            Object existing = ep.getConflict(md, dependedOn);
            
            if (existing == null) {
                String mdRootClassName = CopyPasteUtil.getRootString(md, dependedOn);
                if (mdRootClassName.equals(FloorComposite.class.getName())) continue;
                
                if (!isUnsupported(handlers, dependedOn, mdRootClassName)) {
                    pasteMap.put(dependedOn, mdRootClassName);
                    continue LOOP;
                }
            }
            
            for (Dependency dep : pasteDeps.getDependents(dependedOn)) {
                if (existing != null || dep.link == DLink.WEAK) dep.source.replaceDependency(md, dependedOn, existing);
            }
        }
    }
    
    /**
     * Runs on the UI thread through md.ui. It returns the identity transform when the user answers
     * No, closes the question, or leaves the offset dialog without OK.
     */
    private static TransformInfo promptForTransformParameter(final Window dlgParent, EvdatorData md) {
        Callable<TransformInfo> result = new Callable<TransformInfo>( ) {
            public TransformInfo call() {
                int option = JOptionPane.showConfirmDialog(dlgParent,
                        Intl.intl("Geometry intersection detected.\nOffset pasted geometry?"), Intl.intl("Paste Offset"),
                        JOptionPane.YES_NO_OPTION);
                
                if (option != JOptionPane.YES_OPTION) return TransformUtil.IDENTITY_INFO;
                
                guiDialog    dlg = new guiDialog(dlgParent, Intl.intl("Offset"), guiDialog.OK);
                LocationPanel panel = new LocationPanel<>( );
                dlg.getDialogPane().add(panel, BorderLayout.CENTER);
                
                if (dlg.doModal() == guiDialog.OK) {
                    UnitPoint3D xformUpt3d = (UnitPoint3D) panel.getValue();
                    // The entered point is converted to meters before the translation is built;
                    // for example, 50 cm along x gives translate(0.5, 0, 0).
                    Point3d xformMeters = xformUpt3d.getValue(SI.METER);
                    ITransform xform = TransformUtil.translate(xformMeters.x, xformMeters.y, xformMeters.z);
                    return xform.getInfo( );
                }
                
                return TransformUtil.IDENTITY_INFO;
            }
        };
        return md.ui(result);
    }
}
