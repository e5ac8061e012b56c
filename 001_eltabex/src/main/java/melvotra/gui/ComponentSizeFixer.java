package melvotra.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JSpinner;
import javax.swing.text.JTextComponent;

/** Gives the input controls of a form one width, so they line up. */
public class ComponentSizeFixer {
	private final List<Component> d_controls;

	private ComponentSizeFixer(List<Component> controls) {
		d_controls = controls;
	}

	/** The input controls (text fields, combo boxes, buttons, spinners) anywhere in <tt>c</tt>. */
	public static ComponentSizeFixer fromExistingContainer(Container c) {
		final List<Component> controls = new ArrayList<>();
		collect(c, controls);
		return new ComponentSizeFixer(controls);
	}

	private static void collect(Container c, List<Component> controls) {
		for(Component child: c.getComponents()) {
			if(child instanceof JTextComponent || child instanceof JComboBox || child instanceof AbstractButton
				|| child instanceof JSpinner)
				controls.add(child);
			else if(child instanceof Container)
				collect((Container)child, controls);
		}
	}

	/** Set the preferred width of every control to the widest preferred width among them. */
	public void setAllPreferredWidthToMax() {
		int width = 0;
		for(Component c: d_controls)
			width = Math.max(width, c.getPreferredSize().width);
		for(Component c: d_controls)
			c.setPreferredSize(new Dimension(width, c.getPreferredSize().height));
	}
}
