/*
 * Supplies edge and face drawing properties for schematic primitives, picking line width, color
 * and fill per SchematicType and folding opacity into the alpha. It also holds the room coloring
 * mode and the corridor and door draw-option bitmasks. On events, a prefs change re-reads the
 * curve and face error tolerances, and material adds, removes and changes go to the inherited
 * material registry.
 */
package evdator.mv.displays;

import java.awt.Color;
import java.util.function.Predicate;

import melvotra.scene3d.geom.IMaterial;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.nativebuffered.DefNativeDisplayProps;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.IEventRecord;

import evdator.Intl;
import evdator.MerlinPrefs;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;
import evdator.data.material.Material;
import evdator.geom.IMerlinDispProps;
import evdator.mv.MerlinColors;

public class MerlinDispProps extends DefNativeDisplayProps implements IMerlinDispProps, IEventObserver {
	private static final long serialVersionUID = 1L;

	public static final Color
	DOORWAY_COLOR = new Color(0.9f, 0.7f, 0.0f, 1.0f),
	CORRIDOR_COLOR = new Color(0.9f, 0.7f, 0.6f, 1.0f),
	STAIR_EDGE_COLOR = Color.BLACK,
	GOAL_COLOR = new Color(50, 255, 50),
	FLOOR_COLOR = new Color(0.7f, 0.7f, 0.9f, 1.0f);

	/**
	 * Room coloring modes; each constant carries its prefId and localized short and long
	 * descriptions.
	 */
	public static enum ColorRoomsBy {
		SET_COLOR(1, Intl.intl("Default"), Intl.intl("Show the color set on each room.")),;

		public final String desc;
		public final int prefId;
		public final String longDesc;

		private ColorRoomsBy(int id, String desc, String longDesc) {
			this.desc = desc; this.longDesc = longDesc; this.prefId = id;
		}
	}

	private final MerlinColors d_colors;

	private ColorRoomsBy d_colorRoomsByType;
	private int d_stairDrawOptions;
	private int d_doorDrawOptions;

	public MerlinDispProps(EvdatorData md, MerlinColors colors, Predicate<Object> isWireframe) {
		super(isWireframe);

		d_colors = colors;
		d_colorRoomsByType = ColorRoomsBy.SET_COLOR;
		// Corridor options start with CDO_EDGES and CDO_DIR_ARROW set; door options start with
		// only DDO_ONEWAY.
		d_stairDrawOptions = IMerlinDispProps.CDO_EDGES | IMerlinDispProps.CDO_DIR_ARROW;
		d_doorDrawOptions = IMerlinDispProps.DDO_ONEWAY;

		// Tolerances are read from preferences here and again on each PREFS_CHANGED event.
		updateDisplayError();
	}

	private void updateDisplayError() {
		setCurveError(MerlinPrefs.getDouble(MerlinPrefs.DISPLAY_EDGE_ERROR));
		setFaceError(MerlinPrefs.getDouble(MerlinPrefs.DISPLAY_FACE_ERROR));
	}

	public void setColorRoomsBy(ColorRoomsBy cb) {
		d_colorRoomsByType = cb;
	}
	
	public ColorRoomsBy getColorRoomsBy() {
		return d_colorRoomsByType;
	}

	/**
	 * Width and color depend on primType, and a caller-set color wins only for EXIT_DOOR and
	 * THIN_DOOR. Opacity is then applied as the color's alpha.
	 */
	@Override
	public IPrimProps getEdgeProps(IMerlinObj obj, SchematicType primType, Color setColor, float opacity) {
		final double lineWidth = getLineWidth(primType);
		Color c = getLineColor(primType, setColor);
		int stipple = getLineStipple(primType);

		c = applyAlpha(c, opacity);

		return new IPrimProps.Edge(c, lineWidth, stipple, 0);
	}

	private static int getLineStipple(SchematicType primType) {
		return IPrimProps.DEF_STIPPLE;
	}

	/**
	 * Boundary 2, exit door 5, thin door 3, every other type 1.
	 */
	private static double getLineWidth(SchematicType primType) {
		switch(primType) {
		case BOUNDARY:
			return 2;
		
		case EXIT_DOOR:
			return 5;

		case THIN_DOOR:
			return 3;
		
		default:
			return 1;
		}

	}

