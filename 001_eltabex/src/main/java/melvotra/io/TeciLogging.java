package melvotra.io;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Logging of caught exceptions. */
public class TeciLogging
{
	private static final Logger LOGGER = Logger.getLogger(TeciLogging.class.getName());

	private TeciLogging()
	{
	}

	/** Logs an unexpected exception with its stack trace. */
	public static void log(Logger logger, Throwable t)
	{
		logger.log(Level.SEVERE, String.valueOf(t.getMessage()), t);
	}

	/** Logs an unexpected exception with a message that tells what was being done. */
	public static void log(Logger logger, String message, Throwable t)
	{
		logger.log(Level.SEVERE, message, t);
	}

	/** Notes an exception that was thrown on purpose to end a search or loop early; it is no error. */
	public static void logFlowControlException(Exception e)
	{
		LOGGER.log(Level.FINEST, "flow control exception", e);
	}
}
