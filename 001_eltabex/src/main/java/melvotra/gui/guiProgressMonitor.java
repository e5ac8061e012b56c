/*
 * Shows a progress dialog for a TaskProgress, either at once or after a delay, and can run a task
 * on a background thread while the event thread keeps dispatching events in a secondary loop.
 * begin either shows the dialog or starts a one-shot timer. The dialog then polls the TaskProgress
 * every 16 ms and calls end once the task stops running; end hides the dialog and stops the timer.
 * Cancel goes through a validator that may first ask for confirmation and then calls the cancel
 * op. begin and end post their work to the event thread when called from another thread.
 */
package melvotra.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import melvotra.Intl;
import melvotra.util.TaskProgress;

public class guiProgressMonitor {
	public static final int DEFAULT_DELAY_MS = 500;

	public interface PMRunnable {
		public void run() throws Exception;
	}

	private final Window d_parent;
	private final boolean d_modal;
	private final String d_title;
	private final TaskProgress d_progress;

	private MonitorDlg d_dialog;
	private Timer d_showTimer;

	private int d_delayMS;
	private boolean d_confirmOnCancel;
	private Consumer<guiDialog> d_cancel;
	private String d_cancelText;

	public guiProgressMonitor(Window parent, String title, boolean modal, TaskProgress progress) {
		this(parent, title, modal, progress, DEFAULT_DELAY_MS);
	}

	public guiProgressMonitor(Window parent, String title, boolean modal, TaskProgress progress, int delayMS) {
		this(parent, title, modal, progress, delayMS, false);
	}

	public guiProgressMonitor(Window parent, String title, boolean modal, TaskProgress progress, int delayMS, boolean confirmOnCancel) {
		d_modal = modal;
		d_title = title;
		d_parent = parent;
		d_progress = progress;
		d_delayMS = delayMS;
		d_confirmOnCancel = confirmOnCancel;
		// By default, cancel calls cancel on the given progress; setCancelOp replaces this.
		d_cancel = (d) -> progress.cancel();
	}

	/** Set an operation for cancel to perform, this should cause the executing task to quit. */
	public void setCancelOp(Consumer<guiDialog> cancel) {
		d_cancel = cancel;
	}

	/** Set monitor to ask "are you sure you want to cancel?" when the Cancel button is pressed.*/
	public void setConfirmOnCancel(boolean confirm) {
		d_confirmOnCancel = confirm;
	}

	public boolean getConfirmOnCancel() {
		return d_confirmOnCancel;
	}

	/** Set the number of milliseconds this monitor should wait before displaying it's dialog. */
	public void setPopupDelay(int delayMS) {
		d_delayMS = delayMS;
	}

	public int getPopupDelay() {
		return d_delayMS;
	}

	/** Set the text to be displayed on the cancel button.*/
	public void setCancelText(String cancelText) {
		// If the dialog already exists, its button changes now; otherwise showDialog applies the
		// stored text when it builds the dialog.
		if(d_dialog != null) {
			d_dialog.getButton(guiDialog.CANCEL).setText(cancelText);
		}
		d_cancelText = cancelText;
	}

	/**
	 * Begin the progress monitor on the AWT event dispatch thread.
	 */
	public void begin() {
		run(new Runnable() {
			public void run() {
				beginEventThread();
			}
		});
	}

	/**
	 * Run a progress monitored task on a background thread.
	 * Must be called from the event dispatch thread; this call blocks in a secondary
	 * event loop till the task is finished on it's thread.
	 */
	public void exec(PMRunnable task) throws ExecutionException {
		exec(() -> {
			task.run();
			return null;
		});
	}

	/**
	 * Must be called on the event thread, else it throws IllegalThreadStateException. begin and
	 * end are called from the task thread, so they post to the event queue, which the secondary
	 * loop keeps pumping. A CancellationException from the task is rethrown as is; any other
	 * throwable is wrapped in ExecutionException.
	 */
	public <T> T exec(Callable<T> task) throws ExecutionException {
		if(!EventQueue.isDispatchThread()) {
			throw new IllegalThreadStateException();
		}

		final Toolkit tk = Toolkit.getDefaultToolkit();
		final EventQueue eq = tk.getSystemEventQueue();
		final SecondaryLoop loop = eq.createSecondaryLoop();
		// One-element arrays let the lambda on the task thread hand back the result and the
		// throwable, since captured locals must be effectively final.
		final Throwable[] caughtExc = { null };
		final Object[] result = { null };
		final Runnable execTask = () -> {
				//Thread run
				try {
					begin();
					result[0] = task.call();
				} catch (Throwable t) {
					caughtExc[0] = t;
				} finally {
					// end runs in finally so the dialog is hidden even when the task throws;
					// loop.exit below is what lets loop.enter return.
					end();
					//Release the secondary loop so the event thread can return from exec
					loop.exit();
				}
		};
		final Application app = Application.getApp();
		if(app != null) {
			app.beginWaitCursor();
		}
		new Thread(execTask).start();
		//Keeps dispatching events until the task thread exits the loop
		loop.enter();
		// The wait cursor is ended only after loop.enter returns, that is, after the task thread
		// has finished.
		if(app != null) {
			app.endWaitCursor();
		}
		if(caughtExc[0] != null) {
			if(caughtExc[0] instanceof CancellationException) {
				throw (CancellationException)caughtExc[0];
			}
			throw new ExecutionException(caughtExc[0]);
		}
		@SuppressWarnings("unchecked")
		T tResult = (T)result[0];
		return tResult;
	}

