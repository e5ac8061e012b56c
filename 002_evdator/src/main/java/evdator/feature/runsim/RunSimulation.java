/*
 * Adds a Run Simulation action to the menu, toolbar and keyboard shortcuts, and a Show Summary
 * File action to the results menu. Running first saves the model and gives each scenario a PRJ
 * path in a folder beside the model file. It then offers to delete old outputs and runs a quick
 * and a thorough error check on the calling thread; either check may prompt the user and cancel by
 * throwing CancelledException. A background thread then builds every scenario's PRJ data under one
 * read lock, writes and runs each file, and posts batch events back to the UI thread. Finally it
 * writes the dialog's log to a text file beside the model, which Show Summary File later opens.
 */
package evdator.feature.runsim;

import java.awt.Desktop;
import java.awt.EventQueue;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.stage.FileChooser;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

import org.apache.commons.io.FilenameUtils;

import melvotra.gui.WarningDlg;
import melvotra.gui.guiDialog;
import melvotra.gui.guiJFXFileChooser;
import melvotra.util.FileFilters;
import melvotra.util.GroupedSequence;
import melvotra.util.IEventObserver;
import melvotra.util.IEventRecord;
import melvotra.util.TypedProp;
import melvotra.util.WarningReport;
import melvotra.util.theTimer;
import melvotra.util.theUtil;

import evdator.EntryPointFactory;
import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.CancelledException;
import evdator.actions.MerlinOp;
import evdator.actions.Save;
import evdator.actions.Shortcut;
import evdator.actions.ShortcutInfo;
import evdator.actions.UIHook;
import evdator.actions.Undo;
import evdator.data.IMerlinObj;
import evdator.data.ScenarioData;
import evdator.data.EvdatorData;
import evdator.data.schematics.SimError;
import evdator.feature.EvdatorEvents;
import evdator.feature.comps.IAppMenuItem;
import evdator.feature.comps.IAppToolbarButton;
import evdator.feature.comps.IHotkey;
import evdator.feature.comps.IPrjDataWriter;
import evdator.feature.comps.IScenarioParameterSrc;
import evdator.gui.RunSimDlg;
import evdator.io.contamx.PrjData;
import evdator.io.contamx.PrjWriter;
import evdator.io.contamx.RunUtil;
import evdator.mv.ModelView;

/**
 * Operation that handles running a simulation
 */
class RunSimulation implements IAppMenuItem, IAppToolbarButton, IHotkey<UIHook>
{
	public static final Icon ICON = UIHook.loadIcon("evdator/icons/run16.png");
	/**
	 * Both the run and the summary action resolve this name against the model's folder, so they
	 * always refer to the same log file.
	 */
	public static final String OUTPUT_FILE_NAME = Intl.intl("log.txt");

	/**
	 * One hook, wrapping RunSimulationOp, is shared by the menu item, the toolbar button and the
	 * shortcut, so all three start the same operation.
	 */
	private final UIHook runHook = new UIHook(new RunSimulationOp(), Intl.intl("&Run Simulation...,-,Run Simulation"), ICON);
	private final Shortcut<UIHook> runShortcut = new Shortcut<>(new ShortcutInfo("runSimulation",
		ShortcutInfo.Category.SIMULATION), runHook);

	/** Action that shows the summary text file. */
	private final UIHook showSummaryFileHook = new UIHook(new ShowSummaryFileOp(),
		Intl.intl("&Show Summary File...,-,Show Summary File"), null);

	public RunSimulation()
	{}

	@Override
	public void addMenuItems(GroupedSequence root)
	{
		// The separator is added with the number 35, while the run hook below is added without
		// one.
		root.getNode("simulation")
			.add(35, new JPopupMenu.Separator());

		root.getNode("simulation")
			.add(runHook);

		root.getNode("results")
			.add(showSummaryFileHook);
	}

	@Override
	public void addToolbarButtons(GroupedSequence root)
	{
		// Same pattern as the menu: a numbered separator, then the shared run hook.
		root.add(100, new JToolBar.Separator(null));
		root.add(runHook);
	}

	@Override
	public Shortcut<UIHook> getKeyboardShortcut()
	{ return runShortcut; }

	/**
	 * Reports false because both operations open Swing dialogs.
	 */
	@Override
	public boolean isHeadless()
	{ return false; }

