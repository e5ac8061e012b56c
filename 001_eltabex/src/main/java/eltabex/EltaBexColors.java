/*
 * Builds three color schemes for the 3D view (default, black background and white background),
 * adds each to the inherited color manager and makes the default one current. The eight property
 * keys declared here each carry a color as their second argument. The two background schemes set
 * all eight of them plus three scene tool colors, while the default scheme sets only those three
 * tool colors.
 */
package eltabex;

import java.awt.Color;

import melvotra.gui.colorscheme.ColorMgr;
import melvotra.gui.colorscheme.ColorScheme;
import melvotra.scene3d.SceneColors;
import melvotra.util.IPropertySet;

/** The colors of the 3D view, in the color schemes the user chooses from. */
public class EltaBexColors extends ColorMgr
{
	/**
	 * The packed RGB integer splits into red 0x54 (84), green 0x59 (89) and blue 0x6E (110).
	 */
	public static final IPropertySet.Prop<Color> BACKGROUND_COLOR = new IPropertySet.Prop<>("background", new Color(0x54596E));
	public static final IPropertySet.Prop<Color> TEXT_COLOR = new IPropertySet.Prop<>("text", Color.WHITE);
	public static final IPropertySet.Prop<Color> AXIS_COLOR = new IPropertySet.Prop<>("axis", Color.YELLOW);
	public static final IPropertySet.Prop<Color> AXIS_BOX_COLOR = new IPropertySet.Prop<>("axis.box", new Color(0x696F89));
	public static final IPropertySet.Prop<Color> AXIS_TEXT_COLOR = new IPropertySet.Prop<>("axis.text", new Color(0xCCCCCC));
	/**
	 * Each float channel becomes (int)(0.65 × 255 + 0.5) = 166, a mid gray.
	 */
	public static final IPropertySet.Prop<Color> ORIGIN2D_COLOR = new IPropertySet.Prop<>("origin2D", new Color(0.65f, 0.65f, 0.65f));
	public static final IPropertySet.Prop<Color> SNAP_TO_GRID_COLOR = new IPropertySet.Prop<>("snapto.lines", new Color(0x61667F));
	public static final IPropertySet.Prop<Color> SNAP_TO_POINTS_COLOR = new IPropertySet.Prop<>("snapto.points", new Color(0x898FA9));

	public EltaBexColors()
	{
		// Only the tool, tool-guide and snap-point colors are set here; the eight properties above
		// are left unset in this scheme.
		ColorScheme def = new ColorScheme(Intl.intl("Default"));
		def.setColor(SceneColors.TOOL_COLOR, new Color(0.251f, 0.251f, 1.0f));
		def.setColor(SceneColors.TOOL_GUIDES_COLOR, new Color(0.376f, 0.722f, 1.0f));
		def.setColor(SceneColors.SNAP_POINT_COLOR, Color.BLUE.brighter());
		addScheme(def);

		ColorScheme black = new ColorScheme(Intl.intl("Black Background"));
		black.setColor(BACKGROUND_COLOR, Color.BLACK);
		black.setColor(TEXT_COLOR, Color.WHITE);
		black.setColor(AXIS_COLOR, Color.YELLOW);
		black.setColor(AXIS_BOX_COLOR, Color.DARK_GRAY);
		black.setColor(AXIS_TEXT_COLOR, Color.WHITE);
		black.setColor(ORIGIN2D_COLOR, new Color(0.45f, 0.45f, 0.45f));
		black.setColor(SNAP_TO_GRID_COLOR, Color.DARK_GRAY);
		black.setColor(SNAP_TO_POINTS_COLOR, Color.LIGHT_GRAY);
		black.setColor(SceneColors.TOOL_COLOR, Color.GREEN);
		// Each darker() call scales the channels by 0.7 and truncates, so green goes from 255 to
		// 178 and then to 124, giving (0, 124, 0).
		black.setColor(SceneColors.TOOL_GUIDES_COLOR, Color.GREEN.darker().darker());
		black.setColor(SceneColors.SNAP_POINT_COLOR, Color.GREEN.brighter());
		addScheme(black);

		ColorScheme white = new ColorScheme(Intl.intl("White Background"));
		white.setColor(BACKGROUND_COLOR, Color.WHITE);
		white.setColor(TEXT_COLOR, Color.BLACK);
		white.setColor(AXIS_COLOR, Color.BLUE);
		white.setColor(AXIS_BOX_COLOR, Color.LIGHT_GRAY);
		white.setColor(AXIS_TEXT_COLOR, Color.BLACK);
		white.setColor(ORIGIN2D_COLOR, Color.BLACK);
		white.setColor(SNAP_TO_GRID_COLOR, new Color(0.9f, 0.9f, 0.9f));
		white.setColor(SNAP_TO_POINTS_COLOR, new Color(0.55f, 0.55f, 0.55f));
		// These three tool colors repeat the ones of the default scheme.
		white.setColor(SceneColors.TOOL_COLOR, new Color(0.251f, 0.251f, 1.0f));
		white.setColor(SceneColors.TOOL_GUIDES_COLOR, new Color(0.376f, 0.722f, 1.0f));
		white.setColor(SceneColors.SNAP_POINT_COLOR, Color.BLUE.brighter());
		addScheme(white);

		// This runs after all three addScheme calls, so the default scheme is made current only
		// once it and the others are registered.
		setCurrentColorScheme(def);
	}
}
