package evdator;

import javax.swing.SwingUtilities;

/** The application the tests run in: one, started the way the code starts it for testing, behind no licence. */
public final class TestApp
{
	private static EvdatorApp s_app;

	private TestApp()
	{
	}

	/** The running test application; started on the event thread on first use. */
	public static synchronized EvdatorApp get() throws Exception
	{
		// Synchronized with the null check, one application serves every test in the JVM. It is
		// built on the event thread.
		if (s_app == null)
			SwingUtilities.invokeAndWait(() -> s_app = new EvdatorApp(new String[0], true));
		return s_app;
	}
}