	/**
	 * Operation that writes a {@code *.prj} file for each scenario and runs it
	 */
	private static class RunSimulationOp extends AMerlinOp
	{
		@Override
		public void run(EvdatorApp app, EvdatorData md)
		{
			// Captured once so the progress dialog has the same parent throughout the run.
			final JFrame parentFrame = app.getActiveFrame();
		
			// save model first
			if (!Save.saveToFile(app, md, false))
			{ return; }
		
			// get scenario file locations
			final ScenarioData scenarioInfo = new ScenarioData(md, app.getComponents(IScenarioParameterSrc.class));
		
			// md.filename is read only after the save above has succeeded; scenario folders and
			// the log file are placed in its parent directory.
			final File vntsFile = new File(md.filename);
			// For example, a model at /work/house.vnts gives "house", which prefixes every
			// scenario id.
			final String baseName = FilenameUtils.getBaseName(vntsFile.getPath());
			List<File> needToDeleteOldFiles = new ArrayList<>();
			// Keyed by the scenario map itself, so lookups at the later put depend on map
			// equality; two scenarios with equal maps share one entry.
			Map<Map<TypedProp, Object>, File> scenarioPrjFiles = new HashMap<>(); // maps scenario to the location of the PRJ file
			for (Map<TypedProp, Object> scenario : scenarioInfo.getAllScenarios())
			{
				// If the mapping's name is S, the id is houseS, the folder is houseS and the input
				// file is houseS/houseS.prj.
				final String scenarioId = baseName + scenarioInfo.getNameFromMapping(md, scenario);
				File folder = new File(vntsFile.getParentFile(), scenarioId);
				final File input = new File(folder, scenarioId + ".prj");
				scenarioPrjFiles.put(scenario, input);
				
				// Only existing folders are scanned; folders for new scenarios are created later,
				// just before their PRJ file is written.
				if (folder.exists())
				{
					String[] outputFileExtns = new String[]
						{
							".lfr", ".nfr", ".xrf", ".sqlite3", ".xlog", ".sim"
						};
					// Only files named after the scenario id with one of these extensions are
					// collected; other files in the folder are left alone, and the .prj itself is
					// simply overwritten later.
					List<File> existing = Arrays.stream(outputFileExtns)
						.map(extn -> new File(folder, scenarioId + extn))
						.filter(outputFile -> outputFile.exists())
						.toList();
					needToDeleteOldFiles.addAll(existing);
				}
			}
		
			// One prompt covers every scenario; choosing Cancel aborts before any dialog is shown
			// or file is touched.
			if (!needToDeleteOldFiles.isEmpty())
			{
				final String msg = Intl.intl("Previous output files exist. Delete and continue?");
				final String title = Intl.intl("Delete Old Output Files");
				int option = JOptionPane.showConfirmDialog(app.getActiveFrame(), msg, title, JOptionPane.OK_CANCEL_OPTION);
				if (option != JOptionPane.OK_OPTION)
				{
					return;
				}
				
				needToDeleteOldFiles.forEach(f -> f.delete());
			}

			// The wait cursor stays on through the error checks and is cleared in the finally
			// block, whether the run continues or is cancelled.
			final RunSimDlg dlg = new RunSimDlg(parentFrame);
			dlg.beginWaitCursor();
			final Handler dlgHandler = dlg.createLogHandler();
			dlgHandler.setLevel(Level.INFO);
			// Hooking the root logger at INFO sends log records from every logger into the dialog;
			// the background thread removes the handler when it finishes.
			Logger.getLogger("").addHandler(dlgHandler);
			// The model folder becomes the starting directory when the user saves the log from the
			// dialog.
			final DlgActionListener actionListener = new DlgActionListener(vntsFile.getParentFile().getAbsolutePath());
			dlg.addListener(actionListener);
			// profileBegin and profileEnd share this timer: begin resets it, and end prints the
			// time since the last reset, e.g. 1.234 s prints "Done (1.23 s)".
			final theTimer timer = new theTimer();
			Consumer<String> profileBegin = msg ->
			{
				dlg.printToLog(msg);
				timer.reset();
			};
			Runnable profileEnd = () ->
			{
				dlg.printToLog(String.format("Done (%.2f s)", timer.curr()));
				timer.reset();
			};
		
			try
			{
				// The dialog is shown before the checks, so their timing messages appear in it
				// while prompts from processModel may appear above it.
				dlg.doModeless();
				
				processModel(app, md, profileBegin, profileEnd);
			}
			catch (CancelledException e)
			{
				// On cancel, nothing has been written or run yet, so hiding the dialog is enough.
				dlg.setVisible(false);
				return;
			}
			finally
			{
				dlg.endWaitCursor();
			}
		
			// The writing and running happen off the calling thread so the dialog can keep
			// updating while the simulations run.
			final Thread t = new Thread(() ->
			{
				// Events are fired through md.uiLater under the write lock, so observers run later
				// with exclusive model access and the worker thread does not wait for them.
				Consumer<Object> postEvent = evt -> md.uiLater(() ->
				{
					try (EvdatorData.WriteLock lock = md.lockWrite())
					{
						md.getEvents().changed(EvdatorEvents.EVT_OBJ, new Object[] { evt });
					}
				});
		
				try
				{
					dlg.setState(RunSimDlg.SIM_PRE);
		
					postEvent.accept(new EvdatorEvents.SimulationBatchBegin());
		
					// convert data to PRJ
					final HashMap<File, PrjData> runData = new HashMap<>();
					// The data for all scenarios is collected inside one read lock before any file
					// is written or run.
					profileBegin.accept("Collecting .PRJ Data...");
					try (EvdatorData.ReadLock lock = md.lockRead())
					{
						for (int i = 0; i < scenarioInfo.getScenarioCount(); ++i)
						{
							Map<TypedProp, Object> scenario = scenarioInfo.getScenario(i);
							// The scenario map from getScenario(i) finds its PRJ path in the map
							// filled from getAllScenarios.
							runData.put(scenarioPrjFiles.get(scenario),
								ScenarioData.getScenarioPrjData(app.getComponents(IPrjDataWriter.class), app, md, scenario));
						}
					}
					profileEnd.run();
		
					// run each scenario
					for (Map.Entry<File, PrjData> prjEntry : runData.entrySet())
					{
						final File prjInputFile = prjEntry.getKey();
						final PrjData data = prjEntry.getValue();
		
						// ensure output folder exists
						if (!prjInputFile.getParentFile().exists())
						{
							// mkdir creates only the scenario folder; its parent is the model's
							// directory. The assert is checked only when assertions are enabled.
							boolean result = prjInputFile.getParentFile().mkdir(); // create output directory first
							assert result;
						}
		
						// write PRJ file to disk
						// use Print Stream to make sure we use UTF8 encoding
						try (PrintStream stream = new PrintStream(prjInputFile, StandardCharsets.UTF_8);
							 OutputStreamWriter streamWriter = new OutputStreamWriter(stream, StandardCharsets.UTF_8);
							 PrintWriter writer = new PrintWriter(streamWriter, true))
						{
							// Closing the try resources flushes the writer into the UTF-8 stream
							// before the file is run.
							PrjWriter.writePrjFile(writer, data);
						}
		
						// run PRJ file
						dlg.printToLog(Intl.intlf("============ %s", prjInputFile.getName()));
						// The dialog is passed to RunUtil, and the returned code goes unchanged
						// into the SimulationComplete event below.
						int code = RunUtil.run(app.getInstallDir(), prjInputFile, data, dlg);
		
						// rename the SQLite3 output file
						RunUtil.fixSqlite3OutputFilename(prjInputFile, baseName);
		
						postEvent.accept(new EvdatorEvents.SimulationComplete(data, prjInputFile, code));
		
						dlg.printToLog("\n");
					}
		
					// This is the same path that ShowSummaryFileOp opens.
					File recentLogFile = new File(vntsFile.getParentFile(), OUTPUT_FILE_NAME);
					if (!recentLogFile.exists())
					{
						boolean result = recentLogFile.createNewFile();
						assert result;
					}
					// The dialog's log is first rendered into memory through a PrintStream, then
					// copied to the file; FileWriter truncates the file, so it holds only the
					// latest batch.
					try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
						 PrintStream ps = new PrintStream(baos, true);
						 FileWriter fw = new FileWriter(recentLogFile))
					{
						dlg.writeLogText(ps);
		
						fw.append(baos.toString());
					}
		
					// Marks the dialog complete only after every scenario has run and the log is
					// saved.
					dlg.setState(RunSimDlg.SIM_COMPLETE);
					dlg.printToLog("DONE!");
		
					postEvent.accept(new EvdatorEvents.SimulationBatchEnd());
				}
				catch (IOException | InterruptedException e)
				{
					// Only these two exception types are handled here: the error is shown in the
					// dialog, and SimulationBatchEnd is still posted, so observers see an end for
					// the begin they received.
					e.printStackTrace();
					dlg.printToLog(Intl.intlf("ERROR: %s", e.getMessage()));
					dlg.setState(RunSimDlg.SIM_COMPLETE);
					postEvent.accept(new EvdatorEvents.SimulationBatchEnd());
				}
				finally
				{
					// Runs on success and on failure, so the dialog stops receiving root-logger
					// output once the thread ends.
					Logger.getLogger("").removeHandler(dlgHandler);
				}
			});
		
