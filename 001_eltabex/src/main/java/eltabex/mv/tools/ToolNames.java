/*
 * Holds one public string constant per tool, each the result of Intl.intl on its label, evaluated
 * once when the class is initialized.
 */
package eltabex.mv.tools;

import eltabex.Intl;

/**
 * The names the tools of the model view are registered with in the tool manager; the keyboard shortcut
 * registry finds the tools by them.
 */
public final class ToolNames
{
	/**
	 * Lookups must use these constants rather than literal labels. The stored value is whatever
	 * Intl.intl returned, which need not be the label itself, and two tools whose results coincide
	 * would share a name.
	 */
	public static final String SELECT = Intl.intl("Select");
	public static final String ORBIT = Intl.intl("Orbit");
	public static final String ROAM = Intl.intl("Roam");
	public static final String PAN = Intl.intl("Pan");
	public static final String ZOOM = Intl.intl("Zoom");
	public static final String ZOOM_BOX = Intl.intl("Zoom Box");
	public static final String MOVE = Intl.intl("Move");
	public static final String ROTATE = Intl.intl("Rotate");
	public static final String MIRROR = Intl.intl("Mirror");
	public static final String NEW_MESH = Intl.intl("New Mesh");
	public static final String SPLIT_MESH = Intl.intl("Split Mesh");
	public static final String NEW_WALL = Intl.intl("New Wall");
	public static final String NEW_WALL_HOLE = Intl.intl("New Wall Hole");
	public static final String NEW_BLOCK = Intl.intl("New Block");
	public static final String NEW_BLOCK_HOLE = Intl.intl("New Block Hole");
	public static final String NEW_SLAB = Intl.intl("New Slab");
	public static final String NEW_SLAB_HOLE = Intl.intl("New Slab Hole");
	public static final String NEW_ROOM = Intl.intl("New Room");
	public static final String NEW_ZONE = Intl.intl("New Zone");
	public static final String NEW_VENT = Intl.intl("New Vent");
	public static final String NEW_PARTICLE_CLOUD = Intl.intl("New Particle Cloud");
	public static final String NEW_PARTICLE_LOCATION = Intl.intl("New Particle Location");
	public static final String NEW_3D_SLICE = Intl.intl("New 3D Slice");
	public static final String NEW_PLANAR_SLICE = Intl.intl("New Planar Slice");
	public static final String NEW_INIT = Intl.intl("New Init Region");
	public static final String NEW_DEVICE = Intl.intl("New Device");
	public static final String NEW_HVAC_NODE = Intl.intl("New HVAC Node");
	public static final String NEW_HVAC_DUCT = Intl.intl("New HVAC Duct");
	public static final String SURFACE_PAINTER = Intl.intl("Surface Painter");
	public static final String SURFACE_PICKER = Intl.intl("Surface Picker");
	public static final String MEASURE = Intl.intl("Measure");

	/**
	 * Private and empty, so the class holds only constants and is never instantiated.
	 */
	private ToolNames()
	{
	}
}
