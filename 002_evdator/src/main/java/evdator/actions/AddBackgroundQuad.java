/*
 * Adds a black rectangle covering the bounds of the selected imported geometry. The action stays
 * enabled only while such geometry is selected. The rectangle goes into the selection's common
 * parent, and only when that parent is a Composite whose filter accepts it.
 */
package evdator.actions;

import java.awt.Color;
import java.util.Collection;

import melvotra.geometry.AABox;
import melvotra.util.Events;
import melvotra.util.IEventObserver;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.importgeom.ImportCAD;
import evdator.data.Composite;
import evdator.data.ImportedGeom;
import evdator.data.EvdatorData;
import evdator.data.EvdatorData.WriteLock;

public class AddBackgroundQuad extends AMerlinOp implements IEventObserver {
	public static final UIHook UI_HOOK = new UIHook(new AddBackgroundQuad(), Intl.intl("Add Background Rectangle"));

	public AddBackgroundQuad() {
		SelectionObserver.add(this, ImportedGeom.class);
		update(null);
	}
	
	protected Collection<ImportedGeom> getObjs(EvdatorData md) {
		return md.selection.getDeepSelected(ImportedGeom.class);
	}
	
	@Override
	public void update(Events events) {
		setEnabled(! getObjs(EvdatorApp.getApp().getData()).isEmpty());
	}
	
	@Override
	public void run(EvdatorApp app, EvdatorData md) {
		// The write lock is held from reading the selection to inserting, so the bounds match the
		// geometry being covered.
		try (WriteLock lock = md.lockWrite()) {
			Collection<ImportedGeom> geom = getObjs(md);
			
			AABox bounds = new AABox();
			// The box is the union of every selected piece's bounds. With no piece it stays
			// invalid and the method returns before any undo step is opened.
			for (ImportedGeom ig : geom) bounds.add(ig.getBounds());
			if (! bounds.isValid()) return;
			
			ImportedGeom quad = ImportCAD.createBackgroundQuad(bounds, Color.BLACK);
			
			Object commonParent = md.hierarchy.getCommonParent(geom);
			// If there is no common Composite, or its filter rejects the rectangle, nothing is
			// added and no undo step is recorded.
			if (commonParent instanceof Composite && ((Composite)commonParent).getFilter().test(quad)) {
				Undo.begin(Intl.intl("Add Background Rectangle"));
				Undo.insertUndoEntry_delete(md, (Composite)commonParent, quad);
				((Composite)commonParent).add(quad);
				Undo.insertUndoEntry_restoreSelection(md);
				md.selection.set(quad);
				Undo.end(md);
			}
		}
	}

}
