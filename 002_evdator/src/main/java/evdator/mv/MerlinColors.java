/*
 * Defines the color property keys with their initial values and builds the schemes the manager
 * offers: a shared static default, black, white, dark, light, and a custom scheme that starts with
 * the black colors. The constructor registers DEFAULT first and makes it current. load lets the
 * superclass read stored values and then rewrites the black, white and default schemes, so their
 * built-in colors win over anything loaded. store detaches every color listener and removes those
 * three schemes before the superclass writes, so only the remaining schemes reach the properties.
 */
package evdator.mv;

import java.awt.Color;
import java.util.Properties;

import melvotra.gui.colorscheme.ColorChangedListener;
import melvotra.gui.colorscheme.ColorMgr;
import melvotra.gui.colorscheme.ColorScheme;
import melvotra.scene3d.SceneColors;
import melvotra.util.IPropertySet;

import evdator.Intl;

/**
 *
 * Class for storing the colors used in the application
 *
 */
public class MerlinColors extends ColorMgr {
    /**
     * Each Prop carries a key name and an initial color, and the scheme setters below assign
     * colors per key; the nine keys that follow use the same pattern.
     */
    public static final IPropertySet.Prop<Color> BACKGROUND_COLOR = new IPropertySet.Prop<>("background", new Color(0x54596E));

    public static final IPropertySet.Prop<Color> BACKGROUND_COLOR2 = new IPropertySet.Prop<>("background2", new Color(0x2E3348));

    public static final IPropertySet.Prop<Color> TEXT_COLOR = new IPropertySet.Prop<>("text", Color.WHITE);

    public static final IPropertySet.Prop<Color> AXIS_COLOR = new IPropertySet.Prop<>("axis", Color.YELLOW);

    public static final IPropertySet.Prop<Color> AXIS_BOX_COLOR = new IPropertySet.Prop<>("axis.box", new Color(0x696F89));

    public static final IPropertySet.Prop<Color> AXIS_TEXT_COLOR = new IPropertySet.Prop<>("axis.text", new Color(0xCCCCCC));

    public static final IPropertySet.Prop<Color> SNAP_TO_GRID_COLOR = new IPropertySet.Prop<>("snapto.lines", new Color(0x61667F));

    public static final IPropertySet.Prop<Color> SNAP_TO_POINTS_COLOR = new IPropertySet.Prop<>("snapto.points", new Color(0x898FA9));

    public static final IPropertySet.Prop<Color> ORIGIN2D_COLOR = new IPropertySet.Prop<>("origin2D", new Color(0.65f, 0.65f, 0.65f));

    public static final IPropertySet.Prop<Color> BOUNDARY_COLOR = new IPropertySet.Prop<>("boundary", Color.WHITE);

    /**
     * The black and white schemes are kept in fields so load can rebuild their colors and store
     * can remove them by name.
     */
    private final ColorScheme d_blackBackground;

    private final ColorScheme d_whiteBackground;

    private final ColorScheme d_darkScheme;

    private final ColorScheme d_lightScheme;

    /**
     * DEFAULT is static and so shared by every instance; the static block sets its tool, guide and
     * snap-point colors once when the class loads, which is why setDefaultColors is static.
     */
    public static final ColorScheme DEFAULT = new ColorScheme(Intl.intl("Default"));
    static {
        setDefaultColors(DEFAULT);
    }

    public MerlinColors() {
        addScheme(DEFAULT);
        // DEFAULT is added before any other scheme and made current, so a new manager starts out
        // using it.
        setCurrentColorScheme(DEFAULT);

        d_blackBackground = new ColorScheme(Intl.intl("Black Background"));
        setBlackColors(d_blackBackground);
        addScheme(d_blackBackground);

        d_whiteBackground = new ColorScheme(Intl.intl("White Background"));
        setWhiteColors(d_whiteBackground);
        addScheme(d_whiteBackground);

        d_darkScheme = new ColorScheme(Intl.intl("Dark"));
        setDarkColors(d_darkScheme);
        addScheme(d_darkScheme);

        d_lightScheme = new ColorScheme(Intl.intl("Light"));
        setLightColors(d_lightScheme);
        addScheme(d_lightScheme);

        // The custom scheme is not kept in a field, so load does not reset it and store does not
        // remove it, and user edits to it are the ones that get written.
        ColorScheme custom = new ColorScheme(Intl.intl("Custom"));
        setBlackColors(custom);
        addScheme(custom);
    }

    @Override
    public void load(Properties props) {
        // The superclass must load first; the resets that follow then replace any loaded values
        // for the black, white and default schemes.
        super.load(props);
        setBlackColors(d_blackBackground);
        setWhiteColors(d_whiteBackground);
        setDefaultColors(DEFAULT);
    }

    /**
     * Sets the same thirteen entries as the light, black and white setters: the ten keys declared
     * here plus three SceneColors entries.
     */
    private void setDarkColors(ColorScheme scheme) {
        scheme.setColor(BACKGROUND_COLOR, new Color(0x313D));
        scheme.setColor(BACKGROUND_COLOR2, new Color(0x2530));
        scheme.setColor(TEXT_COLOR, Color.WHITE);
        scheme.setColor(AXIS_COLOR, new Color(0x268BD2));
        scheme.setColor(AXIS_BOX_COLOR, new Color(0x586E75));
        scheme.setColor(AXIS_TEXT_COLOR, new Color(0xEEE8D5));
        scheme.setColor(ORIGIN2D_COLOR, new Color(0x586E75));
        scheme.setColor(SNAP_TO_GRID_COLOR, new Color(0x073642));
        scheme.setColor(SNAP_TO_POINTS_COLOR, new Color(0x586E75));
        scheme.setColor(SceneColors.TOOL_COLOR, new Color(0x38B5FC));
        scheme.setColor(SceneColors.TOOL_GUIDES_COLOR, new Color(0x268BD2));
        scheme.setColor(SceneColors.SNAP_POINT_COLOR, new Color(0xD33682));
        scheme.setColor(BOUNDARY_COLOR, new Color(0xEEE8D5));
    }

