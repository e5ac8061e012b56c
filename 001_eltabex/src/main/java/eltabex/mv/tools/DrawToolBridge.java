/*
 * Follows the current tool through the tool manager, and while it is an ADrawTool, listens to it
 * so that each drawn geometry index has one preview display in the view's first tool scene. When a
 * draw ends successfully and the tool was registered with a ToolMeta kind, createTask builds the
 * new objects from the drawn nodes and the settings, and drawFinished runs them through the task
 * manager. Meshes, zones, devices and slices go to their own managers, and the other kinds go to
 * the chosen group. Mesh splitting works differently: it replaces each selected mesh that a drawn
 * plane cuts with its two halves, plane after plane.
 */
package eltabex.mv.tools;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroTaskManager;
import eltabex.domain.Grid;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.devices.IAttachedPointDevice;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.IFreePointDevice;
import eltabex.domain.geom.Hole;
import eltabex.domain.geom.AFDSObject;
import eltabex.domain.geom.AttachedPointLoc;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.ISurfObj;
import eltabex.domain.geom.InitRegion;
import eltabex.domain.geom.ModelComposite;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.geom.PartCloud;
import eltabex.domain.geom.Vent;
import eltabex.domain.hvac.HvacDuct;
import eltabex.domain.hvac.HvacNode;
import eltabex.domain.output.PlanarSlice;
import eltabex.domain.output.VolumeSlice;
import eltabex.domain.particle.Particle;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.Tasks;
import eltabex.domain.zones.Zone;
import eltabex.geom.Geometry;
import eltabex.mv.ModelView;
import eltabex.mv.displays.DisplayManager;

import melvotra.geometry.AABox;
import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.AARectangle;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.Point;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.gui.tool.Tool;
import melvotra.gui.tool.ToolManager;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.geom.IPropsSrc;
import melvotra.scene3d.nativebuffered.GeomDisplay;
import melvotra.scene3d.nativebuffered.ModelScene;
import melvotra.scene3d.tools.transform.ATransformTool;
import melvotra.units.UnitDouble;
import melvotra.util.CompositeTask;
import melvotra.util.Pair;
import melvotra.util.Task;

/**
 * Joins the drawing tools to the model: shows what the current drawing tool draws in the tool scene of the view,
 * and when it finishes creates the objects of the kind the tool was registered for ({@link ToolMeta}) from the
 * geometry drawn and the tool's settings, as one undoable task through the model's task manager (the tool stays
 * current).
 */
public class DrawToolBridge implements ADrawTool.IDrawListener, ToolManager.ToolChangeListener
{
	/**
	 * Preview fill colors by object kind; the fourth value is alpha, so every preview is
	 * see-through, the mesh one the most.
	 */
	private static final Color MESH_COLOR = new Color(80, 80, 255, 90);
	private static final Color OBST_COLOR = new Color(200, 200, 200, 200);
	private static final Color HOLE_COLOR = new Color(255, 100, 255, 120);
	private static final Color VENT_COLOR = new Color(255, 60, 60, 200);
	private static final Color OTHER_COLOR = new Color(60, 220, 60, 160);

	private final PyroMod d_mediator;
	private final ModelView d_mv;
	private final ToolManager d_tools;
	/** The previews of the objects being drawn, by index. */
	private final Map<Integer, GeomDisplay> d_previews = new LinkedHashMap<>();
	/**
	 * The current drawing tool, null while the current tool is not an ADrawTool; it stays null
	 * until toolWillChanged reports a change.
	 */
	private ADrawTool d_tool;

	public DrawToolBridge(PyroMod mediator, ModelView mv, DisplayManager dispMgr, ToolManager tools)
	{
		d_mediator = mediator;
		d_mv = mv;
		d_tools = tools;
		tools.addToolChangeListener(this);
	}

	@Override
	public void toolWillChanged(Tool oldTool, Tool newTool)
	{
		// The outgoing tool's previews are taken out of the scene before another tool starts
		// drawing into the same indices.
		if (d_tool != null)
		{
			d_tool.removeDrawListener(this);
			clearPreviews();
		}
		// A non-drawing tool leaves the bridge idle, so updateProps then does nothing.
		d_tool = newTool instanceof ADrawTool dt ? dt : null;
		if (d_tool != null)
		{
			d_tool.addDrawListener(this);
		}
	}

	private ModelScene getScene()
	{
		// Needs the view to have at least one tool scene; an empty array throws
		// ArrayIndexOutOfBoundsException.
		return d_mv.getToolScenes()[0];
	}

