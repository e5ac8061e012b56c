package melvotra.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Shares a {@link TaskProgress} with native code through a direct buffer of three ints: the native side
 * writes the maximum (index 0) and the progress (index 1) and reads the cancel flag (index 2, 1 once the
 * task is cancelled). While open, a daemon thread copies the native side's figures into the progress and
 * the progress's cancellation into the buffer.
 */
public class JniTaskProgress implements AutoCloseable
{
	private static final int MAX = 0, PROGRESS = 4, CANCELLED = 8;

	private final TaskProgress d_progress;
	private final ByteBuffer d_buffer = ByteBuffer.allocateDirect(12).order(ByteOrder.nativeOrder());
	private final Thread d_sync;
	private volatile boolean d_open = true;

	public JniTaskProgress(TaskProgress progress)
	{
		d_progress = progress;
		d_sync = new Thread(() ->
		{
			while (d_open)
			{
				sync();
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException e)
				{
					return;
				}
			}
		}, "JniTaskProgress");
		d_sync.setDaemon(true);
		d_sync.start();
	}

	/** @return the buffer to hand to the native side */
	public ByteBuffer getBuffer()
	{
		return d_buffer;
	}

	private synchronized void sync()
	{
		int max = d_buffer.getInt(MAX);
		if (max > 0)
		{
			d_progress.setMax(max);
			d_progress.setProgress(d_buffer.getInt(PROGRESS));
		}
		d_buffer.putInt(CANCELLED, d_progress.isRunning() ? 0 : 1);
	}

	/** Stops sharing, after a last copy. */
	@Override
	public void close()
	{
		d_open = false;
		d_sync.interrupt();
		sync();
	}
}
