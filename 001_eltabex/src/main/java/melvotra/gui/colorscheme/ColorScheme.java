package melvotra.gui.colorscheme;

import java.awt.Color;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import melvotra.util.IPropertySet.Prop;

/** A named set of colors, by color property. */
public class ColorScheme {
	private final String d_name;
	private final Map<Prop<Color>, Color> d_colors = new LinkedHashMap<>();

	public ColorScheme(String name) {
		d_name = name;
	}

	public String getName() {
		return d_name;
	}

	public void setColor(Prop<Color> prop, Color color) {
		d_colors.put(prop, color);
	}

	/** The scheme's color of the property; null if it has none. */
	public Color getColor(Prop<Color> prop) {
		return d_colors.get(prop);
	}

	/** The scheme's colors, by property. */
	public Map<Prop<Color>, Color> getColors() {
		return Collections.unmodifiableMap(d_colors);
	}

	@Override
	public String toString() {
		return d_name;
	}
}
