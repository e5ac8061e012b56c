package melvotra.gui.wizard;

import java.awt.Dimension;

import melvotra.gui.guiPanel;

/**
 * A page of a {@link WizardDlg}: loads from and saves to the wizard's data and says which
 * wizard actions it allows.
 */
public abstract class AWizardCard<D> extends guiPanel {
	private static final long serialVersionUID = 1L;

	/** Wizard actions, as passed to {@link #isActionEnabled}. */
	public static final int CANCEL = 0, NEXT = 1, BACK = 2, FINISH = 4;

	private final String d_title;

	protected AWizardCard(String title) {
		d_title = title;
	}

	public String getTitle() {
		return d_title;
	}

	/** Whether the action ({@link #CANCEL}, {@link #NEXT}, {@link #BACK}, {@link #FINISH}) is allowed. */
	public abstract boolean isActionEnabled(D data, int action);

	/** Shows the data in the card. */
	public abstract void initFrom(D data);

	/** Stores the card's entries in the data. */
	public abstract void saveTo(D data);

	/** The card shown after this one; null if this is the last. */
	public AWizardCard<?> getNext() {
		return null;
	}

	/** The wizard was cancelled after showing this card. */
	public void cancel() {
	}

	/** The size the wizard reserves for this card. */
	public Dimension getMaxCardSize() {
		return getPreferredSize();
	}

	/** The larger of this card's preferred size and the size the next card reserves. */
	protected Dimension getMaxSizeThisOrNext() {
		Dimension size = getPreferredSize();
		AWizardCard<?> next = getNext();
		if (next != null) {
			Dimension nextSize = next.getMaxCardSize();
			size = new Dimension(Math.max(size.width, nextSize.width), Math.max(size.height, nextSize.height));
		}
		return size;
	}
}
