package melvotra.util;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Runs tasks and keeps the undo and redo histories. Undo reverts the last major task together with
 * the minor tasks run after it; redo runs a major task again together with the minor tasks that
 * followed it. A task that cannot be undone ends the history.
 */
public class TaskManager {
	/** A bounded stack of tasks. */
	protected static class TaskStack {
		private final Deque<Task> d_tasks = new ArrayDeque<>();
		private int d_maxMajor = Integer.MAX_VALUE;
		private int d_maxTotal = Integer.MAX_VALUE;

		/** Keeps at most maxMajor major tasks and maxTotal tasks in all; the oldest go first. */
		public void setLimit(int maxMajor, int maxTotal) {
			d_maxMajor = maxMajor;
			d_maxTotal = maxTotal;
			trim();
		}

		public void push(Task task) {
			d_tasks.push(task);
			trim();
		}

		public Task pop() {
			return d_tasks.pop();
		}

		public Task peek() {
			return d_tasks.peek();
		}

		public boolean isEmpty() {
			return d_tasks.isEmpty();
		}

		public void clear() {
			d_tasks.clear();
		}

		private void trim() {
			int major = 0;
			for(Task t : d_tasks) {
				major += t.isMajor() ? 1 : 0;
			}
			for(Iterator<Task> it = d_tasks.descendingIterator(); it.hasNext()
				&& (major > d_maxMajor || d_tasks.size() > d_maxTotal); ) {
				major -= it.next().isMajor() ? 1 : 0;
				it.remove();
			}
		}
	}

	protected final TaskStack d_undo = new TaskStack();
	protected final TaskStack d_redo = new TaskStack();
	/** The label each task was run under. */
	private final Map<Task, String> d_descs = new WeakHashMap<>();
	/** True while undo() and redo() take one task only (undoStep, redoStep). */
	private boolean d_oneStep;

	public TaskManager() {
	}

	/** Runs the task and records it for undo. */
	public void exec(Task task, String desc) {
		d_descs.put(task, desc);
		task.run();
		d_redo.clear();
		if(task.canUndo()) {
			d_undo.push(task);
		} else {
			d_undo.clear();
		}
	}

	/** Runs the task without recording it. */
	public void run(Task task) {
		task.run();
	}

	public boolean canUndo() {
		return !d_undo.isEmpty();
	}

	public boolean canRedo() {
		return !d_redo.isEmpty();
	}

	/** The label of the task that undo reverts first, null if none. */
	public String getUndoDesc() {
		return d_undo.isEmpty() ? null : d_descs.get(d_undo.peek());
	}

	/** The label of the task that redo runs first, null if none. */
	public String getRedoDesc() {
		return d_redo.isEmpty() ? null : d_descs.get(d_redo.peek());
	}

	public void undo() {
		while(!d_undo.isEmpty()) {
			final Task task = d_undo.pop();
			task.undo();
			d_redo.push(task);
			if(task.isMajor() || d_oneStep) {
				break;
			}
		}
	}

	public void redo() {
		boolean ranMajor = false;
		while(!d_redo.isEmpty() && !(ranMajor && d_redo.peek().isMajor())) {
			final Task task = d_redo.pop();
			task.run();
			d_undo.push(task);
			ranMajor |= task.isMajor();
			if(d_oneStep) {
				break;
			}
		}
	}

	/** Undoes the last task only, major or minor (through undo(), as subclasses wrap it). */
	public void undoStep() {
		d_oneStep = true;
		try {
			undo();
		} finally {
			d_oneStep = false;
		}
	}

	/** Runs the next undone task again only (through redo(), as subclasses wrap it). */
	public void redoStep() {
		d_oneStep = true;
		try {
			redo();
		} finally {
			d_oneStep = false;
		}
	}
}