	private DrawProps.ObjType getObjType(ADrawTool tool)
	{
		ToolManager.ToolProps props = d_tools.getProps(tool);
		// Null when the tool has no registered props or its meta is not a ToolMeta; drawFinished
		// then creates nothing, and previews use OTHER_COLOR.
		return props != null && props.meta instanceof ToolMeta meta ? meta.objCreateType : null;
	}

	/** The look of what is drawn when the tool gives none: as the objects will look. */
	private IPropsSrc getDefaultProps(ADrawTool tool)
	{
		DrawProps.ObjType type = getObjType(tool);
		Color set = tool.getDrawProps().get(DrawProps.COLOR);
		Color c;
		// Meshes always preview in MESH_COLOR, even when the settings hold a color; obstructions,
		// holes and vents use the settings' color when one is set.
		if (type == DrawProps.ObjType.MESH)
		{
			c = MESH_COLOR;
		}
		else if (type == DrawProps.ObjType.OBSTRUCTION)
		{
			c = set != null ? set : OBST_COLOR;
		}
		else if (type == DrawProps.ObjType.HOLE)
		{
			c = set != null ? set : HOLE_COLOR;
		}
		else if (type == DrawProps.ObjType.VENT)
		{
			c = set != null ? set : VENT_COLOR;
		}
		else
		{
			c = OTHER_COLOR;
		}
		return new IPrimProps.Face(c, null, 0);
	}

	@Override
	public void geomUpdated(ADrawTool tool, int ix, IGeomNode geom, IPropsSrc props)
	{
		ATransformTool.GeomSrc src;
		// The first update for an index creates its display and adds it to the scene; later
		// updates only swap the geometry on the same source and refresh, so the scene holds one
		// display per index.
		GeomDisplay disp = d_previews.get(ix);
		if (disp == null)
		{
			src = new ATransformTool.GeomSrc();
			src.display = new DisplayGeom(geom, props != null ? props : getDefaultProps(tool));
			disp = new GeomDisplay(d_mv.getDrawProps(), src);
			d_previews.put(ix, disp);
			getScene().addObjects(disp);
		}
		else
		{
			// The cast holds because every display in d_previews was built above over a GeomSrc.
			src = (ATransformTool.GeomSrc) disp.getSource();
			src.display = new DisplayGeom(geom, props != null ? props : getDefaultProps(tool));
			disp.update();
		}
	}

	@Override
	public void geomRemoved(ADrawTool tool, int ix)
	{
		// Removing an index that has no preview does nothing.
		GeomDisplay disp = d_previews.remove(ix);
		if (disp != null)
		{
			getScene().removeObjects(disp);
		}
	}

	private void clearPreviews()
	{
		// Iterates over a copy of the keys, because geomRemoved removes entries from d_previews.
		for (Integer ix : new ArrayList<>(d_previews.keySet()))
		{
			geomRemoved(d_tool, ix);
		}
	}

	@Override
	public void drawFinished(ADrawTool tool, boolean success)
	{
		DrawProps.ObjType type = getObjType(tool);
		List<IGeomNode> geoms = tool.getDrawnGeoms();
		// A cancelled draw, a tool with no object kind, or an empty drawing creates nothing.
		if (!success || type == null || geoms.isEmpty())
		{
			return;
		}
		Pair<Task, String> task = createTask(type, tool.getDrawProps(), geoms);
		// A null task (nothing usable was drawn) skips the task manager, so no empty undo step is
		// recorded.
		if (task != null)
		{
			d_mediator.getTaskManager().exec(task.v1, task.v2, PyroTaskManager.OPT_RETAIN_CURR_TOOL);
		}
	}

	/** The settings of the current tool changed: draws again with them. */
	public void updateProps()
	{
		if (d_tool != null)
		{
			// Replays the tool's points without committing one, so the previews are rebuilt with
			// the new settings.
			d_tool.pointsChanged(false);
		}
	}

	/** True if the object is something a tool is drawing, not a model object. */
	public boolean isInteractive(Object queryObj)
	{
		for (GeomDisplay disp : d_previews.values())
		{
			// Both the display and its GeomSrc count, so a query holding either one is recognised.
			if (disp == queryObj || disp.getSource() == queryObj)
			{
				return true;
			}
		}
		return false;
	}

	// --- creating the objects

	/** The group new model objects go to: the group chosen in the view, else the model's root group. */
	private ModelComposite getGroup()
	{
		ModelComposite group = d_mv.getNewObstructionGroup();
		// A group belonging to another model is ignored, so new objects only land in this model.
		return group != null && group.getDomain() == d_mediator ? group : d_mediator.getObstructions();
	}

