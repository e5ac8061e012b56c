/*
 * Exports the document as a CONTAM PRJ file. The user picks a target file, and its folder is saved
 * as the next open directory. If there is more than one scenario, the user must accept that only
 * the first is exported. Its PRJ data is written to an in-memory string. The string may be trimmed
 * for CONTAMW, then written to the file as UTF-8. Write failures are reported through the app's
 * error dialog.
 */
package evdator.actions;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import javafx.stage.FileChooser;

import javax.swing.JOptionPane;

import org.apache.commons.lang3.StringUtils;

import melvotra.gui.guiJFXFileChooser;
import melvotra.util.FileFilters;

import evdator.Intl;
import evdator.MerlinPrefs;
import evdator.EvdatorApp;
import evdator.data.ScenarioData;
import evdator.data.EvdatorData;
import evdator.feature.comps.IPrjDataWriter;
import evdator.feature.comps.IScenarioParameterSrc;
import evdator.gui.guiUtil;
import evdator.io.FileUtil;
import evdator.io.contamx.PrjData;
import evdator.io.contamx.PrjWriter;

/**
 * Export the document as a CONTAM PRJ file.
 */
public class Export extends AMerlinOp {
    public static final UIHook UI_HOOK = new UIHook(new Export(), Intl.intl("CONTAM PRJ File...,-,Write simulator input"));


    @Override
    public void run(EvdatorApp app, EvdatorData md) {
        guiJFXFileChooser chooser = new guiJFXFileChooser(
                md.getNewFilename(FileUtil.Types.CONTAM_PRJ),
                MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF),
                null,
                false, false, false,
                new FileChooser.ExtensionFilter[]{FileFilters.EXT_FILTER_CONTAM});

        // A null file means the dialog was cancelled, and nothing is written.
        File prjInputFile = chooser.showSaveDialog();
        if (prjInputFile == null)
            return;

        MerlinPrefs.set(MerlinPrefs.OPEN_DIR_PREF, prjInputFile.getParent());

        final ScenarioData sd = new ScenarioData(md, app.getComponents(IScenarioParameterSrc.class));
        // Any answer other than OK stops the export, and the only file touched so far is the saved
        // directory preference.
        if (sd.getScenarioCount() > 1) {
            int option = guiUtil.showConfirmDialog(
                    app.getActiveFrame(),
                    Intl.intl("Only one scenario will be exported."),
                    Intl.intl("Multiple Scenarios"),
                    JOptionPane.OK_CANCEL_OPTION,
                    0);
            if (option != JOptionPane.OK_OPTION) {
                return;
            }
        }

        // Only scenario index 0 is exported, whatever the scenario count.
        final PrjData exportData = ScenarioData.getScenarioPrjData(app.getComponents(IPrjDataWriter.class), app, md, sd.getScenario(0));

        // Only an explicit Yes turns on the compatibility pass; No or closing the dialog leaves
        // the PRJ text unchanged.
        boolean modifyForContamW = guiUtil.showConfirmDialog(
                app.getActiveFrame(),
                Intl.intl("Maximize CONTAMW compatibility?"),
                Intl.intl("CONTAMW Compatibility"),
                JOptionPane.YES_NO_OPTION,
                0) == JOptionPane.YES_OPTION;


        // The PRJ is built in memory first so the compatibility pass can rewrite whole lines
        // before anything reaches the file.
        StringWriter buffer = new StringWriter();
        PrintWriter buffWriter = new PrintWriter(buffer);
        PrjWriter.writePrjFile(buffWriter, exportData);

        String prjString = buffer.toString();

        if (modifyForContamW) {
            prjString = modifyForContamW(prjString);
        }

        // The three writers are closed in reverse order by try-with-resources; an IOException from
        // opening or writing is caught here and shown to the user, so run itself never fails on
        // I/O.
        try (PrintStream stream = new PrintStream(prjInputFile, StandardCharsets.UTF_8);
             OutputStreamWriter streamWriter = new OutputStreamWriter(stream, StandardCharsets.UTF_8);
             PrintWriter writer = new PrintWriter(streamWriter, true)) {
            writer.println(prjString);
        } catch (IOException e) {
            e.printStackTrace();
            app.error(Intl.intl("Error Exporting PRJ File"), e.getMessage());
        }
    }


    /**
     * Modify the CONTAM PRJ file to maximize compatibility with CONTAM-W:
     * flow element description lines ("... lam turb expt ...") are truncated to 62 characters.
     * @param prjString The exported PRJ.
     * @return A version of the prj that's as compatible with CONTAM-W as Merlin can get it.
     */
    private static String modifyForContamW(String prjString) {
        // The whole line must match, so it must begin with whitespace and then contain lam, turb
        // and expt in that order; "  lam  turb  expt 1" matches, but "lam turb expt" with no
        // leading space does not.
        final Predicate<String> flowElemDescLine = Pattern.compile("\\s+lam\\s+turb\\s+expt.*").asMatchPredicate();

        // split drops trailing empty strings, so a final line separator in the PRJ text is not
        // restored by the join; the later println adds one back.
        final String[] lines = prjString.split(System.lineSeparator());
        for (int i = 0; i < lines.length; i++) {
            if (flowElemDescLine.test(lines[i])) {
                // Lines longer than 62 characters keep only their first 62 (an 80-character line
                // loses its last 18); shorter matching lines are unchanged.
                final String compat = StringUtils.truncate(lines[i], 62);
                lines[i] = compat;
            }
        }

        return String.join(System.lineSeparator(), lines);
    }
}
