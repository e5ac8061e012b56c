package eltabex.gui.auditing;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.IPyroObject;
import eltabex.domain.auditing.ModelCheck;
import eltabex.domain.auditing.ModelCheckManager;
import eltabex.domain.auditing.ModelWarning;
import eltabex.domain.tasks.SelectTask;
import eltabex.mv.ModelView;

import melvotra.gui.WarningDlg;
import melvotra.gui.guiAction;
import melvotra.gui.guiDialog;
import melvotra.util.IEventObserver;
import melvotra.util.IEventRecord;
import melvotra.util.WarningReport;

/**
 * Runs the enabled model checks and shows the results.
 */
public class RunModelCheckDlg extends guiDialog {

	private static final long serialVersionUID = 1L;
	private final PyroMod d_pyroMod;

	/**
	 * The preferred width of 900 caps the final width in process(); the 500x300 size is replaced
	 * there.
	 */
	public RunModelCheckDlg(Window owner, PyroMod pyroMod) {
		super(owner, Intl.intl("Model Check Results"), guiDialog.CLOSE);
		d_pyroMod = pyroMod;
		setPreferredSize(new Dimension(900, 500));
		setSize(new Dimension(500, 300));
	}

	/**
	 * Swaps this dialog's own pane for the warning dialog's pane, runs the enabled checks on a
	 * background thread, and adds a button that selects the cause objects of the chosen rows.
	 */
	public void process() {
		// get the ModelCheckManager
		ModelCheckManager modelCheckManager = d_pyroMod.getModelCheckMgr();

		// set up the table for the results
		WarningReport<ModelWarning> warningReport = new WarningReport<>(ModelWarning.class,
				new int[] { 1, 0, 2, 3 },
				new String[] { Intl.intl("Name"), Intl.intl("Result"), Intl.intl("Description"), Intl.intl("Objects") }, 0);

		// get a list of the model checks to be performed.
		List<ModelCheck> modelChecks = modelCheckManager.flatten(ModelCheck.class).stream()
				.filter(mc -> mc.isEnabled()).collect(Collectors.toList());

		// create a new progress monitor dialog for running the model checks
		ProgressMonitor progMon = new ProgressMonitor(this, Intl.intl("Running Model Checks..."), "note", 0,
				modelChecks.size());

		// Create a model warning panel that will be included on this dialog.
		WarningDlg<ModelWarning> warningDlg = new WarningDlg<>(EltaBex.getApp().getActiveFrame(),
				Intl.intl("Model Check Results"), null, warningReport, guiDialog.CLOSE, WarningDlg.Severity.INFO);

		// Checks run off the calling thread so the table can fill in while they run; closing this
		// dialog interrupts the thread.
		Thread t = new Thread(() -> {
			try {
				addModelWarnings(warningReport, modelChecks, progMon, warningDlg);
			} catch (InterruptedException e) {
				System.err.println("addModelWarnings() interrupted");
			}
		});
		t.start();

		// Adds a button that resets the view to the selected items in the WarningDlg.
		JButton resetToSelectedBtn = new JButton(Intl.intl("Show Selected Objects"));
		resetToSelectedBtn
				.setToolTipText(Intl.intl("Reset the view to the objects that may have caused the problems."));

		// Selection runs on the event dispatch thread with model updates paused; resuming in
		// finally keeps updates running even if the task or the reset action throws.
		BiConsumer<List<IPyroObject>, ActionEvent> selectObjs = (objs, e) -> {
			// Put operation on to event dispatch thread.
			SwingUtilities.invokeLater(() -> {
				// Pause any ongoing updates.
				d_pyroMod.pauseUpdates();
				try {
					// Execute task to select selected objects.
					d_pyroMod.getTaskManager().exec(new SelectTask(d_pyroMod, objs),
							Intl.intl("Select Warnings"));

					// Reset the view to the selected objects.
					ModelView mv = EltaBex.getApp().getModelView();
					guiAction action = mv.getResetToSelectedAction();
					action.actionPerformed(e);
				} finally {
					// Resume any ongoing updates.
					d_pyroMod.resumeUpdates();
				}
			});
		};

		resetToSelectedBtn.addActionListener(e -> {
			// Gets the selected model warnings.
			List<ModelWarning> warnings = warningDlg.getSelectedWarnings();

			// If there is no model warnings selected, show a message popup and return.
			if (warnings.isEmpty()) {
				JOptionPane.showMessageDialog(warningDlg, Intl.intl("Select at least one row first."),
						Intl.intl("Select a Row"), JOptionPane.WARNING_MESSAGE);
				return;
			}

			// Gets the objects from the selected model warnings.
			List<IPyroObject> objs = warnings.stream().flatMap(se -> se.causeObjs.stream())
					.collect(Collectors.toList());

			// If there are no objects from the selected model warnings, shows a message
			// popup and returns.
			if (objs.isEmpty()) {
				// Reached when every selected warning has an empty causeObjs list.
				JOptionPane.showMessageDialog(warningDlg,
						Intl.intl("There are no objects associated with the selected rows."), Intl.intl("No Objects"),
						JOptionPane.WARNING_MESSAGE);
				return;
			}

			selectObjs.accept(objs, e);
		});

		// Index 0 puts the button before the existing action buttons.
		warningDlg.getActionPanel().add(resetToSelectedBtn, 0);

		// Drops rows whose cause objects were removed from the model, so the table stops listing
		// deleted objects.
		final IEventObserver cancelObserver = (events) -> {
			IEventRecord<IPyroObject> oevts = events.getEvents(IPyroObject.class);
			if (oevts.hasRemovedObjs()) {
				Set<IPyroObject> removed = oevts.getRemovedObjs();
				warningDlg.removeIf((err) -> err.causeObjs.stream().anyMatch(removed::contains));
			}
		};

		// Removed again in windowClosed; otherwise the observer would keep updating the warning
		// dialog after this one closes.
		d_pyroMod.getEvents().addObserver(cancelObserver);

		// Show the reset to selected button.
		resetToSelectedBtn.setVisible(true);

		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				d_pyroMod.getEvents().removeObserver(cancelObserver);
				t.interrupt();
			}
		});

		// Update dialog.
		getContentPane().remove(getDialogPane());

		// Width is the smaller of the two preferred widths, e.g. a 1200-wide warning pane gives
		// 900; the height follows the warning pane alone.
		int width = Integer.min(warningDlg.getDialogPane().getPreferredSize().width, getPreferredSize().width);
		setSize(width, warningDlg.getDialogPane().getPreferredSize().height);
		setLocationRelativeTo(getParent());
		warningDlg.getTable().setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
		getContentPane().add(warningDlg.getDialogPane());
	}

	/**
	 * Runs each model check and adds its warnings to the report.
	 *
	 * @param warningReport report receiving the warnings
	 * @param modelChecks   checks to run
	 * @param progMon       progress monitor showing the current check
	 * @param warningDlg    dialog refreshed after each check
	 * @throws InterruptedException if the progress monitor is canceled
	 */
	private void addModelWarnings(WarningReport<ModelWarning> warningReport, List<ModelCheck> modelChecks,
			ProgressMonitor progMon, WarningDlg<?> warningDlg) throws InterruptedException {
		for (int i = 0; i < modelChecks.size(); i++) {
			// Cancel is only seen between checks, so a running check always finishes first.
			if (progMon.isCanceled()) {
				throw new InterruptedException();
			}

			// updates progress of progMon
			ModelCheck modelCheck = modelChecks.get(i);
			// Progress is i before check i runs; with 4 checks it goes 0..3, then reaches 4 after
			// the loop, which equals the monitor maximum and closes it.
			progMon.setProgress(i);
			progMon.setNote(modelCheck.getName());

			// get warnings and add them to the model warnings
			Collection<ModelWarning> warnings = modelCheck.getModelWarnings(d_pyroMod);
			for (ModelWarning warning : warnings) {
				warningReport.addWarning(warning);
			}
			// Refreshing after each check shows results as they arrive rather than only at the
			// end.
			warningDlg.refresh();
		}

		progMon.setProgress(modelChecks.size());
		progMon.setNote("");

		System.out.println(warningReport.prepareReport());
		System.out.println("DONE!");
	}
}
