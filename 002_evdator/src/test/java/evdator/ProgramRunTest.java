/*
 * Runs ProgramRun in a child JVM for each job that ends the program, so the program's exit cannot
 * stop the test runner. Each child gets the test's temporary folder as user.home. The tests then
 * read back the child's output, and the preferences, key bindings and crash log it wrote into that
 * folder.
 */
package evdator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import melvotra.util.TeciProps;

/** The jobs that end the program, each in a process of its own (ProgramRun): Exit, the licence refusal, a crash. */
class ProgramRunTest
{
	/** Runs ProgramRun with the arguments and its own home folder; returns what it printed once it ended with the code. */
	private static String run(Path home, int code, String... args) throws Exception
	{
		// The child reuses this run's Java and class path.
		List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
			"--enable-native-access=ALL-UNNAMED", "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"),
			ProgramRun.class.getName()));
		cmd.addAll(List.of(args));
		File out = home.resolve("out.txt").toFile();
		// Stderr is merged into out.txt, so stack traces reach the failure message.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out).start();
		// A child still alive at the check yields -1, which no test expects, so a hung job fails
		// with its output shown.
		if (!p.waitFor(180, TimeUnit.SECONDS))
			p.destroyForcibly();
		String printed = Files.readString(out.toPath());
		assertEquals(code, p.isAlive() ? -1 : p.exitValue(), printed);
		return printed;
	}

	@Test
	void exitSavesThePreferencesRecentFilesAndShortcutsThenEnds(@TempDir Path home) throws Exception
	{
		// "still running" is printed only if the Exit action returns, so its absence shows that
		// Exit ended the process.
		String out = run(home, 0, "exit", "/models/last.vnts");
		assertFalse(out.contains("still running"), out);
		TeciProps prefs = new TeciProps();
		try (var in = Files.newInputStream(home.resolve(".evdator/preferences.properties")))
		{
			prefs.load(in);
		}
		// The path ProgramRun added as a Recent Files entry must be saved as MRU.1.
		assertEquals("/models/last.vnts", prefs.getProperty("MRU.1"));
		// With a fresh home the bindings are the defaults, so finding Save's binding shows that
		// the bindings file is written on exit.
		assertTrue(Files.readString(home.resolve(".evdator/keybindings.json")).contains("\"save\":\"ctrl pressed S\""));
	}

	@Test
	void withoutALicenceTheProgramRefusesKeysAndCloses(@TempDir Path home) throws Exception
	{
		String out = run(home, 0, "licence");
		assertTrue(out.contains("DIALOG Licensing and Activation: | Evdator 2024.1.0702 | Status: Not Licensed"), out);
		assertTrue(out.contains("No online activation address is set"), out);
		assertTrue(out.contains("DIALOG Evdator (Unlicensed): | Evdator is not Licensed and will close."), out);
	}

	@Test
	void theCrashTestKeyWritesACrashLogBesideTheModelAndEnds(@TempDir Path home) throws Exception
	{
		// Exit code 1 marks the crash exit. The model path lies in home, where the crash log is
		// then searched for.
		String out = run(home, 1, "crash", home.resolve("model.vnts").toString());
		assertTrue(out.contains("Evdator has encountered an unexpected error and will close."), out);
		assertTrue(out.contains("DIALOG Additional Information"), out);
		try (var logs = Files.list(home))
		{
			// The log's full name is not fixed, so the first file with the prefix is taken.
			Path log = logs.filter(f -> f.getFileName().toString().startsWith("Evdator_crash_")).findFirst().orElseThrow();
			String report = Files.readString(log);
			assertTrue(report.contains("Evdator 2024.1.0702 crashed"), report);
			assertTrue(report.contains("Worker Crash Test"), report);
		}
	}
}
