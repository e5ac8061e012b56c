package melvotra.license3;

import java.awt.Color;
import java.awt.Font;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/** The coloured banner across the top of the licensing dialogs: the product's icon, name and a subtitle. */
public class TopBanner extends JPanel
{
	private static final long serialVersionUID = 2714052496612410775L;

	/**
	 * @param title the product name and version
	 * @param subtitle a second line, none if empty
	 * @param color the banner's background
	 * @param icon the product's icon, or null
	 */
	public TopBanner(String title, String subtitle, Color color, Icon icon)
	{
		super(new MigLayout("insets 12, gap 12"));
		setBackground(color);
		Color text = (color.getRed() * 299 + color.getGreen() * 587 + color.getBlue() * 114) / 1000 < 128
				? Color.WHITE : Color.BLACK;
		if (icon != null)
			add(new JLabel(icon), "spany 2, aligny center");
		JLabel titleLbl = new JLabel(title);
		titleLbl.setFont(titleLbl.getFont().deriveFont(Font.BOLD, titleLbl.getFont().getSize2D() * 1.5f));
		titleLbl.setForeground(text);
		add(titleLbl, "wrap");
		if (!subtitle.isEmpty())
		{
			JLabel subLbl = new JLabel(subtitle);
			subLbl.setForeground(text);
			add(subLbl, "wrap");
		}
	}
}
