/*
 * Pastes an object whose recorded root class name equals the class given at construction. It
 * resolves the default root for the entry and picks the most deeply nested valid composite under
 * it, drawn from that root and the selection. If none is found it warns and stops; otherwise it
 * inserts and transforms the object in one undoable step, renaming on name clashes. Hints are
 * always a fresh PasteHints with no collision test.
 */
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
import evdator.data.INamed;
import evdator.data.EvdatorData;

/**
 * Default paste handler for pasted {@link IDomainObject}s whose root
 * matches the accepted class.
 */
public class DefaultPasteHandler implements PasteHandler {

	/**
	 * Only its fully qualified name is used, matched against the root class name string recorded
	 * for each paste entry.
	 */
	private final Class acceptedClass;

	public DefaultPasteHandler(Class clazz) {
		acceptedClass = clazz;
	}

	/**
	 * Returns true if mdRootField is the name of the accepted class.
	 */
	@Override
	public boolean isHandlerFor(IDomainObject obj, String mdRootField) {
		return acceptedClass.getName().equals(mdRootField);
	}

	@Override
	public PasteHints getPasteHints(EvdatorData md, Map<IDomainObject, String> pasteObjMap, IDomainObject pasteObj) {
		return new PasteHints();
	}

	@Override
	public void pasteApply(EvdatorData md, EvdatorApp app, Map<IDomainObject, String> pasteObjMap, java.util.Map.Entry<IDomainObject, String> pasteEntry, PasteHints hints, Collection<Composite<ICompElement>> selectedComposites, Collection<IMerlinObj> selectedLeaves,
			Consumer<? super IDomainObject> allPastedObjs, Consumer<? super Warning> warnings) {
		IDomainObject pasteObj = pasteEntry.getKey();
		Composite<ICompElement> defaultRoot = CopyPasteUtil.getDefaultRoot(md, pasteEntry);
		Composite<ICompElement> insertRoot = CopyPasteUtil.getBestPasteTarget(md, pasteObj, defaultRoot, selectedComposites, selectedLeaves);
		// A null target adds one warning and returns without pasting this object.
		if(!CopyPasteUtil.validInsertRoot(getClass(), pasteObj, insertRoot, warnings)) return;
		// Siblings are read before insertion, so the pasted object's own name is not among them; a
		// clash with an existing "Box" gives "Box - Copy", then "Box - Copy (2)".
		Collection<INamed> nameSibs = insertRoot.getMembers(INamed.class);
		CopyPasteUtil.renamePasteObj(nameSibs, pasteObj);
		CopyPasteUtil.pasteIntoAndTransform(md, app, pasteObj, hints, allPastedObjs, insertRoot, true);
		allPastedObjs.accept(pasteObj);
		return;
	}
}
