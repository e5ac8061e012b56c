package melvotra.util;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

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

	public TaskManager() {
	}

	/** Runs the task and records it for undo. */
	public void exec(Task task, String desc) {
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

	public void undo() {
		while(!d_undo.isEmpty()) {
			final Task task = d_undo.pop();
			task.undo();
			d_redo.push(task);
			if(task.isMajor()) {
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
		}
	}
}