			// run returns right after starting the thread; results arrive through the dialog and
			// the posted events.
			t.start();
		}
	}

	/**
	 * Opens the summary file for the most recent simulation
	 */
	private static class ShowSummaryFileOp extends AMerlinOp
	{
		/**
		 * The same message covers an unsaved model and a missing log file.
		 */
		private void showUnableToLocateFileError(EvdatorApp app)
		{
			final String msg = Intl.intl("Unable to locate file. Have you run the simulation?");
			JOptionPane.showMessageDialog(app.getMainFrame(), msg);
		}

		@Override
		public void run(EvdatorApp app, EvdatorData md)
		{
			// A null filename means the model has never been saved, so there is no folder to look
			// in.
			if (md.filename == null)
			{
				showUnableToLocateFileError(app);
				return;
			}

			File vntsFile = new File(md.filename);
			File recentFile = new File(vntsFile.getParentFile(), OUTPUT_FILE_NAME);
			if (!recentFile.exists())
			{
				showUnableToLocateFileError(app);
				return;
			}

			try
			{
				// Opens the file with the desktop's default application for text files; a failure
				// is only printed.
				Desktop.getDesktop().open(recentFile);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * The quick check runs first, so critical problems stop the run before the full walk of the
	 * object tree; only the thorough check is timed.
	 */
	private static void processModel(EvdatorApp app, EvdatorData vd, Consumer<String> profileBegin, Runnable profileEnd)
		throws CancelledException
	{
		// do a quick check first before the full runtime error check
		quickCheckForErrors(app, vd);

		profileBegin.accept(Intl.intl("Checking errors..."));
		thoroughCheckForErrors(app, vd);
		profileEnd.run();
	}

	/**
	 * Do a quick check for critical starting conditions errors that don't require the full PRJ data.
	 */
	public static void quickCheckForErrors(EvdatorApp app, EvdatorData vd) throws CancelledException
	{
		// The returned collection is changed in place: errors of type RESULTS are dropped before
		// deciding whether to prompt.
		final Collection<? extends SimError> errors = EntryPointFactory.get(vd).tvEntryPoint.getErrors(vd, vd);
		errors.removeIf(e -> e.type.equals(SimError.Type.RESULTS));
		if (!errors.isEmpty())
		{
			// The search starts at MODERATE, so only a more severe level replaces it; any
			// remaining error leads to either the error message or the warning prompt.
			SimError.Level maxLevel = SimError.Level.MODERATE;
			for (SimError error : errors)
			{
				if (error.level.severity > maxLevel.severity)
				{
					maxLevel = error.level;
				}
			}

			if (maxLevel == SimError.Level.CRITICAL)
			{
				String msg = Intl.intl("The model contains errors.  Expand the tree on the left to identify the errors.");
				JOptionPane.showMessageDialog(app.getActiveFrame(), msg, Intl.intl("Model Errors"), JOptionPane.ERROR_MESSAGE);
				// Critical errors allow no override: the message is shown, then the shared
				// CancelledException stops the run.
				throw CancelledException.INSTANCE;
			}
			else
			{
				// For warnings, only a Yes answer continues; No or closing the prompt cancels.
				String msg = Intl.intl("The model contains warnings.  Expand the tree on the left to identify the warnings.\nWould you like to ignore the warnings and continue?");
				int option = JOptionPane.showConfirmDialog(app.getActiveFrame(), msg, Intl.intl("Model Problems"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
				if (option != JOptionPane.YES_OPTION)
				{
					throw CancelledException.INSTANCE;
				}
			}
		}
	}

	/**
	 * Thoroughly check for runtime errors, and present (potential) results to the user to
	 * decide if simulation should actually run.
	 *
	 * @throws CancelledException if the run should be cancelled.
	 */
	private static void thoroughCheckForErrors(EvdatorApp app, EvdatorData vd) throws CancelledException
	{
		// get errors from all components
		final List<SimError> errors = getDeepErrors(vd);

		// With no runtime errors the run continues without any dialog.
		if (!errors.isEmpty())
		{
			promptToManageErrors(app, vd, errors);
		}
	}

	/** Collect the runtime errors of all flowpath objects and their children. */
	private static List<SimError> getDeepErrors(EvdatorData md)
	{
		final List<SimError> errors = new ArrayList<>();
		// Entry points may return null entries; this consumer drops them.
		final Consumer<SimError> addError = e ->
		{
			if (e != null)
			{ errors.add(e); }
		};

		// The walk starts at the children of the "flowpaths.data" component, and getRuntimeErrors
		// recurses through every level below them.
		getRuntimeErrors(md, md.getComponentData("flowpaths.data").getChildren(), addError);

		return errors;
	}

	private static void promptToManageErrors(EvdatorApp app, EvdatorData vd, Collection<? extends SimError> errors)
		throws CancelledException
	{
		if (errors.isEmpty())
		{ return; }

		// Errors are split by level, and only critical and moderate errors are ever shown.
		final Collection<? extends SimError> criticalErrors = theUtil.filter(errors,
			e -> e.level == SimError.Level.CRITICAL);
		final Collection<? extends SimError> moderateErrors = theUtil.filter(errors,
			e -> e.level == SimError.Level.MODERATE);

		// Critical errors take precedence: if any exist, moderate ones are left out of the report.
		final Collection<? extends SimError> showErrors = !criticalErrors.isEmpty() ? criticalErrors : moderateErrors;
		final WarningReport<SimError> report = new WarningReport<>(SimError.class, new int[]
			{ 0, 1, 2 }, new String[]
			{ Intl.intl("Message"), Intl.intl("How to Fix"), Intl.intl("Components") }, 0);
		for (SimError error : showErrors)
		{
			report.addWarning(error);
		}

		// INVESTIGATE is used both as a bit in the button mask and as the key passed to getButton.
		int INVESTIGATE = 0x2;
		// With critical errors the dialog offers only Investigate and Close; otherwise it also
		// offers OK and Cancel.
		final WarningDlg<SimError> errDialog = new WarningDlg<>(app.getActiveFrame(),
			!criticalErrors.isEmpty() ? Intl.intl("Model Errors") : Intl.intl("Model Warnings"),
			!criticalErrors.isEmpty()
				? Intl.intl("The following errors must be fixed before continuing.")
				: Intl.intl(
					"The following issues might cause problems with the simulation. What would you like to do?"),
			report,
			!criticalErrors.isEmpty() ? INVESTIGATE | guiDialog.CLOSE : INVESTIGATE | guiDialog.OK | guiDialog.CANCEL | guiDialog.CLOSE,
			!criticalErrors.isEmpty() ? WarningDlg.Severity.ERROR : WarningDlg.Severity.WARNING);

		// Hidden until the user clicks Investigate, which shows it.
		final JButton resetToSelectedBtn = new JButton(Intl.intl("Show Selected Objects"));
		resetToSelectedBtn.setToolTipText(Intl.intl("Reset the view to the objects that may have caused the problems."));
		// Selecting is wrapped in an undo step that first records the old selection, so one undo
		// restores it.
		Consumer<List<IMerlinObj>> selectObjs = objs ->
		{
			final MerlinOp selOp = new AMerlinOp()
			{
				@Override
				public void run(EvdatorApp app, EvdatorData vd)
				{
					try (EvdatorData.WriteLock lock = vd.lockWrite())
					{
						Undo.begin(Intl.intl("Select Warning Objects"));
						Undo.insertUndoEntry_restoreSelection(vd);
						vd.selection.set(objs);
						Undo.end(vd);
					}
				}
			};

			UIHook.run(resetToSelectedBtn, "Select Warning Objects", selOp, 0);
		};
		resetToSelectedBtn.addActionListener(e ->
		{
			// The button needs at least one selected row with at least one cause object; the cause
			// objects of all selected rows are combined, and duplicates are kept.
			List<SimError> warnings = errDialog.getSelectedWarnings();
			if (warnings.isEmpty())
			{
				JOptionPane.showMessageDialog(errDialog, Intl.intl("Select at least one row first."),
					Intl.intl("Select a Row"), JOptionPane.WARNING_MESSAGE);
				return;
			}

			List<IMerlinObj> objs = warnings.stream()
				.flatMap(se -> se.causeObjs.stream())
				.collect(Collectors.toList());
			if (objs.isEmpty())
			{
				JOptionPane.showMessageDialog(errDialog,
					Intl.intl("There are no objects associated with the selected rows."), Intl.intl("No Objects"),
					JOptionPane.WARNING_MESSAGE);
				return;
			}

			selectObjs.accept(objs);

			// reset view as well, to get all selected objects on screen
			ModelView mv = app.getModelView();
			// The view is reset after the selection changes, so it fits the newly selected
			// objects.
			mv.getResetViewToSelOp().run(UIHook.getComponent(e));
		});
		errDialog.getActionPanel().add(resetToSelectedBtn, 0);
		resetToSelectedBtn.setVisible(false);

		// utility function to change button text and reset preferred size
		BiConsumer<Integer, String> changeBtnText = (i, text) ->
		{
			JButton btn = errDialog.getButton(i);
			if (btn == null)
			{ return; }

			// Clearing the preferred size makes Swing size the button to its new text instead of
			// keeping the old width.
			btn.setPreferredSize(null); // reset preferred size so size is computed
			btn.setText(text);
		};
		BiConsumer<Integer, Boolean> setBtnVisible = (i, vis) ->
		{
			JButton btn = errDialog.getButton(i);
			if (btn != null)
			{ btn.setVisible(vis); }
		};

		// Close starts hidden, so the first choice must be OK, Cancel or Investigate; Investigate
		// shows it again.
		setBtnVisible.accept(guiDialog.CLOSE, false);

		// change text of warning buttons
		if (criticalErrors.isEmpty())
		{
			// OK and Cancel exist only when there are no critical errors, which is why this block
			// is guarded.
			errDialog.getButton(guiDialog.OK)
				.setText(Intl.intl("Ignore"));
			errDialog.getButton(guiDialog.OK)
				.setToolTipText(Intl.intl("Ignore the errors and continue with the simulation."));
			errDialog.getButton(guiDialog.CANCEL)
				.setToolTipText(Intl.intl("Cancel the simulation."));
		}
		changeBtnText.accept(INVESTIGATE, Intl.intl("Investigate"));
		errDialog.getButton(INVESTIGATE)
			.setToolTipText(Intl.intl("Cancel the simulation and investigate errors."));

		// While the dialog is open, model edits that remove objects also remove the rows caused by
		// them; the observer is detached when the window closes.
		IEventObserver cancelObserver = events ->
		{
			IEventRecord<IMerlinObj> oevts = events.getEvents(IMerlinObj.class);
			// if any objects are removed, check for errors that required those objects
			// and remove them from the report as they're no longer needed
			if (oevts.hasRemovedObjs())
			{
				Set<IMerlinObj> removed = oevts.getRemovedObjs();
				errDialog.removeIf(err -> err.causeObjs.stream().anyMatch(removed::contains));
			}
		};

		vd.getEvents().addObserver(cancelObserver);

		// A secondary loop lets this method wait on the event thread while events, including this
		// dialog's buttons, keep being handled.
		final EventQueue eq = Toolkit.getDefaultToolkit().getSystemEventQueue();
		final SecondaryLoop waitLoop = eq.createSecondaryLoop();

		// A one-element array lets the button listener set the flag read after the loop ends.
		final boolean[] investigating =
			{ false };

		errDialog.getButton(INVESTIGATE)
			.addActionListener(e ->
			{
				// Confirmation is asked only when the run could otherwise continue; with critical
				// errors Investigate cancels at once.
				if (criticalErrors.isEmpty())
				{
					// do user confirmation here
					int opt = JOptionPane.showConfirmDialog(errDialog,
						Intl.intl("Are you sure you want to cancel the simulation and investigate errors?"),
						Intl.intl("Cancel Simulation?"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
					if (opt != JOptionPane.YES_OPTION)
					{ return; }
				}

				resetToSelectedBtn.setVisible(true);
				setBtnVisible.accept(guiDialog.CLOSE, true);
				setBtnVisible.accept(INVESTIGATE, false);
				setBtnVisible.accept(guiDialog.CANCEL, false);
				setBtnVisible.accept(guiDialog.OK, false);
				errDialog.setMessage(Intl.intl("Investigate the following errors:"));

				// In investigate mode, each finished table selection selects the matching cause
				// objects in the model; rows without objects are ignored.
				errDialog.getTable()
					.getSelectionModel()
					.addListSelectionListener(le ->
					{
						if (le.getValueIsAdjusting())
						{ return; }

						List<IMerlinObj> objs = errDialog.getSelectedWarnings()
							.stream()
							.flatMap(
								se -> se.causeObjs.stream())
							.collect(Collectors.toList());
						if (objs
							.isEmpty())
						{ return; }

						// select all objects related to error
						selectObjs.accept(objs);
					});

				investigating[0] = true;

				// Exiting the loop makes the method throw, which cancels the run, while the dialog
				// stays open for investigating.
				waitLoop.exit();
			});

		errDialog.addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosed(WindowEvent e)
			{
				vd.getEvents()
					.removeObserver(cancelObserver);
				// Closing the window, through any button, also releases the wait so the method can
				// read the status.
				waitLoop.exit();
			}
		});

		// show dialog, and force thread to wait until dialog closed to get the response the user chose
		// block thread using Event Loop, otherwise EDT event handling won't work
		errDialog.doModeless();
		// Blocks here until the Investigate listener or windowClosed calls exit.
		waitLoop.enter();
		int status = errDialog.getStatus();
		// The run continues only when the user chose OK (shown as Ignore), there are no critical
		// errors and Investigate was not used; Cancel, Close or Investigate all throw.
		if (!investigating[0] && status == guiDialog.OK && criticalErrors.isEmpty())
		{ return; }
		throw new CancelledException();
	}

	private static void getRuntimeErrors(EvdatorData vd, Collection<? extends IMerlinObj> objs,
		Consumer<SimError> addError)
	{
		for (IMerlinObj obj : objs)
		{
			// Each object is checked with its own entry point, and then its children are checked
			// recursively, depth first.
			for (SimError e : EntryPointFactory.get(obj).tvEntryPoint.getRuntimeErrors(vd, obj))
			{
				addError.accept(e);
			}

			getRuntimeErrors(vd, obj.getChildren(), addError);
		}
	}

	/**
	 * Only actionLog does anything; the other dialog actions are empty here.
	 */
	private static class DlgActionListener implements RunSimDlg.DlgListener
	{
		private final String initialDir;

		public DlgActionListener(String initialDir)
		{
			this.initialDir = initialDir;
		}

		@Override
		public void actionOK(RunSimDlg dlg)
		{}

		@Override
		public void actionCancel(RunSimDlg dlg)
		{}

		@Override
		public void actionStop(RunSimDlg dlg)
		{}

		@Override
		public void actionLog(RunSimDlg dlg)
		{
			// request name of text file for output
			guiJFXFileChooser chooser = new guiJFXFileChooser(OUTPUT_FILE_NAME, initialDir, null, false, false, true,
				new FileChooser.ExtensionFilter[] { FileFilters.EXT_FILTER_TEXT });
			// A null result means the chooser was dismissed, so nothing is written.
			File f = chooser.showSaveDialog();
			if (f == null)
			{ return; }

			try
			{
				// The log is written as UTF-8 to the chosen file; an IOException is only printed.
				PrintStream ps = new PrintStream(f, StandardCharsets.UTF_8);

				// write text log to disk
				dlg.writeLogText(ps);

				ps.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
}
