/*
 * Inserts elements into a Composite as an undoable InsertOp and then makes them the selection.
 * None of these methods opens an undo step, so callers wrap them in Undo.begin and Undo.end.
 */
package evdator.actions;

import java.util.Arrays;
import java.util.Collection;

import evdator.actions.Undo.InsertOp;
import evdator.data.Composite;
import evdator.data.ICompElement;
import evdator.data.EvdatorData;

public class AddObject {
	public static <T extends ICompElement> void add(EvdatorData md, Composite<? super T> parent, int ix, T ... objs) {
		add(md, parent, ix, Arrays.asList(objs));
	}
	
	public static <T extends ICompElement> void add(EvdatorData md, Composite<? super T> parent, int ix, Collection<? extends ICompElement> objs) {
		final InsertOp<T> op = new InsertOp<>(parent, objs, ix);
		// The entry that perform returns is logged first. The selection is then saved before it is
		// replaced, so undo can restore it.
		Undo.insertEntry(md, op.perform());
		Undo.insertUndoEntry_restoreSelection(md);
		md.selection.set(objs);
	}
	
	public static <T extends ICompElement> void add(EvdatorData md, Composite<? super T> parent, Collection<? extends ICompElement> objs) {
		// Using the member count as the index appends after the last member. With 4 members, the
		// new elements start at index 4.
		final InsertOp<T> op = new InsertOp<>(parent, objs, parent.getMembers().size());
		Undo.insertEntry(md, op.perform());
		Undo.insertUndoEntry_restoreSelection(md);
		md.selection.set(objs);
	}
}
