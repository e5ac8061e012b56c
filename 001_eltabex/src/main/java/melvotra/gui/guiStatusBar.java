package melvotra.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

/**
 * Status bar along the bottom of a view: a message (pane 0) that takes the
 * free width, followed by panes added with {@link #addPane(guiLabel, int)},
 * each separated by a line. Panes are known by the index they were given.
 */
public class guiStatusBar extends JPanel {
	private static final long serialVersionUID = 1L;

	private final Map<Integer, Component> d_panes = new TreeMap<>();
	private int d_next = 1;

	public guiStatusBar() {
		super(new GridBagLayout());
		setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
	}

	public void setStatusMessage(guiStatusMessage msg) {
		d_panes.put(0, msg);
		relayout();
	}

	/**
	 * Add a pane after the others.
	 * @param minWidth Smallest width of the pane in pixels (0: its natural width).
	 * @return The pane's index.
	 */
	public int addPane(guiLabel pane, int minWidth) {
		if(minWidth > 0)
			pane.setMinimumSize(new Dimension(minWidth, pane.getMinimumSize().height));
		final int ix = d_next++;
		d_panes.put(ix, pane);
		relayout();
		return ix;
	}

	/** Add a pane after the others (see {@link #addPane(guiLabel, int)}). */
	public void addNextPane(guiLabel pane, int minWidth) {
		addPane(pane, minWidth);
	}

	public void removePane(Integer ix) {
		d_panes.remove(ix);
		relayout();
	}

	/** Show or hide the pane with the given index. */
	public void togglePane(int ix, boolean visible) {
		final Component pane = d_panes.get(ix);
		if(pane != null && pane.isVisible() != visible) {
			pane.setVisible(visible);
			relayout();
		}
	}

	private void relayout() {
		removeAll();
		int col = 0;
		for(Map.Entry<Integer, Component> e: d_panes.entrySet()) {
			final Component pane = e.getValue();
			if(col > 0 && pane.isVisible()) {
				add(new JSeparator(SwingConstants.VERTICAL), new GridBagConstraints(col++, 0, 1, 1, 0, 0,
					GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets(0, 6, 0, 6), 0, 0));
			}
			final double weight = (e.getKey() == 0 ? 1.0 : 0.0);
			add(pane, new GridBagConstraints(col++, 0, 1, 1, weight, 0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		}
		revalidate();
		repaint();
	}
}
