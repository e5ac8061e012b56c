package melvotra.gui;

import java.util.List;

/** What the application does when {@link CrashCatcher} catches an uncaught error. */
public interface ICrashHandler {
	/** Folder for the crash log, or null for the application-data folder. */
	String getLogFileDir();

	/** Release resources and save what can be saved; add lines for the user to <tt>messages</tt>. */
	void cleanup(Application app, List<String> messages);
}
