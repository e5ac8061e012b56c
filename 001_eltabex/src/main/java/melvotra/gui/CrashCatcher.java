/*
 * Installed as the default uncaught-exception handler, it turns the first uncaught error into a
 * text report and writes it to a timestamped log file, pruning old logs. It then runs the
 * handler's cleanup, and either prints and exits (headless, or no application) or shows dialogs on
 * the event thread before exiting. Actions recorded earlier through logAction end up at the end of
 * the report. All state is static, so install must run before any crash for the name, version and
 * limits to be set.
 */
package melvotra.gui;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import melvotra.Intl;
import melvotra.util.TypedProp;

/**
 * Catches uncaught errors of every thread: writes a crash log (the error, the
 * last actions logged with {@link #logAction(String)}, system and application
 * details), lets the application clean up, tells the user and ends the
 * program. A report is sent only to the address in the preference
 * {@link #PROP_REPORT_URL}, and only when the user agrees.
 */
public class CrashCatcher {
	/** Preference: ask the user for a description of what happened. */
	public static final TypedProp<Boolean> PROP_INFO_NAG = new TypedProp<>("CrashCatcher.InfoNag", true);
	/** Preference: address crash reports are sent to (none when empty). */
	public static final TypedProp<String> PROP_REPORT_URL = new TypedProp<>("CrashCatcher.ReportURL", "");

	/**
	 * The action log keeps only the newest 200 entries; older ones are dropped from the front.
	 */
	private static final int MAX_ACTIONS = 200;
	private static final Deque<String> s_actions = new ArrayDeque<>();
	/**
	 * The stamp is year-first and fixed-width, so sorting log names alphabetically sorts them by
	 * time.
	 */
	private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");

	private static String s_appName;
	private static String s_version;
	private static ICrashHandler s_handler;
	private static IAdditionalLogParams s_params;
	private static int s_maxLogs;
	/**
	 * Set by the first crash under the class lock. Later errors, including ones thrown while a
	 * crash is being handled, are only printed.
	 */
	private static boolean s_crashing;

	private CrashCatcher() {
	}

	/**
	 * Catch the uncaught errors of every thread.
	 * @param maxLogs Number of crash logs kept in the log folder (older ones are deleted).
	 */
	public static void install(String appName, String version, ICrashHandler handler,
		IAdditionalLogParams params, int maxLogs)
	{
		s_appName = appName;
		s_version = version;
		s_handler = handler;
		s_params = params;
		s_maxLogs = maxLogs;
		// Replaces any previous default handler for all threads.
		Thread.setDefaultUncaughtExceptionHandler((thread, t) -> crash(thread, t));
	}

