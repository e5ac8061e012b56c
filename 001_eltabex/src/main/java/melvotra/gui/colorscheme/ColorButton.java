package melvotra.gui.colorscheme;

import java.awt.Color;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JButton;
import javax.swing.JColorChooser;

import melvotra.Intl;
import melvotra.gui.ColorIcon;
import melvotra.gui.Modifiable;
import melvotra.gui.guiPanel;

/**
 * Button showing a color; pressing it lets the user choose another. A color the user
 * chooses marks the button modified and is announced to its observers. A null color shows
 * no swatch (e.g. for a mixed selection).
 */
public class ColorButton extends JButton implements Modifiable {
	private static final long serialVersionUID = 1L;
	private static final int SWATCH_W = 28, SWATCH_H = 12;

	private final int d_iconOptions;
	private final Notifier d_observers = new Notifier();
	private Color d_color;
	private boolean d_modified;

	public ColorButton() {
		this(0);
	}

	/** @param iconOptions {@link ColorIcon} options of the swatch, e.g. {@link ColorIcon#BORDER} */
	public ColorButton(int iconOptions) {
		d_iconOptions = iconOptions;
		addActionListener(e -> editColor());
		setColor(Color.WHITE);
	}

	public Color getColor() {
		return d_color;
	}

	public void setColor(Color color) {
		d_color = color;
		setIcon(color != null ? new ColorIcon(color, SWATCH_W, SWATCH_H, d_iconOptions) : null);
	}

	/** Lets the user choose the color. */
	public void editColor() {
		Color c = JColorChooser.showDialog(this, Intl.intl("Choose Color"), d_color != null ? d_color : Color.WHITE);
		if (c != null && !Objects.equals(c, d_color)) {
			setColor(c);
			setModified(true);
			d_observers.changed(c);
		}
	}

	/** Told of each color the user chooses (the argument is the color). */
	public void addObserver(Observer o) {
		d_observers.addObserver(o);
	}

	public void removeObserver(Observer o) {
		d_observers.deleteObserver(o);
	}

	@Override
	public boolean isModified() {
		return d_modified;
	}

	@Override
	public void setModified(boolean modified) {
		d_modified = modified;
		if (modified)
			guiPanel.fireModified(this);
	}

	@SuppressWarnings("deprecation")
	private static class Notifier extends Observable {
		void changed(Object arg) {
			setChanged();
			notifyObservers(arg);
		}
	}
}