	private Color getLineColor(SchematicType primType, Color setColor) {
		final Color c;

		switch(primType) {
		case BOUNDARY:
			// Boundary color comes from the shared MerlinColors palette and ignores setColor.
			return d_colors.getColor(MerlinColors.BOUNDARY_COLOR);

		case EXIT_DOOR:
			c = setColor != null ? setColor : GOAL_COLOR;
			break;

		case THIN_DOOR:
			c = setColor != null ? setColor : DOORWAY_COLOR;
			break;

		case CORRIDOR:
			c = STAIR_EDGE_COLOR;
			break;

		default:
			c = Color.WHITE;
			break;
		}

		return c;
	}

	private int getFaceOptions(IMerlinObj obj, SchematicType primType) {
		return 0;
	}

	@Override
	public IPrimProps getFaceProps(IMerlinObj obj, SchematicType primType, IMaterial material, Color setColor, float opacity) {
		Color c = getFaceColor(obj, primType, setColor);

		c = applyAlpha(c, opacity);

		return new IPrimProps.Face(c, material, getFaceOptions(obj, primType));
	}

	/**
	 * Unlike edges, faces honor setColor for corridors and rooms too. THICK_DOOR gets the doorway
	 * color, while THIN_DOOR falls through to white.
	 */
	private Color getFaceColor(IMerlinObj obj, SchematicType primType, Color setColor) {
		switch(primType) {
		case EXIT_DOOR:
			return setColor != null ? setColor : GOAL_COLOR;

		case CORRIDOR:
			return setColor != null ? setColor : CORRIDOR_COLOR;

		case THICK_DOOR:
			return setColor != null ? setColor : DOORWAY_COLOR;

		case ROOM:
			return setColor != null ? setColor : FLOOR_COLOR;
		default:
			return Color.WHITE;
		}
	}

	/**
	 * Opacity is scaled to 0-255 and truncated: 0.5 gives (int) 127.5 = 127. A new Color is built
	 * only when that differs from the current alpha, so an opaque color at opacity 1.0 comes back
	 * as the same instance. Opacity outside 0..1 gives an alpha that java.awt.Color rejects.
	 */
	public static Color applyAlpha(Color c, float opacity) {
		final int alpha = (int) (opacity * 255);

		if (alpha != c.getAlpha()) {
			c = new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha);
		}
		return c;
	}

	/**
	 * Sets or clears the given bits and leaves the others alone; clearing CDO_EDGES from the
	 * default leaves only CDO_DIR_ARROW.
	 */
	public void setStairDrawOptions(int option, boolean set) {
		if (set) {
			d_stairDrawOptions |= option;
		} else {
			d_stairDrawOptions = d_stairDrawOptions & (~option);
		}
	}

	/**
	 * Returns the stair option bits, so setStairDrawOptions controls how corridors are drawn.
	 */
	@Override
	public int getCorridorDrawOptions() {
		return d_stairDrawOptions;
	}

	public void setDoorDrawOptions(int option, boolean set) {
		if (set) {
			d_doorDrawOptions |= option;
		} else {
			d_doorDrawOptions = d_doorDrawOptions & (~option);
		}
	}

	@Override
	public int getDoorDrawOptions() {
		return d_doorDrawOptions;
	}

	/**
	 * Materials are handled in order: adds, then removes, then changes.
	 */
	@Override
	public void update(Events evts) {
		if (evts.getEvents(EvdatorData.class).containsChange(EvdatorData.PREFS_CHANGED)) {
			updateDisplayError();
		}

		IEventRecord<Material> texEvts = evts.getEvents(Material.class);

		for (Material tadded : texEvts.getAddedObjs()) {
			this.registerMat(tadded);
		}

		for (Material tremoved : texEvts.getRemovedObjs()) {
			this.removeMat(tremoved);
		}

		for (Material tchanged : texEvts.getChangedObjs()) {
			this.updateMat(tchanged);
		}

	}
}
