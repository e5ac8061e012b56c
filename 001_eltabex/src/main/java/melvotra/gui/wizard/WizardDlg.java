package melvotra.gui.wizard;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Window;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JSeparator;

import melvotra.Intl;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;

/**
 * Dialog stepping through a chain of cards over one data object: Next saves the card and
 * shows the next one, Back returns to the previous card, Finish saves the card and closes the
 * dialog with 1; Cancel tells the visited cards.
 */
public class WizardDlg<D> extends guiDialog {
	private static final long serialVersionUID = 1L;

	private final AWizardCard<D> d_first;
	private final guiLabel d_header = new guiLabel();
	private final String d_headerText;
	private final JPanel d_cardPane = new JPanel(new BorderLayout());
	private final JButton d_back = new JButton(Intl.intl("< Back"));
	private final JButton d_next = new JButton(Intl.intl("Next >"));
	private final Deque<AWizardCard<D>> d_history = new ArrayDeque<>();
	private final List<AWizardCard<D>> d_visited = new ArrayList<>();
	private AWizardCard<D> d_card;
	private D d_data;

	/**
	 * @param header text shown above the cards, with the current card's title
	 * @param first the first card; each card names the next
	 */
	@SuppressWarnings("unchecked")
	public WizardDlg(Window owner, String title, String header, AWizardCard<?> first) {
		super(owner, title, OK | CANCEL);
		d_first = (AWizardCard<D>)first;
		d_headerText = header;
		d_header.setFont(d_header.getFont().deriveFont(Font.BOLD));
		d_header.setBorder(BorderFactory.createEmptyBorder(4, 4, 8, 4));
		d_cardPane.setPreferredSize(first.getMaxCardSize());

		guiPanel pane = getDialogPane();
		pane.setLayout(new BorderLayout());
		pane.add(d_header, BorderLayout.NORTH);
		pane.add(d_cardPane, BorderLayout.CENTER);
		pane.add(new JSeparator(), BorderLayout.SOUTH);

		getButton(OK).setText(Intl.intl("Finish"));
		d_back.addActionListener(e -> back());
		d_next.addActionListener(e -> next());
		setButtons(d_back, d_next, getButton(OK), getButton(CANCEL));
	}

	/** Starts the wizard on the data, at the first card. */
	public void init(D data) {
		d_data = data;
		d_history.clear();
		d_visited.clear();
		show(d_first);
	}

	private void show(AWizardCard<D> card) {
		d_card = card;
		if (!d_visited.contains(card))
			d_visited.add(card);
		card.initFrom(d_data);
		d_cardPane.removeAll();
		d_cardPane.add(card, BorderLayout.CENTER);
		d_cardPane.revalidate();
		d_cardPane.repaint();
		d_header.setText(card.getTitle() != null ? d_headerText + " - " + card.getTitle() : d_headerText);
		updateButtons();
	}

	/** Enables the buttons as the current card allows. */
	private void updateButtons() {
		d_back.setEnabled(!d_history.isEmpty() && d_card.isActionEnabled(d_data, AWizardCard.BACK));
		d_next.setEnabled(d_card.getNext() != null && d_card.isActionEnabled(d_data, AWizardCard.NEXT));
		getButton(OK).setEnabled(d_card.isActionEnabled(d_data, AWizardCard.FINISH));
		getButton(CANCEL).setEnabled(d_card.isActionEnabled(d_data, AWizardCard.CANCEL));
	}

	/** Saves the current card and shows the next. */
	@SuppressWarnings("unchecked")
	void next() {
		if (!d_card.validateData(true, true))
			return;
		d_card.saveTo(d_data);
		AWizardCard<D> next = (AWizardCard<D>)d_card.getNext();
		if (next == null)
			return;
		d_history.push(d_card);
		show(next);
	}

	/** Shows the previous card. */
	void back() {
		if (!d_history.isEmpty())
			show(d_history.pop());
	}

	AWizardCard<D> getCurrentCard() {
		return d_card;
	}

	/** Finishing: the current card must be valid; it is saved to the data. */
	@Override
	public boolean validateData(boolean showWarn, boolean allowModify) {
		if (!d_card.validateData(showWarn, allowModify))
			return false;
		if (allowModify)
			d_card.saveTo(d_data);
		return true;
	}

	@Override
	public int doModal() {
		int result = super.doModal();
		if (result != OK)
			for (AWizardCard<D> card : d_visited)
				card.cancel();
		return result;
	}
}
