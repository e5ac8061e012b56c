package eltabex.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import eltabex.Intl;
import eltabex.io.fds.FDSRecordCollector;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.FDSRenderer;

import melvotra.gui.TitleSeparator;
import melvotra.gui.guiPanel;

/**
 * Shows the FDS input records an object (being edited) is written as, optionally with the records of the
 * model objects it refers to; only the records the filter accepts.
 */
public class FDSRecordPreviewPanel extends guiPanel
{
	private static final long serialVersionUID = 1L;

	private final FDSRenderer d_renderer;
	private final Predicate<FDSRenderRecord> d_filter;
	private final JTextArea d_text = new JTextArea(6, 50);
	private boolean d_renderDeps;

	public FDSRecordPreviewPanel(FDSRenderer renderer, Predicate<FDSRenderRecord> filter)
	{
		super(new BorderLayout(0, 6));
		d_renderer = renderer;
		d_filter = filter;
		d_text.setEditable(false);
		d_text.setFont(new Font(Font.MONOSPACED, Font.PLAIN, d_text.getFont().getSize()));
		JScrollPane scroll = new JScrollPane(d_text);
		scroll.setPreferredSize(new Dimension(400, 120));
		add(new TitleSeparator(Intl.intl("FDS Preview")), BorderLayout.NORTH);
		add(scroll, BorderLayout.CENTER);
	}

	/** Whether the records of the model objects the object refers to are shown too. */
	public void setRenderDeps(boolean renderDeps)
	{
		d_renderDeps = renderDeps;
	}

	/**
	 * Shows the records of the object.
	 *
	 * @param keepScroll keep the text scrolled where it is (else show its start).
	 */
	public void setRecord(Object obj, boolean keepScroll)
	{
		FDSRecordCollector collector = new FDSRecordCollector(d_renderer.getProps());
		d_renderer.renderObjects(collector, List.of(obj), d_renderDeps);
		StringBuilder sb = new StringBuilder();
		for (FDSRenderRecord record : collector.getRecords())
		{
			if (d_filter.test(record))
			{
				sb.append(record.toFDS(d_renderer.getProps())).append('\n');
			}
		}
		int caret = d_text.getCaretPosition();
		d_text.setText(sb.toString());
		d_text.setCaretPosition(keepScroll ? Math.min(caret, d_text.getDocument().getLength()) : 0);
	}
}
