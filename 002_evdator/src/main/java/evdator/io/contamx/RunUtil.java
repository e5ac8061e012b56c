/*
 * Runs a ContamX simulation on a project file and then its result reader, streaming both
 * processes' output into an optional dialog. run starts the simulator in the project's folder;
 * only when it exits with 0 does it start simread and feed it canned answers through stdin. exec
 * drives each process with one thread writing input and two reading stdout and stderr, routes
 * warning-like lines to a separate pane, waits for exit and then for the readers.
 * fixSqlite3OutputFilename renames a freshly written .sqlite3 so it matches the project file's
 * base name.
 */
package evdator.io.contamx;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.function.Consumer;

import org.apache.commons.io.FilenameUtils;

import evdator.gui.RunSimDlg;

public class RunUtil {
    
    /**
     * Executables are looked up in a fixed subfolder under the install directory.
     */
    private static File cxExe(String installDir, String name) {
        return new File(new File(installDir, "contam-x-3.4.0-win64"), name);
    }
    
    /**
     * Returns the simulator's exit code; simread's own exit code is ignored. dlg may be null, in
     * which case nothing is logged.
     */
    public static int run(String installFolder, File input, PrjData data, RunSimDlg dlg) throws IOException, InterruptedException {
        if (dlg != null) {
            dlg.setTitleFromPath(input.getName());
        }

        File contamx = cxExe(installFolder, "contamx3.exe");
        // Passing only the file name works because the working directory is set to the file's
        // folder on the next line.
        ProcessBuilder pbSim = new ProcessBuilder(contamx.getPath(), input.getName());
        pbSim.directory(input.getParentFile());
        int errcode = exec(dlg, pbSim, List.of());
        
        if (errcode == 0) {
            File simread = cxExe(installFolder, "simread.exe");
            ProcessBuilder pbOutputGen = new ProcessBuilder(simread.getPath(), input.getName());
            pbOutputGen.directory(input.getParentFile());
            // answers fed to simread's interactive prompts
            List<String> inputs = new ArrayList<>();
            // Answers depend on what the project holds; for example nn > 0, nzone > 0 and npath 0
            // give six lines: y, empty, empty, 2, y, empty.
            if (data.nn > 0) {
                inputs.add("y");
                inputs.add("");
                inputs.add("");
                inputs.add("2");
            }
            
            if (data.nzone > 0) {
                inputs.add("y");
                inputs.add("");
            }
            
            if (data.npath > 0) {
                inputs.add("y");
                inputs.add("");
            }
            
            exec(dlg, pbOutputGen, inputs);
        }
        
        return errcode;
    }
    
    private static int exec(RunSimDlg dlg, ProcessBuilder pb, List<String> processInput) throws IOException, InterruptedException {

        // A line is treated as a warning when its first space-separated word matches one of these
        // exactly, case included.
        List<String> errs = Arrays.asList(new String[] {"WARNING", "ERROR", "FATAL"});

        if (dlg != null) {
            dlg.printToLog("CMD: " + Arrays.toString(pb.command().toArray()));
        }
        
        Process p = pb.start();

        if (dlg != null) {
            dlg.setState(RunSimDlg.SIM_RUNNING);
        }
        
        // One permit means the stdout and stderr threads take turns writing to the dialog, so
        // their calls never overlap.
        Semaphore sem = new Semaphore(1);
        Consumer<BufferedReader> writeDlg = reader ->
        // N.B. This may clutter the output text box if inputs contain a very large number of lines
        reader.lines().forEachOrdered(line -> {
            try {
                if (dlg != null) {
                    sem.acquire();
                    // Splitting an empty line yields one empty token, so first is "" and the line
                    // goes to the normal log.
                    var first = Arrays.stream(line.split(" ")).findFirst().orElse("");
                    if (errs.contains(first)) {
                        dlg.printToWarn(line);
                    } else {
                        dlg.printToLog(line);
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                sem.release();
            }
        });

        // Input is written on its own thread so a process that blocks on output cannot deadlock
        // against us; closing the writer ends stdin, signalling no more answers.
        Thread writerThread = new Thread(() -> {
            try (PrintWriter writer = createWriter(p.getOutputStream())) {
                for (String line : processInput) {
                    writer.println(line);
                }
            }
        });
        writerThread.start();
        
        Thread stdOutThread = new Thread(() -> {
            try (BufferedReader reader = createReader(p.getInputStream())) {
                writeDlg.accept(reader);
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
        stdOutThread.start();
        
        Thread stdErrThread = new Thread(() -> {
            try (BufferedReader reader = createReader(p.getErrorStream())) {
                writeDlg.accept(reader);
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
        stdErrThread.start();

        // Joining the readers after waitFor makes sure every output line is logged before the exit
        // code line.
        final int result = p.waitFor();

        stdErrThread.join();
        stdOutThread.join();

        if (dlg != null) {
            dlg.printToLog("EXIT CODE: " + result);
        }

        return result;
    }

    private static PrintWriter createWriter(OutputStream os) {
        return new PrintWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
    }

    private static BufferedReader createReader(InputStream os) {
        return new BufferedReader(new InputStreamReader(os, StandardCharsets.UTF_8));
    }

    /**
     * Renames a sqlite3 output written after the project file so that it
     * carries the project file's base name.
     */
    public static void fixSqlite3OutputFilename(File prjFile, String baseName) {
        if (!prjFile.exists()) {
            return;
        }

        var outputFolder = prjFile.getParentFile();
        var files = outputFolder.listFiles();
        if (files == null) {
            return;
        }

        // Picks the first match in listing order, which File.listFiles does not guarantee, so with
        // several newer matches the choice is not fixed.
        File found = null;
        for (var f : files) {
            var fn = f.getName();
            // Example: baseName "bldg", project "bldg_3.prj"; a newer "bldg-run.sqlite3" matches
            // and is renamed to "bldg_3.sqlite3".
            if (fn.startsWith(baseName) && fn.endsWith(".sqlite3") && f.lastModified() > prjFile.lastModified()) {
                found = f;
                break;
            }
        }

        // A file already named exactly baseName.sqlite3 is left as it is.
        if (found != null && !baseName.equals(FilenameUtils.getBaseName(found.getPath()))) {
            var baseNameWithScenarioId = FilenameUtils.getBaseName(prjFile.getPath());
            var result = found.renameTo(new File(outputFolder, baseNameWithScenarioId + ".sqlite3"));
            // The rename result is only checked when assertions are enabled.
            assert result : "rename failed";
        }

    }
}