    private void setLightColors(ColorScheme scheme) {
        scheme.setColor(BACKGROUND_COLOR, new Color(0xF6EDD8));
        scheme.setColor(BACKGROUND_COLOR2, new Color(0xFFFFEC));
        scheme.setColor(TEXT_COLOR, new Color(0x073642));
        scheme.setColor(AXIS_COLOR, new Color(0x268BD2));
        scheme.setColor(AXIS_BOX_COLOR, new Color(0x93A1A1));
        scheme.setColor(AXIS_TEXT_COLOR, new Color(0x073642));
        scheme.setColor(ORIGIN2D_COLOR, new Color(0x93A1A1));
        scheme.setColor(SNAP_TO_GRID_COLOR, new Color(0xEEE8D5));
        scheme.setColor(SNAP_TO_POINTS_COLOR, new Color(0x93A1A1));
        scheme.setColor(SceneColors.TOOL_COLOR, new Color(0x67A8));
        scheme.setColor(SceneColors.TOOL_GUIDES_COLOR, new Color(0x268BD2));
        scheme.setColor(SceneColors.SNAP_POINT_COLOR, new Color(0xDC322F));
        scheme.setColor(BOUNDARY_COLOR, new Color(0x073642));
    }

    private void setBlackColors(ColorScheme scheme) {
        scheme.setColor(BACKGROUND_COLOR, Color.BLACK);
        scheme.setColor(BACKGROUND_COLOR2, Color.BLACK);
        scheme.setColor(TEXT_COLOR, Color.WHITE);
        scheme.setColor(AXIS_COLOR, Color.YELLOW);
        scheme.setColor(AXIS_BOX_COLOR, Color.DARK_GRAY);
        scheme.setColor(AXIS_TEXT_COLOR, Color.WHITE);
        scheme.setColor(ORIGIN2D_COLOR, new Color(0.45f, 0.45f, 0.45f));
        scheme.setColor(SNAP_TO_GRID_COLOR, Color.DARK_GRAY);
        scheme.setColor(SNAP_TO_POINTS_COLOR, Color.LIGHT_GRAY);
        scheme.setColor(SceneColors.TOOL_COLOR, Color.GREEN);
        scheme.setColor(SceneColors.TOOL_GUIDES_COLOR, Color.GREEN.darker().darker());
        scheme.setColor(SceneColors.SNAP_POINT_COLOR, Color.GREEN.brighter());
        scheme.setColor(BOUNDARY_COLOR, Color.WHITE);
    }

    private static void setWhiteColors(ColorScheme scheme) {
        scheme.setColor(BACKGROUND_COLOR, Color.white);
        scheme.setColor(BACKGROUND_COLOR2, Color.white);
        scheme.setColor(TEXT_COLOR, Color.black);
        scheme.setColor(AXIS_COLOR, Color.blue);
        scheme.setColor(AXIS_BOX_COLOR, Color.lightGray);
        scheme.setColor(AXIS_TEXT_COLOR, Color.black);
        scheme.setColor(ORIGIN2D_COLOR, Color.black);
        scheme.setColor(SNAP_TO_GRID_COLOR, new Color(0.9f, 0.9f, 0.9f));
        scheme.setColor(SNAP_TO_POINTS_COLOR, new Color(0.55f, 0.55f, 0.55f));
        scheme.setColor(SceneColors.TOOL_COLOR, new Color(0.251f, 0.251f, 1.0f));
        scheme.setColor(SceneColors.TOOL_GUIDES_COLOR, new Color(0.376f, 0.722f, 1.0f));
        scheme.setColor(SceneColors.SNAP_POINT_COLOR, Color.BLUE.brighter());
        scheme.setColor(BOUNDARY_COLOR, Color.BLACK);
    }

    /**
     * Only the three SceneColors entries are set here; none of the ten keys declared in this class
     * is given a value in DEFAULT by this method.
     */
    private static void setDefaultColors(ColorScheme scheme) {
        scheme.setColor(SceneColors.TOOL_COLOR, new Color(0.251f, 0.251f, 1.0f));
        scheme.setColor(SceneColors.TOOL_GUIDES_COLOR, new Color(0.376f, 0.722f, 1.0f));
        scheme.setColor(SceneColors.SNAP_POINT_COLOR, Color.BLUE.brighter());
    }

    @Override
    public void store(Properties props) {
        // The listeners are copied first, so each removal does not change the collection the loop
        // is walking.
        java.util.ArrayList<ColorChangedListener> listeners = new java.util.ArrayList<>(getListeners());
        for (ColorChangedListener listener : listeners) {
            removeColorChangedListener(listener);
        }
        // The three built-in schemes are removed by name before super.store runs, so they are left
        // out of the written properties.
        removeScheme(d_blackBackground.getName());
        removeScheme(d_whiteBackground.getName());
        removeScheme(DEFAULT.getName());
        super.store(props);
    }
}
