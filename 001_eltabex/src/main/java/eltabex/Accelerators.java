/*
 * Turns the default accelerator strings of the action map into Swing key strokes once, when the
 * class loads, and holds them as constants; the private constructor keeps the class from being
 * instantiated.
 */
package eltabex;

import javax.swing.KeyStroke;

import eltabex.gui.actions.PyroActionMap.DefaultAcceleratorStrings;

/** The default key strokes of the 3D view's actions. */
public final class Accelerators
{
	/**
	 * A string that KeyStroke cannot parse leaves its constant null.
	 */
	public static final KeyStroke RESET_VIEW = KeyStroke.getKeyStroke(DefaultAcceleratorStrings.RESET_VIEW);
	public static final KeyStroke RESET_SELECTED = KeyStroke.getKeyStroke(DefaultAcceleratorStrings.RESET_SELECTED);
	public static final KeyStroke SHOW_SECTION_BOXES = KeyStroke.getKeyStroke(DefaultAcceleratorStrings.SHOW_SECTION_BOXES);
	public static final KeyStroke ENABLE_SECTION_BOXES = KeyStroke.getKeyStroke(DefaultAcceleratorStrings.ENABLE_SECTION_BOXES);

	private Accelerators()
	{
	}
}