	/** Record a user action; the most recent ones go into the crash log. */
	public static void logAction(String action) {
		synchronized(s_actions) {
			s_actions.addLast(LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_TIME) + " " + action);
			while(s_actions.size() > MAX_ACTIONS)
				s_actions.removeFirst();
		}
	}

	private static void crash(Thread thread, Throwable t) {
		synchronized(CrashCatcher.class) {
			if(s_crashing) {
				t.printStackTrace();
				return;
			}
			s_crashing = true;
		}
		t.printStackTrace();
		final String report = report(thread, t);
		// Null when writing failed; the dialog then leaves out the path, and the user's
		// description isn't saved to disk.
		final File log = writeLog(report);
		final List<String> messages = new ArrayList<>();
		final Application app = Application.getApp();
		// Errors from cleanup are swallowed so the dialogs and the exit still follow.
		try {
			if(s_handler != null)
				s_handler.cleanup(app, messages);
		} catch(Throwable t2) {
			t2.printStackTrace();
		}
		// System.exit does not return, so the invokeLater below is reached only with a display and
		// an application.
		if(GraphicsEnvironment.isHeadless() || app == null) {
			System.err.println(report);
			System.exit(1);
		}
		// The dialogs run on the event thread, and the program ends only once the user has
		// dismissed them.
		SwingUtilities.invokeLater(() -> {
			tellUser(app, log, report, messages);
			System.exit(1);
		});
	}

	static String report(Thread thread, Throwable t) {
		final StringWriter sw = new StringWriter();
		final PrintWriter out = new PrintWriter(sw);
		out.printf("%s %s crashed at %s%n", s_appName, s_version, LocalDateTime.now());
		out.printf("Thread: %s%n", thread.getName());
		for(String p: new String[] {"java.version", "java.vendor", "os.name", "os.version", "os.arch"})
			out.printf("%s: %s%n", p, System.getProperty(p));
		final Runtime rt = Runtime.getRuntime();
		// Shifting by 20 turns bytes into whole megabytes: 536870912 >> 20 is 512.
		out.printf("Memory: %d MB used of %d MB%n", (rt.totalMemory() - rt.freeMemory()) >> 20, rt.maxMemory() >> 20);
		if(s_params != null) {
			final List<String> params = new ArrayList<>();
			s_params.getAdditionalParams(params);
			params.forEach(out::println);
		}
		out.println();
		t.printStackTrace(out);
		out.println();
		out.println("Recent actions:");
		// Locked like logAction, so a concurrent append can't disturb the iteration.
		synchronized(s_actions) {
			s_actions.forEach(out::println);
		}
		out.flush();
		return sw.toString();
	}

	private static File logDir() {
		// The handler's folder is used only if it already exists as a directory; otherwise the
		// application data folder is used.
		final String dir = (s_handler != null ? s_handler.getLogFileDir() : null);
		if(dir != null && new File(dir).isDirectory())
			return new File(dir);
		return new File(Application.getAppDataDir(s_appName));
	}

	private static File writeLog(String report) {
		final File dir = logDir();
		final String prefix = s_appName + "_crash_";
		final File log = new File(dir, prefix + LocalDateTime.now().format(STAMP) + ".log");
		try {
			dir.mkdirs();
			Files.writeString(log.toPath(), report, StandardCharsets.UTF_8);
		} catch(IOException e) {
			e.printStackTrace();
			return null;
		}
		final File[] logs = dir.listFiles((d, n) -> n.startsWith(prefix) && n.endsWith(".log"));
		if(logs != null && logs.length > s_maxLogs) {
			// Name order is time order, so the oldest logs come first: with 12 logs and a limit of
			// 10, the first 2 are deleted.
			Arrays.sort(logs, Comparator.comparing(File::getName));
			for(int i = 0; i < logs.length - s_maxLogs; ++i)
				logs[i].delete();
		}
		return log;
	}

	private static void tellUser(Application app, File log, String report, List<String> messages) {
		final StringBuilder msg = new StringBuilder(String.format(
			Intl.intl("%s has encountered an unexpected error and will close."), s_appName));
		if(log != null)
			msg.append("\n").append(String.format(Intl.intl("Crash log: %s"), log.getAbsolutePath()));
		for(String m: messages)
			msg.append("\n").append(m);
		JOptionPane.showMessageDialog(app.getMainFrame(), msg.toString(), Intl.intl("Unexpected Error"),
			JOptionPane.ERROR_MESSAGE);

		// A description from the user is added to the report that gets sent, and it also
		// overwrites the log.
		String fullReport = report;
		if(app.getPrefs().getBoolean(PROP_INFO_NAG)) {
			final JTextArea info = new JTextArea(6, 40);
			info.setLineWrap(true);
			final JScrollPane sp = new JScrollPane(info);
			sp.setPreferredSize(new Dimension(400, 150));
			final int opt = JOptionPane.showConfirmDialog(app.getMainFrame(),
				new Object[] {Intl.intl("What were you doing when the error happened?"), sp},
				Intl.intl("Additional Information"), JOptionPane.OK_CANCEL_OPTION);
			// Cancel or blank text leaves the report unchanged.
			if(opt == JOptionPane.OK_OPTION && !info.getText().isBlank()) {
				fullReport = report + "\nUser description:\n" + info.getText() + "\n";
				if(log != null) {
					try {
						Files.writeString(log.toPath(), fullReport, StandardCharsets.UTF_8);
					} catch(IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		final String url = app.getPrefs().getString(PROP_REPORT_URL);
		if(url != null && !url.isBlank()) {
			final int opt = JOptionPane.showConfirmDialog(app.getMainFrame(),
				String.format(Intl.intl("Send the crash report to %s?"), url), Intl.intl("Send Report"),
				JOptionPane.YES_NO_OPTION);
			if(opt == JOptionPane.YES_OPTION) {
				try {
					send(url, fullReport);
				} catch(IOException | IllegalArgumentException e) {
					JOptionPane.showMessageDialog(app.getMainFrame(),
						String.format(Intl.intl("The report could not be sent: %s"), e.getLocalizedMessage()),
						Intl.intl("Send Report"), JOptionPane.WARNING_MESSAGE);
				}
			}
		}
	}

	private static void send(String url, String report) throws IOException {
		final HttpURLConnection con = (HttpURLConnection)URI.create(url).toURL().openConnection();
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
		try(OutputStream out = con.getOutputStream()) {
			out.write(report.getBytes(StandardCharsets.UTF_8));
		}
		// Reading the status code completes the request. Any status of 300 or above, redirects
		// included, counts as a failure.
		final int code = con.getResponseCode();
		con.disconnect();
		if(code >= 300)
			throw new IOException("HTTP " + code);
	}
}
