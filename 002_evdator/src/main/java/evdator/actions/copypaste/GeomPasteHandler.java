/*
 * Pastes objects recorded as rooted in the scene geometry composite. Paste hints come from a
 * bounds test that asks for a transform prompt when the pasted geometry overlaps any schematic
 * component, including invisible and disabled ones. Applying the paste picks the deepest valid
 * composite among the default root and the selection. It warns and returns when none exists;
 * otherwise it inserts and transforms the object in one undoable step.
 */
package evdator.actions.copypaste;

import java.util.Collection;
import java.util.Map;
import java.util.function.Consumer;

import melvotra.gui.IDomainObject;
import melvotra.util.Warning;

import evdator.EvdatorApp;
import evdator.data.Composite;
import evdator.data.GeomComposite;
import evdator.data.ICompElement;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;

/**
 * Paste handler for objects rooted in the scene geometry
 * {@link GeomComposite}.
 */
public class GeomPasteHandler implements PasteHandler {
	@Override
	public boolean isHandlerFor(IDomainObject obj, String mdRootClassName) {
		return GeomComposite.class.getName().equals(mdRootClassName);
	}

	/**
	 * Returns false for every root name and ignores its argument, so pasted geometry keeps its
	 * name even when a sibling already uses it.
	 */
	public boolean shouldRename(String mdRootClassName) {
		return false;
	}

	@Override
	public PasteHints getPasteHints(final EvdatorData md, final Map<IDomainObject, String> pasteObjMap, final IDomainObject pasteObj) {
		return CopyPasteUtil.getGeomPasteHints(md, pasteObjMap, pasteObj);
	}

	@Override
	public void pasteApply(EvdatorData md, EvdatorApp app, Map<IDomainObject, String> pasteObjMap, java.util.Map.Entry<IDomainObject, String> pasteEntry, PasteHints hints,
			Collection<Composite<ICompElement>> selectedComposites, Collection<IMerlinObj> selectedLeaves, Consumer<? super IDomainObject> allPastedObjs, Consumer<? super Warning> warnings) {
		final IDomainObject<EvdatorData> pasteObj = pasteEntry.getKey();

		Composite<ICompElement> defaultRoot = CopyPasteUtil.getDefaultRoot(md, pasteEntry);
		Composite<ICompElement> insertRoot = CopyPasteUtil.getBestPasteTarget(md, pasteObj, defaultRoot, selectedComposites, selectedLeaves);

		if(!CopyPasteUtil.validInsertRoot(getClass(), pasteObj, insertRoot, warnings)) return;

		// The insert root's class name is what decides renaming; since shouldRename always returns
		// false, the object is pasted under its own name.
		boolean shouldRename = shouldRename(insertRoot.getClass().getName());
		CopyPasteUtil.pasteIntoAndTransform(md, app, pasteObj, hints, allPastedObjs, insertRoot, shouldRename);
	}
}
