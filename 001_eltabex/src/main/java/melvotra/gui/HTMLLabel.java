package melvotra.gui;

import java.awt.Desktop;
import java.awt.Dimension;
import java.io.IOException;
import java.net.URISyntaxException;

import javax.swing.JEditorPane;
import javax.swing.event.HyperlinkEvent;

/**
 * Read-only HTML text, e.g. a message with links. Clicked links open in the
 * web browser unless {@link #setOpenLinksAsWebpages(boolean)} turns that off
 * (for callers that handle links with their own listener).
 */
public class HTMLLabel extends JEditorPane {
	private static final long serialVersionUID = 1L;

	private boolean d_openLinks = true;

	public HTMLLabel(String html) {
		super("text/html", html);
		guiUtil.configureUiAsHyperlink(this);
		addHyperlinkListener(e -> {
			if(d_openLinks && e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && e.getURL() != null
				&& Desktop.isDesktopSupported())
			{
				try {
					Desktop.getDesktop().browse(e.getURL().toURI());
				} catch(IOException | URISyntaxException ex) {
					guiUtil.showError(this, melvotra.Intl.intl("Open Link"), e.getURL().toString(), ex);
				}
			}
		});
	}

	/** @param width Preferred width in pixels; the text wraps to it. */
	public HTMLLabel(String html, int width) {
		this(html);
		setSize(width, Short.MAX_VALUE);
		setPreferredSize(new Dimension(width, getPreferredSize().height));
	}

	public void setOpenLinksAsWebpages(boolean open) {
		d_openLinks = open;
	}
}