	/** A name not taken by objects like obj, taken from now on. */
	private String newName(Object obj, String base)
	{
		PyroMod.NameSet names = d_mediator.getNames(obj);
		String name = names.generateName(base);
		// Registering the name right away means the next call in the same creation loop does not
		// get the same name back.
		names.updateRegisteredName(null, name);
		return name;
	}

	private static IGeom local(IGeomNode node)
	{
		// The plain geometry after flattening, for kinds that are built from a shape rather than
		// from the node.
		return node.flatten().getLocalGeom();
	}

	/** The task creating the objects of the kind from the geometry drawn, and its undo label; null for none. */
	Pair<Task, String> createTask(DrawProps.ObjType type, DrawProps props, List<IGeomNode> geoms)
	{
		String label = String.format(Intl.intl("New %s"), type.defName);
		String base = props.getName(type);
		List<IPyroObject> objs = new ArrayList<>();
		switch (type)
		{
			case MESH:
				for (IGeomNode node : geoms)
				{
					// Meshes use only the bounding box of what was drawn, so any shape gives an
					// axis-aligned mesh.
					AABox box = node.getBoundingBox(new AABox());
					Grid grid = new Grid(base, box, getCells(props, box));
					grid.setName(newName(grid, base));
					if (props.get(DrawProps.COLOR) != null)
					{
						grid.setColor(props.get(DrawProps.COLOR));
					}
					objs.add(grid);
				}
				return new Pair<>(new AddTask<>(d_mediator.getGridManager(), objs), label);
			case MESH_SPLIT:
				return getSplitTask(geoms);
			case OBSTRUCTION:
				for (IGeomNode node : geoms)
				{
					Obstruction obst = new Obstruction(base, node);
					obst.setName(newName(obst, base));
					applySurface(obst, props);
					applyColor(obst, props);
					obst.setOptions(IObstruction.OPTION_THICKEN, props.get(DrawProps.THICKEN));
					obst.setOptions(IObstruction.OPTION_PERMIT_HOLE, props.get(DrawProps.PERMIT_HOLES));
					objs.add(obst);
				}
				break;
			case HOLE:
				for (IGeomNode node : geoms)
				{
					Hole hole = new Hole(base, node);
					hole.setName(newName(hole, base));
					applyColor(hole, props);
					objs.add(hole);
				}
				break;
			case VENT:
				for (IGeomNode node : geoms)
				{
					Vent vent = new Vent(base, node);
					vent.setName(newName(vent, base));
					applySurface(vent, props);
					applyColor(vent, props);
					objs.add(vent);
				}
				break;
			case INIT_REGION:
				for (IGeomNode node : geoms)
				{
					// Each node gets its own clone of the template region from the settings,
					// renamed and given the drawn geometry.
					InitRegion init = (InitRegion) props.get(DrawProps.INIT).clone();
					init.setName(newName(init, base));
					init.setGeom(node);
					objs.add(init);
				}
				break;
			case PART_CLOUD:
			{
				Particle particle = props.get(DrawProps.PARTICLES);
				// A particle from another model, or none at all, falls back to this model's first
				// particle; with no particles at all, no cloud is made and the method returns
				// null.
				if (particle == null || particle.getDomain() != d_mediator)
				{
					List<Particle> parts = d_mediator.getPartList().flatten();
					particle = parts.isEmpty() ? null : parts.get(0);
				}
				if (particle == null)
				{
					return null;
				}
				for (IGeomNode node : geoms)
				{
					PartCloud cloud = new PartCloud(base, particle, local(node));
					cloud.setName(newName(cloud, base));
					cloud.setInitDrops(props.get(DrawProps.DROP_COUNT));
					Pair<PartCloud.IInsertion, UnitDouble> insertion = props.get(DrawProps.INSERTION);
					// Only the parts of the insertion setting that are set override the cloud's
					// own values.
					if (insertion.v1 != null)
					{
						cloud.setInsertion(insertion.v1);
					}
					if (insertion.v2 != null)
					{
						cloud.setMassPerVolume(insertion.v2);
					}
					objs.add(cloud);
				}
				break;
			}
			case HVAC_NODE:
				for (IGeomNode node : geoms)
				{
					HvacNode hnode = new HvacNode(base);
					hnode.setName(newName(hnode, base));
					hnode.setGeom(node);
					objs.add(hnode);
				}
				break;
			case HVAC_DUCT:
				for (IGeomNode node : geoms)
				{
					// Nodes that are not duct geometry are skipped; if every node is skipped, the
					// final check returns null.
					if (!(local(node) instanceof HvacDuct.DuctGeom))
					{
						continue;
					}
					HvacDuct duct = new HvacDuct(base);
					duct.setName(newName(duct, base));
					duct.setGeom(node);
					objs.add(duct);
				}
				break;
			case ZONE:
				for (IGeomNode node : geoms)
				{
					// Zones are made only from points; with no point drawn, no task is returned.
					if (local(node) instanceof Point pt)
					{
						Zone zone = new Zone(base, pt);
						zone.setName(newName(zone, base));
						objs.add(zone);
					}
				}
				return objs.isEmpty() ? null : new Pair<>(new AddTask<>(d_mediator.getZoneMgr(), objs), label);
			case POINT_DEVC:
			{
				IDevice template = props.get(DrawProps.DEVC);
				// Without a device template in the settings, nothing is created.
				if (template == null)
				{
					return null;
				}
				for (IGeomNode node : geoms)
				{
					IDevice devc = (IDevice) template.clone();
					// Names are based on the template's name, not on the name in the settings.
					devc.setName(newName(devc, template.getName()));
					devc.setGeom(node);
					// Attached devices keep the geometry of their location but take their normal
					// from the settings; free devices keep their rotation but take the orientation
					// from the settings.
					if (devc instanceof IAttachedPointDevice solid)
					{
						solid.setLocation(new AttachedPointLoc(solid.getLocation().d_geom, props.get(DrawProps.NORMAL_SOLID)));
					}
					else if (devc instanceof IFreePointDevice free)
					{
						FreePointLoc loc = free.getLocation();
						free.setLocation(new FreePointLoc(loc.d_geom, props.get(DrawProps.ORIENTATION), loc.d_rotation));
					}
					objs.add(devc);
				}
				return new Pair<>(new AddTask<>(d_mediator.getDevices(), objs), label);
			}
			case SLICE:
				for (IGeomNode node : geoms)
				{
					// Slices come only from axis-aligned rectangles: d_plane is the axis across
					// the slice and d_planeVal is its coordinate, in Geometry.LU. These slices get
					// no generated name.
					if (local(node) instanceof AARectangle rect)
					{
						objs.add(new PlanarSlice(rect.d_plane, new UnitDouble(rect.d_planeVal, Geometry.LU),
								props.get(DrawProps.SLICE_QUANTITY), props.get(DrawProps.SLICE_VECTOR),
								props.get(DrawProps.SLICE_CENTERED), null));
					}
				}
				return objs.isEmpty() ? null : new Pair<>(new AddTask<>(d_mediator.getSlcfList(), objs), label);
			case SLICE3D:
				for (IGeomNode node : geoms)
				{
					VolumeSlice slice = new VolumeSlice(base, local(node), props.get(DrawProps.SLICE_QUANTITY),
							props.get(DrawProps.SLICE_VECTOR), props.get(DrawProps.SLICE_CENTERED));
					slice.setName(newName(slice, base));
					objs.add(slice);
				}
				return new Pair<>(new AddTask<>(d_mediator.getSlcf3dList(), objs), label);
		}
		// Obstructions, holes, vents, regions, clouds and HVAC objects all end here and go to the
		// group from getGroup.
		return objs.isEmpty() ? null : new Pair<>(new AddTask<>(getGroup(), objs), label);
	}