	private void beginEventThread() {
		// After a timer or dialog has been created, later calls return at once; end never clears
		// these fields, so a second begin on the same monitor shows nothing.
		if(d_showTimer != null || d_dialog != null) {
			return;
		}

		// A delay of 0 or less shows the dialog at once; the default of 500 ms waits half a second
		// first.
		if(d_delayMS <= 0) {
			showDialog();
		} else {
			d_showTimer = new Timer(d_delayMS, new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// The timer fires once; a task that stops running before the delay ends never
					// gets a dialog.
					if(d_progress == null || d_progress.isRunning()) {
						showDialog();
					}
				}
			});
			d_showTimer.setRepeats(false);
			d_showTimer.start();
		}
	}

	private void showDialog() {
		d_dialog = new MonitorDlg(d_parent, d_title, d_progress, this);
		d_dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		d_dialog.setCancelValidator((d) -> {
			// Confirmation is asked only while the task is still running; any answer but Yes
			// returns false and leaves the cancel op uncalled.
			if(d_confirmOnCancel && d_progress.isRunning()) {
				int opt = JOptionPane.showConfirmDialog(d_dialog, Intl.intl("Are you sure you want to cancel?"),
					Intl.intl("Cancel?"), JOptionPane.YES_NO_OPTION);
				if(opt != JOptionPane.YES_OPTION) {
					return false;
				}
			}
			d_cancel.accept(d);
			return true;
		});

		if(d_cancelText != null) {
			d_dialog.getButton(guiDialog.CANCEL).setText(d_cancelText);
		}
		if(d_modal) {
			d_dialog.doModal();
		} else {
			d_dialog.doModeless();
		}
	}

	public void end() {
		run(new Runnable() {
			public void run() {
				endEventThread();
			}
		});
	}

	private void endEventThread() {
		if(d_dialog != null) {
			//Double locking paranoia
			if(!EventQueue.isDispatchThread()) {
				EventQueue.invokeLater(new Runnable() {
					public void run() {
						d_dialog.setVisible(false);
					}
				});
			} else {
				d_dialog.setVisible(false);
			}
		}
		// Stopping the timer keeps a delayed dialog from popping up after the task has already
		// ended.
		if(d_showTimer != null) {
			d_showTimer.stop();
		}
	}

	private void run(Runnable runner) {
		// Runs the runner at once on the event thread, else posts it, so begin and end can be
		// called from any thread.
		if(!EventQueue.isDispatchThread()) {
			EventQueue.invokeLater(runner);
		} else {
			runner.run();
		}
	}

	private static class MonitorDlg extends guiDialog {
		private static final long serialVersionUID = 1L;

		private final guiLabel d_messageLbl;
		private final JProgressBar d_progBar;
		private final TaskProgress d_progress;
		private final guiProgressMonitor d_guiProgressMonitor;

		public MonitorDlg(Window parent, String title, TaskProgress progress, guiProgressMonitor monitor) {
			super(parent, title, guiDialog.CANCEL);

			d_progress = progress;
			d_guiProgressMonitor = monitor;

			Icon icon = UIManager.getIcon("OptionPane.informationIcon");
			guiLabel iconLbl = new guiLabel(icon);
			//The label's width is fixed so it fits a normal length message
			d_messageLbl = new guiLabel("testtext");
			d_messageLbl.setPreferredSize(new Dimension(200, d_messageLbl.getPreferredSize().height));
			d_messageLbl.setText("");
			d_progBar = new JProgressBar();
			int height = d_progBar.getPreferredSize().height;
			// The bar is at least 12 pixels high; for example, a preferred height of 10 becomes
			// 12.
			d_progBar.setPreferredSize(new Dimension(200, (height > 12)? height : 12));

			guiPanel iconPanel = new guiPanel(new BorderLayout());
			iconPanel.add(iconLbl, BorderLayout.NORTH);

			guiPanel messagePanel = new guiPanel();
			messagePanel.setBorder(BorderFactory.createEmptyBorder(0, 12, 0, 0));
			GridBagHelper gb = new GridBagHelper(messagePanel);
			gb.addFilledRow(d_messageLbl);
			gb.addFilledRow(d_progBar);

			guiPanel cp = getDialogPane();
			cp.setLayout(new BorderLayout());
			cp.add(iconPanel, BorderLayout.WEST);
			cp.add(messagePanel, BorderLayout.CENTER);

			this.setResizable(true);

			//60fps Update frequency
			Timer updateTimer = new Timer(16, (e) -> update());
			this.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosed(WindowEvent e) {
					updateTimer.stop();
				}
			});
			updateTimer.start();


			// An initial update so the first paint shows the current state rather than empty
			// controls.
			update();
		}

		public void update() {
			// Once the task stops running, end is requested, but this pass still refreshes the bar
			// and message.
			if(!d_progress.isRunning()) {
				d_guiProgressMonitor.end();
			}
			int[] progress = d_progress.getProgress();
			// A null result means no known total, so the bar is indeterminate with no text.
			// Otherwise element 0 is the current value and element 1 the maximum; for example, {3,
			// 10} shows 30%.
			if(progress == null) {
				d_progBar.setStringPainted(false);
				d_progBar.setIndeterminate(true);
			} else {
				d_progBar.setStringPainted(true);
				d_progBar.setIndeterminate(false);
				d_progBar.setMaximum(progress[1]);
				d_progBar.setValue(progress[0]);
			}
			d_messageLbl.setText(d_progress.getMessage());

			repaint();
		}

	}
}
