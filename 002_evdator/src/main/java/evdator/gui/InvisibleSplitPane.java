package evdator.gui;

import java.awt.Graphics;

import javax.swing.JSplitPane;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

import melvotra.gui.guiPanel;

/**
 * A split pane whose divider is not drawn: the two panels seem to sit side by side, and the gap between
 * them can still be dragged to resize them.
 */
public class InvisibleSplitPane extends JSplitPane
{
	private static final long serialVersionUID = 1L;

	public InvisibleSplitPane(int orientation, boolean continuousLayout, guiPanel left, guiPanel right)
	{
		super(orientation, continuousLayout, left, right);
		setBorder(null);
	}

	@Override
	public void updateUI()
	{
		setUI(new BasicSplitPaneUI()
		{
			@Override
			public BasicSplitPaneDivider createDefaultDivider()
			{
				return new BasicSplitPaneDivider(this)
				{
					private static final long serialVersionUID = 1L;

					@Override
					public void paint(Graphics g)
					{
					}
				};
			}
		});
		setBorder(null);
		revalidate();
	}
}