	private static void applySurface(ISurfObj obj, DrawProps props)
	{
		Surface surf = props.get(DrawProps.SURFACE);
		// The surface is set only when the settings ask for one and a surface is chosen; otherwise
		// the object keeps its own.
		if (props.get(DrawProps.SPECIFY_SURFACE) && surf != null)
		{
			obj.setSurfaces(new Surface[] { surf });
		}
	}

	private static void applyColor(AFDSObject obj, DrawProps props)
	{
		if (props.get(DrawProps.COLOR) != null)
		{
			obj.setColors(props.get(DrawProps.COLOR));
		}
	}

	/** The cells of a new mesh of the box: the counts of the settings, or as many as the cell sizes give. */
	static int[] getCells(DrawProps props, AABox box)
	{
		if (props.get(DrawProps.CELL_TYPE) == DrawProps.MeshCellType.FIXED_COUNT)
		{
			// Cloned so the new mesh does not share its count array with the settings.
			return props.get(DrawProps.CELL_COUNT).clone();
		}
		UnitDouble[] sizes = props.get(DrawProps.CELL_SIZE);
		double[] ext = { box.getWidth(), box.getDepth(), box.getHeight() };
		int[] cells = new int[3];
		for (int m = 0; m < 3; m++)
		{
			double size = sizes[m].getValue(SI.METER);
			// Extents along width, depth and height are divided by the sizes in metres. For
			// example, 2.0 / 0.3 = 6.67 rounds to 7 cells; 0.1 / 0.3 = 0.33 rounds to 0 and is
			// raised to 1; a size of 0 or less gives 1.
			cells[m] = size > 0 ? Math.max(1, (int) Math.round(ext[m] / size)) : 1;
		}
		return cells;
	}

