package melvotra.gui;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Copies everything the program prints to standard output and standard error
 * into a log file, so the user can save it when reporting a problem.
 */
public class OutputLog {
	/** The file being written, or null before {@link #start(File)}. */
	public static File logFile;

	private OutputLog() {
	}

	/** Start copying the standard streams into <tt>file</tt> (replacing its content). */
	public static synchronized void start(File file) throws IOException {
		if(logFile != null)
			return;
		file.getParentFile().mkdirs();
		final OutputStream log = new FileOutputStream(file);
		System.setOut(new PrintStream(new Tee(System.out, log), true));
		System.setErr(new PrintStream(new Tee(System.err, log), true));
		logFile = file;
	}

	private static class Tee extends OutputStream {
		private final OutputStream d_a;
		private final OutputStream d_b;

		Tee(OutputStream a, OutputStream b) {
			d_a = a;
			d_b = b;
		}

		@Override
		public void write(int b) throws IOException {
			d_a.write(b);
			synchronized(d_b) {
				d_b.write(b);
			}
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			d_a.write(b, off, len);
			synchronized(d_b) {
				d_b.write(b, off, len);
			}
		}

		@Override
		public void flush() throws IOException {
			d_a.flush();
			synchronized(d_b) {
				d_b.flush();
			}
		}
	}
}
