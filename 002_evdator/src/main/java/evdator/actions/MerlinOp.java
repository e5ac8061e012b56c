/*
 * Defines an operation run against EvdatorData with an enabled flag that property change listeners
 * can observe. Its default methods run a long task inside a GUI progress monitor while holding the
 * data's read lock. They either surface failures as checked exceptions or map them to an optional
 * result and runtime exceptions.
 */
package evdator.actions;

import java.beans.PropertyChangeListener;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import melvotra.gui.guiProgressMonitor;
import melvotra.util.Nullable;
import melvotra.util.TaskProgress;

import evdator.EvdatorApp;
import evdator.data.EvdatorData;

/**
 * Represents an operation that can be run on a EvdatorData instance.
 *
 */
public interface MerlinOp
{
	static final String ENABLED_CHANGED = "ENABLED_CHANGED";

	public void run(EvdatorApp app, EvdatorData md);

	public boolean isEnabled();
	public void setEnabled(boolean enabled);

	public void addPropertyChangeListener(PropertyChangeListener listener);
	public void removePropertyChangeListener(PropertyChangeListener listener);

	/**
	 * Helper methods for executing long-running tasks with read locks on EvdatorData.
	 */
	public default <T> Optional<Nullable<T>> execLongReadTaskNoThrow(
		EvdatorApp app, EvdatorData md, String title, TaskProgress progress, Callable<T> task)
	{
		// An empty Optional means the task was cancelled. Nullable is needed because Optional
		// cannot hold the task's result when it is null.
		try
		{
			return Optional.of(Nullable.of(execLongReadTask(app, md, title, progress, task)));
		}
		catch (final CancellationException e)
		{
			return Optional.empty();
		}
		catch (final ExecutionException e)
		{
			// Unchecked causes are rethrown as they are; checked causes are wrapped in a
			// RuntimeException.
			if (e.getCause() instanceof RuntimeException)
			{
				throw (RuntimeException) e.getCause();
			}
			else
			{
				throw new RuntimeException(e.getCause());
			}
		}
	}

	@SuppressWarnings("unchecked")
	public default <T> T execLongReadTask(
		EvdatorApp app, EvdatorData md, String title, TaskProgress progress, Callable<T> task)
			throws ExecutionException
	{
		guiProgressMonitor pm = new guiProgressMonitor(app.getMainFrame(), title, true, progress);
		// The typed task is run as a Callable<Object> and the result is cast back to T, hence the
		// unchecked suppression.
		return (T) pm.exec((Callable<Object>) () ->
		{
			// Taken inside the task and released by try-with-resources, so the lock is held only
			// while the task runs, even if it throws.
			try (EvdatorData.ReadLock lock = md.lockRead())
			{
				return task.call();
			}
		});
	}
}
