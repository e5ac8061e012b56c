/*
 * Checks WizardDlg moving between two cards that record their initFrom and saveTo calls in the
 * shared data list. Each card allows Finish only when it has no next card, and that decides
 * whether the OK button is enabled. All steps run on the event thread, and the test is skipped
 * when no display is available.
 */
package melvotra.gui.wizard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import melvotra.gui.guiDialog;

/** Next saves the card and shows the next one, Back returns, Finish is allowed as the card says. */
class WizardDlgTest {
	private static class Card extends AWizardCard<List<String>> {
		private static final long serialVersionUID = 1L;
		private final Card d_next;

		Card(String title, Card next) {
			super(title);
			d_next = next;
		}

		/**
		 * Every action except FINISH is allowed; FINISH is allowed only on a card with no next
		 * card.
		 */
		@Override public boolean isActionEnabled(List<String> data, int action) { return action != FINISH || d_next == null; }
		@Override public void initFrom(List<String> data) { data.add("init " + getTitle()); }
		@Override public void saveTo(List<String> data) { data.add("save " + getTitle()); }
		@Override public AWizardCard<?> getNext() { return d_next; }
	}

	@Test
	void cardsFlow() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		SwingUtilities.invokeAndWait(() -> {
			Card second = new Card("2", null), first = new Card("1", second);
			WizardDlg<List<String>> dlg = new WizardDlg<>(null, "t", "h", first);
			List<String> data = new ArrayList<>();
			dlg.init(data);
			// The first card has a next card, so Finish, on the OK button, is off.
			assertFalse(dlg.getButton(guiDialog.OK).isEnabled());

			dlg.next();
			assertSame(second, dlg.getCurrentCard());
			assertTrue(dlg.getButton(guiDialog.OK).isEnabled());
			dlg.back();
			assertSame(first, dlg.getCurrentCard());
			// Next saved card 1 and initialised card 2. Back initialised card 1 again without
			// saving card 2.
			assertEquals(List.of("init 1", "save 1", "init 2", "init 1"), data);

			dlg.next();
			assertTrue(dlg.validateData(false, true)); // finishing saves the last card
			assertEquals("save 2", data.get(data.size() - 1));
			dlg.dispose();
		});
	}
}
