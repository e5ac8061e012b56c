package melvotra.scene3d;

import java.awt.Color;

import melvotra.util.IPropertySet.Prop;

/** The color scheme entries of 3D tools. */
public class SceneColors
{
	/**
	 * Holds only the Prop constants; the private constructor keeps the class from being
	 * instantiated.
	 */
	private SceneColors()
	{
	}

	/** cursor guide lines and constraint lines */
	public static final Prop<Color> TOOL_GUIDES_COLOR = new Prop<>("scene.toolGuidesColor", new Color(128, 128, 128));
	/** tool drawing: drag rectangles ... */
	public static final Prop<Color> TOOL_COLOR = new Prop<>("scene.toolColor", Color.WHITE);
	/** the mark of a snapped point */
	public static final Prop<Color> SNAP_POINT_COLOR = new Prop<>("scene.snapPointColor", new Color(255, 160, 0));
}
