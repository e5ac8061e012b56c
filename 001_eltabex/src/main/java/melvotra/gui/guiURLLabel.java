package melvotra.gui;

/** Label showing an address as a link that opens in the web browser. */
public class guiURLLabel extends HTMLLabel {
	private static final long serialVersionUID = 1L;

	public guiURLLabel(String url) {
		super("<a href=\"" + guiUtil.escapeHTML(url) + "\">" + guiUtil.escapeHTML(url) + "</a>");
	}
}
