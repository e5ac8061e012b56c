/*
 * A read-only console that appends text to the end of a styled document in a JTextPane and scrolls
 * to follow new output. addLine ends every line with the platform line separator and uses either a
 * monospaced default style or a red warning style. A document listener moves the caret to the end
 * after each insertion so the newest text comes into view. The pane is wrapped in a Scrollable
 * panel before it goes into the viewport, and writeText copies the whole text out to a
 * PrintStream.
 */
package evdator.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.PrintStream;
import java.util.Set;

import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.Scrollable;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import melvotra.gui.guiPanel;
import melvotra.util.IdentityHashSet;

public class ScrollingConsole extends JScrollPane
{
	private static final long serialVersionUID = 8986649444390675776L;

	/**
	 * The platform line separator, used by addLine to decide whether a line already ends; on
	 * Windows it is "\r\n".
	 */
	private static final String nl = System.getProperty("line.separator");

	public static final AttributeSet STYLE_DEFAULT;

	static
	{
		STYLE_DEFAULT = new SimpleAttributeSet();
		StyleConstants.setFontFamily((SimpleAttributeSet) STYLE_DEFAULT, "Monospaced");
	}

	public static final AttributeSet STYLE_WARN;

	static
	{
		// Copies the default attributes, so warnings stay monospaced and only add a red
		// foreground; static initializers run in textual order, so STYLE_DEFAULT is already set
		// here.
		STYLE_WARN = new SimpleAttributeSet(ScrollingConsole.STYLE_DEFAULT);
		StyleConstants.setForeground((SimpleAttributeSet) ScrollingConsole.STYLE_WARN, Color.RED);
	}

	private final JTextPane		d_textPane;
	private final Set<Object>	d_updaters;

	public ScrollingConsole()
	{
		this.setAutoscrolls(true);
		this.d_updaters = new IdentityHashSet<>();

		this.d_textPane = new JTextPane();
		this.d_textPane.setEditable(false);
		// The text pane sits inside the wrapper panel rather than being the viewport view itself.
		this.setViewportView(new WrapFixer(this.d_textPane));
		// Matching the viewport background to the text pane keeps the empty area below short
		// output the same colour as the text.
		this.getViewport().setBackground(this.d_textPane.getBackground());

		final Document doc = this.d_textPane.getStyledDocument();
		doc.addDocumentListener(new DocumentListener()
		{
			@Override
			public void changedUpdate(DocumentEvent e)
			{}

			@Override
			public void removeUpdate(DocumentEvent e)
			{}

			@Override
			public void insertUpdate(DocumentEvent e)
			{
				// Putting the caret at the document length after each insert makes the scroll pane
				// bring the newest text into view; removals and attribute changes leave the caret
				// alone.
				ScrollingConsole.this.d_textPane.setCaretPosition(doc.getLength());
			}
		});
	}

	public void writeText(PrintStream ps)
	{
		Document doc = this.d_textPane.getDocument();
		try
		{
			// Prints the document text exactly as stored, with no extra trailing separator.
			ps.print(doc.getText(0, doc.getLength()));
		}
		catch (BadLocationException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Add a new string
	 *
	 * @param line is the new line to add. if it does not end with a line separator, then a line separator will be appended to the end.
	 */
	public void addLine(AttributeSet style, String line)
	{
		Document doc = this.d_textPane.getDocument();
		// The separator is added only if it is missing, so "done" becomes "done"+nl while
		// "done"+nl is left as is; a null line throws here.
		if (!line.endsWith(nl))
			line = line + nl;
		try
		{
			// Inserting at getLength() always appends to the end; a BadLocationException is
			// printed, not rethrown.
			doc.insertString(doc.getLength(), line, style);
		}
		catch (BadLocationException e)
		{
			e.printStackTrace();
		}
	}

	public void addLine(String line)
	{
		addLine(STYLE_DEFAULT, line);
	}

	public void addWarning(String line)
	{
		addLine(STYLE_WARN, line);
	}

	// Wraps a JTextPane in a JPanel to fix word wrapping.
	private static class WrapFixer extends guiPanel implements Scrollable
	{
		private static final long serialVersionUID = -8102721251231158795L;

		private final JTextPane d_text;

		public WrapFixer(JTextPane text)
		{
			super(new BorderLayout());
			this.d_text = text;
			// In a BorderLayout, NORTH gives the text pane its preferred height rather than
			// stretching it to fill the panel.
			this.add(this.d_text, BorderLayout.NORTH);
		}

		@Override
		public Dimension getPreferredScrollableViewportSize()
		{
			return this.getPreferredSize();
		}

		@Override
		public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction)
		{
			// Scroll steps come from the text pane, so scrolling moves by its text rather than by
			// the panel's defaults.
			return this.d_text.getScrollableBlockIncrement(visibleRect, orientation, direction);
		}

		@Override
		public boolean getScrollableTracksViewportHeight()
		{
			return false;
		}

		@Override
		public boolean getScrollableTracksViewportWidth()
		{
			// Because neither dimension tracks the viewport, the panel keeps its preferred size
			// and the scroll pane shows scroll bars when that size is larger than the view.
			return false;
		}

		@Override
		public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction)
		{
			return this.d_text.getScrollableUnitIncrement(visibleRect, orientation, direction);
		}
	}
}
