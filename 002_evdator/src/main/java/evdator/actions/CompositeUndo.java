/*
 * Groups many undo operations into one, kept on a stack with the newest first. Performing it runs
 * each entry from newest to oldest and collects their redo operations into a new composite, which
 * then replays them in the reverse order. marker and cancel roll back only the entries added after
 * a recorded point.
 */
package evdator.actions;

import java.util.ArrayDeque;
import java.util.Iterator;

/**
 * Aggregate undo operation.
 */
public class CompositeUndo implements Undo.UndoOp
{
	private ArrayDeque<Undo.UndoOp> d_undoStack = new ArrayDeque<>();
	private final String d_name;
	
	public CompositeUndo(String actionName)
	{ d_name = actionName; }
	
	public String getName()
	{ return d_name; }
	
	public int marker()
	{ return d_undoStack.size(); }
	
	public boolean isEmpty()
	{ return d_undoStack.isEmpty(); }
	
	public void clear()
	{ d_undoStack.clear(); }
	
	public void insertEntry(Undo.UndoOp op)
	{ d_undoStack.push(op); }
	
	/**
	 * Drops the newest entry without performing it.
	 */
	public void cancelEntry()
	{ d_undoStack.pop(); }
	
	public void complete()
	{
		// pack stack to free up extra space in the array.
		d_undoStack = new ArrayDeque<>(d_undoStack);
	}
	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer(getClass().getName());
		sb.append("[");
		// The descending iterator lists entries from oldest to newest.
		Iterator<Undo.UndoOp> it = d_undoStack.descendingIterator();
		while (it.hasNext())
			{ sb.append(it.next().toString()); sb.append(","); }
		sb.append("]");
		return sb.toString();
	}

	@Override
	public Undo.UndoOp perform()
	{
		CompositeUndo redo = new CompositeUndo(d_name);
		// The redo's newest entry comes from this stack's oldest, so the redo runs in the opposite
		// order.
		for (Undo.UndoOp op : d_undoStack)
			redo.insertEntry(op.perform());
		return redo;
	}

	@Override
	public boolean isMajor()
	{
		// The group counts as major if any single entry is major.
		for (Undo.UndoOp op : d_undoStack)
			if (op.isMajor())
				return true;
		return false;
	}
	
	/**
	 * Performs and drops the entries pushed after marker() was taken; with marker 3 and five
	 * entries, the two newest are undone. Their redo results are discarded.
	 */
	public void cancel(int marker)
	{
		while (d_undoStack.size() > marker)
		{
			Undo.UndoOp op = d_undoStack.pop();
			op.perform();
		}
	}
}
