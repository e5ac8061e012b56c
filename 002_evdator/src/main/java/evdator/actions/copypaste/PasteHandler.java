package evdator.actions.copypaste;

import java.util.Collection;
import java.util.Map;
import java.util.function.Consumer;

import melvotra.gui.IDomainObject;
import melvotra.util.Warning;

import evdator.EvdatorApp;
import evdator.data.Composite;
import evdator.data.ICompElement;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;

/**
 * Handles paste operations for a class of objects. 
 */
public interface PasteHandler {
    /**
     * Returns true if the caller will be able to assist pasting the given object.
     */
    boolean isHandlerFor(IDomainObject obj, String mdRootClassName);
    
    /**
     * Returns information about how the caller would like to participate in an offset operation
     * of the given domain object.
     */
    PasteHints getPasteHints(EvdatorData md, Map<IDomainObject, String> pasteObjMap, IDomainObject obj);
    
    /**
     * Performs paste operation. Called with the write lock held. Reports pasted objects and
     * warning messages through the given consumers.
     */
    void pasteApply(
            EvdatorData                                 md, 
            EvdatorApp                                  app, 
            Map<IDomainObject,String>                  pasteObjMap, 
            Map.Entry<IDomainObject,String>            pasteObjMapEntry,
            PasteHints                                 hints, 
            Collection<Composite<ICompElement>>        selectedComposites, 
            Collection<IMerlinObj>                     selectedLeaves,
            Consumer<? super IDomainObject>            pastedObjs, 
            Consumer<? super Warning>                  warnings
    );
}