	/** Splits the selected meshes the drawn plane crosses into the parts on either side of it. */
	private Pair<Task, String> getSplitTask(List<IGeomNode> geoms)
	{
		CompositeTask<PyroMod> task = new CompositeTask<>(d_mediator);
		boolean any = false;
		List<Grid> grids = new ArrayList<>(d_mediator.getSelectionModel().flatten(Grid.class));
		// Maps each current piece to the selected mesh it came from, so pieces from later planes
		// are added under that mesh's parent. Identity keys tell clones apart whatever their
		// equals says.
		Map<Grid, Grid> origins = new IdentityHashMap<>();
		for (Grid g : grids)
		{
			origins.put(g, g);
		}
		for (IGeomNode node : geoms)
		{
			// Drawn shapes that are not axis-aligned rectangles cut nothing.
			if (!(local(node) instanceof AARectangle plane))
			{
				continue;
			}
			int axis = plane.d_plane;
			double v = plane.d_planeVal;
			List<Grid> next = new ArrayList<>();
			for (Grid grid : grids)
			{
				Pair<Grid, Grid> parts = split(grid, axis, v);
				if (parts != null)
				{
					Grid origin = origins.get(grid);
					// The lower half replaces the mesh in place and keeps its name; the upper
					// half, renamed in split, is added beside the original mesh.
					task.addTask(Tasks.replace(Collections.singletonList(grid), Collections.singletonList(parts.v1), true));
					task.addTask(new AddTask<>(origin.getParent(), parts.v2));
					origins.put(parts.v1, origin);
					origins.put(parts.v2, origin);
					next.add(parts.v1);
					next.add(parts.v2);
					any = true;
				}
				else
				{
					next.add(grid);
				}
			}
			// Each plane works on the pieces left by the previous planes, so two planes can cut
			// one mesh into three.
			grids = next;
		}
		return !any ? null : new Pair<>(task, Intl.intl("Split Mesh"));
	}

	/** The parts of the mesh below and above the coordinate along the axis; null if it does not cut the mesh. */
	private Pair<Grid, Grid> split(Grid grid, int axis, double v)
	{
		double[] faces = grid.getCellFaces(axis);
		int cut = -1;
		// Only inner faces can be cut points, and v must lie on one within a relative tolerance: v
		// = 5 allows 5e-9, and v = 0.2 allows 1e-9. If several faces match, the last one wins.
		for (int m = 1; m + 1 < faces.length; m++)
		{
			if (Math.abs(faces[m] - v) < 1e-9 * Math.max(1, Math.abs(v)))
			{
				cut = m;
			}
		}
		if (cut < 0)
		{
			return null;
		}
		AABox box = grid.getBounds();
		int[] ijk = grid.getIJK();
		AABox lo = new AABox(box), hi = new AABox(box);
		double[] min = { box.getMinX(), box.getMinY(), box.getMinZ() }, max = { box.getMaxX(), box.getMaxY(), box.getMaxZ() };
		double[] loMax = max.clone(), hiMin = min.clone();
		loMax[axis] = faces[cut];
		hiMin[axis] = faces[cut];
		lo.set(min[0], min[1], min[2], loMax[0], loMax[1], loMax[2]);
		hi.set(hiMin[0], hiMin[1], hiMin[2], max[0], max[1], max[2]);
		int[] loIJK = ijk.clone(), hiIJK = ijk.clone();
		loIJK[axis] = cut;
		// If faces has ijk[axis] + 1 entries, cut is the number of cells below the plane. For
		// example, 10 cells with faces 0, 0.1, ..., 1 and v = 0.3 give cut = 3, so the lower part
		// has 3 cells up to 0.3 and the upper part has 10 - 3 = 7.
		hiIJK[axis] = ijk[axis] - cut;
		Grid g1 = (Grid) grid.clone(), g2 = (Grid) grid.clone();
		g1.setGeom(GeomNodeUtil.newNode(new AABoxGeom(lo)));
		g1.setIJK(loIJK);
		g2.setGeom(GeomNodeUtil.newNode(new AABoxGeom(hi)));
		g2.setIJK(hiIJK);
		// Only the upper part gets a new name, since the lower part takes the original's place.
		g2.setName(newName(g2, grid.getName()));
		return new Pair<>(g1, g2);
	}
}
