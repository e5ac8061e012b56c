/*
 * Checks the modal result of a guiDialog subclass whose validation outcome the test sets. doModal
 * starts a Swing timer on the event thread, then blocks in the dialog's modal call. Every 50 ms
 * the timer checks whether the dialog is visible, and once it is, runs the button presses from
 * inside that modal loop. A one-element array carries the return value out of the invokeAndWait
 * lambda.
 */
package melvotra.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.jupiter.api.Test;

/** doModal returns the button that closed the dialog; OK only closes once validateData accepts. */
class GuiDialogTest {
	private static class CheckedDlg extends guiDialog {
		private static final long serialVersionUID = 1L;
		/**
		 * valid is what validateData returns. validations counts its calls, so a test can tell
		 * whether a button ran validation.
		 */
		boolean valid;
		int validations;

		CheckedDlg() {
			super(null, "test", OK | CANCEL);
		}

		@Override
		public boolean validateData(boolean showWarn, boolean allowModify) {
			validations++;
			return valid;
		}
	}

	/** Show the dialog modally; <tt>press</tt> runs once it is visible. */
	private static int doModal(CheckedDlg dlg, Runnable press) throws Exception {
		final int[] result = {-1};
		SwingUtilities.invokeAndWait(() -> {
			// The timer is started before dlg.doModal() so that its ticks are dispatched while the
			// modal call is still waiting.
			final Timer t = new Timer(50, null);
			t.addActionListener(e -> {
				if(dlg.isVisible()) {
					t.stop();
					press.run();
				}
			});
			t.start();
			result[0] = dlg.doModal();
		});
		return result[0];
	}

	@Test
	void okClosesOnlyWhenValid() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		final CheckedDlg dlg = new CheckedDlg();
		final boolean[] openAfterInvalidOk = {false};
		final int result = doModal(dlg, () -> {
			dlg.getButton(guiDialog.OK).doClick();
			// Sampled between the two clicks: with valid still false, the first OK must leave the
			// dialog shown.
			openAfterInvalidOk[0] = dlg.isVisible();
			dlg.valid = true;
			dlg.getButton(guiDialog.OK).doClick();
		});
		assertTrue(openAfterInvalidOk[0]);
		assertEquals(guiDialog.OK, result);
		// Two validations: one per OK click, including the rejected first one.
		assertEquals(2, dlg.validations);
	}

	@Test
	void cancelClosesWithoutValidating() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		final CheckedDlg dlg = new CheckedDlg();
		final int result = doModal(dlg, () -> dlg.getButton(guiDialog.CANCEL).doClick());
		assertEquals(guiDialog.CANCEL, result);
		assertEquals(0, dlg.validations);
	}
}
