package melvotra.gui.colorscheme;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import melvotra.util.IPropertySet.Prop;

/**
 * The application's color schemes and the current one. A color is looked up in the current
 * scheme, falling back to the property's default; listeners are told when the current scheme
 * changes. The schemes' colors and the current scheme are stored in the preferences.
 */
public class ColorMgr {
	private static final String KEY_PREFIX = "colorscheme.";
	private static final String KEY_CURRENT = KEY_PREFIX + "current";

	private final Map<String, ColorScheme> d_schemes = new LinkedHashMap<>();
	private final List<ColorChangedListener> d_listeners = new ArrayList<>();
	private ColorScheme d_current;

	public ColorMgr() {
	}

	/** Adds a scheme (replacing one of the same name). */
	public void addScheme(ColorScheme scheme) {
		d_schemes.put(scheme.getName(), scheme);
	}

	public void removeScheme(String name) {
		d_schemes.remove(name);
	}

	public Collection<ColorScheme> getSchemes() {
		return Collections.unmodifiableCollection(d_schemes.values());
	}

	public ColorScheme getCurrentColorScheme() {
		return d_current;
	}

	public void setCurrentColorScheme(ColorScheme scheme) {
		if (scheme == d_current)
			return;
		d_current = scheme;
		fireColorChanged();
	}

	/** The current scheme's color of the property, else the property's default. */
	public Color getColor(Prop<Color> prop) {
		Color c = d_current != null ? d_current.getColor(prop) : null;
		return c != null ? c : prop.defVal;
	}

	public void addColorChangedListener(ColorChangedListener l) {
		d_listeners.add(l);
	}

	public void removeColorChangedListener(ColorChangedListener l) {
		d_listeners.remove(l);
	}

	public Collection<ColorChangedListener> getListeners() {
		return Collections.unmodifiableList(d_listeners);
	}

	protected void fireColorChanged() {
		ColorChangedEvent e = new ColorChangedEvent(this);
		for (ColorChangedListener l : new ArrayList<>(d_listeners))
			l.colorChanged(e);
	}

	/** Reads the colors of the schemes held and the current scheme from the preferences. */
	public void load(Properties props) {
		for (ColorScheme scheme : d_schemes.values()) {
			for (Prop<Color> prop : new ArrayList<>(scheme.getColors().keySet())) {
				String value = props.getProperty(key(scheme, prop));
				if (value != null) {
					try {
						scheme.setColor(prop, new Color((int)Long.parseLong(value, 16), true));
					} catch (NumberFormatException e) {
						// keep the scheme's color
					}
				}
			}
		}
		ColorScheme current = d_schemes.get(props.getProperty(KEY_CURRENT));
		if (current != null)
			setCurrentColorScheme(current);
	}

	/** Writes the colors of the schemes held and the current scheme to the preferences. */
	public void store(Properties props) {
		for (ColorScheme scheme : d_schemes.values())
			for (Map.Entry<Prop<Color>, Color> e : scheme.getColors().entrySet())
				props.setProperty(key(scheme, e.getKey()), String.format("%08x", e.getValue().getRGB()));
		if (d_current != null)
			props.setProperty(KEY_CURRENT, d_current.getName());
	}

	private static String key(ColorScheme scheme, Prop<Color> prop) {
		return KEY_PREFIX + scheme.getName() + "." + prop.key;
	}
}
