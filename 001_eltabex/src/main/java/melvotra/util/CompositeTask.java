package melvotra.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs its tasks in order and undoes them in reverse order. On the first run, subclasses may first
 * queue tasks that can only be built then (queueBeginRuntimeTasks); redo runs the same tasks again.
 */
public class CompositeTask<D> implements Task {
	protected final D d_domain;
	private final List<Task> d_tasks = new ArrayList<>();
	private boolean d_queued;

	public CompositeTask(D domain) {
		d_domain = domain;
	}

	public void addTask(Task task) {
		d_tasks.add(task);
	}

	/** Called once, before the first run, to add tasks that depend on the state at run time. */
	protected void queueBeginRuntimeTasks() {
	}

	@Override
	public void run() {
		if(!d_queued) {
			d_queued = true;
			queueBeginRuntimeTasks();
		}
		// tasks may be added while running: run those too
		for(int i = 0; i < d_tasks.size(); ++i) {
			d_tasks.get(i).run();
		}
	}

	@Override
	public void undo() {
		for(int i = d_tasks.size() - 1; i >= 0; --i) {
			d_tasks.get(i).undo();
		}
	}

	@Override
	public boolean canUndo() {
		return d_tasks.stream().allMatch(Task::canUndo);
	}

	@Override
	public int getEst() {
		return d_tasks.stream().mapToInt(Task::getEst).sum();
	}

	@Override
	public boolean isMajor() {
		return d_tasks.stream().anyMatch(Task::isMajor);
	}
}
