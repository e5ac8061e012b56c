package evdator.actions.floorextract;

import java.awt.geom.Area;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import melvotra.geometry.AABox;
import melvotra.geometry.AABoxTest;
import melvotra.geometry.Inter3D;
import melvotra.geometry.Util3D;
import melvotra.geometry.nmt.Edge;
import melvotra.geometry.nmt.Face;
import melvotra.geometry.nmt.Model;
import melvotra.gui.guiDialog;
import melvotra.units.UnitDouble;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.IPropertySet;
import melvotra.util.IPropertySet.Prop;
import melvotra.util.Nullable;
import melvotra.util.Pair;
import melvotra.util.PropertySet;
import melvotra.util.TaskProgress;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.actions.AMerlinOp;
import evdator.actions.SelectionObserver;
import evdator.actions.UIHook;
import evdator.actions.Undo;
import evdator.builders.NewCompUtil;
import evdator.data.EvdatorData;
import evdator.data.ImportType;
import evdator.data.ImportedGeom;
import evdator.data.schematics.geom.SchematicCorridor;
import evdator.data.schematics.geom.SchematicDoor;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.data.schematics.geom.SchematicStair;
import evdator.geom.Geometry;

/**
 * Generates rooms from imported (BIM) geometry, with the settings of {@link GenerateModelPropsDlg}: the
 * walkable faces (sloping no more than the maximum slope; only the top faces of solids if so set) of the
 * objects imported as floors, ramps and moving walkways, less the plan of the obstructions reaching into the
 * head room above them, become rooms; gaps narrower than the tolerance are closed, and rooms smaller than
 * the minimum area, or lying inside solids, are left out if so set. If doors are extracted, the plan of each
 * object imported as a door splits the floor, and a door joins the rooms on its two sides. The global action
 * works on all imported geometry, the context action on the selected. If stairs are extracted, the treads of
 * each object imported as a stair or escalator (walkable faces one over another by no more than the maximum
 * riser, apart by no more than the maximum tread gap) make flights, each as wide as the minimum width at least,
 * and each flight becomes a stair joining the rooms at its foot and head. Each object imported as a room
 * becomes a room of its plan at its lowest height. The settings are kept with the model.
 */
public class GenerateModelFromBIM extends AMerlinOp implements IEventObserver
{
	/**
	 * Defaults for the settings. The dialog loads them from the model's action properties and
	 * saves them back only after rooms were added.
	 */
	public static final Prop<Boolean> NAME_FROM_IMPORTED_GEOM = new Prop<>("GenerateModelFromBIM.NAME_FROM_IMPORTED_GEOM", false),
		EXTRACT_ONLY_TOPS_OF_SOLIDS = new Prop<>("GenerateModelFromBIM.EXTRACT_ONLY_TOPS_OF_SOLIDS", true),
		DEL_ROOMS_IN_SOLIDS = new Prop<>("GenerateModelFromBIM.DEL_ROOMS_IN_SOLIDS", true),
		CLOSE_GAPS = new Prop<>("GenerateModelFromBIM.CLOSE_GAPS", true),
		DEL_SMALL_ROOMS = new Prop<>("GenerateModelFromBIM.DEL_SMALL_ROOMS", true),
		EXTRACT_DOORS = new Prop<>("GenerateModelFromBIM.EXTRACT_DOORS", true),
		EXTRACT_STAIRS = new Prop<>("GenerateModelFromBIM.EXTRACT_STAIRS", true),
		GENERATE_OCCUPANTS = new Prop<>("GenerateModelFromBIM.GENERATE_OCCUPANTS", false),
		GENERATE_PROFILES = new Prop<>("GenerateModelFromBIM.GENERATE_PROFILES", false);

	public static final Prop<UnitDouble> MAX_SLOPE = new Prop<>("GenerateModelFromBIM.MAX_SLOPE", new UnitDouble(45, NonSI.DEGREE_ANGLE)),
		HEAD_HEIGHT = new Prop<>("GenerateModelFromBIM.HEAD_HEIGHT", new UnitDouble(6, NonSI.FOOT)),
		CLOSE_GAP_TOLERANCE = new Prop<>("GenerateModelFromBIM.CLOSE_GAP_TOLERANCE", new UnitDouble(6, NonSI.INCH)),
		MIN_ROOM_AREA = new Prop<>("GenerateModelFromBIM.MIN_ROOM_AREA", new UnitDouble(1, SI.METER.pow(2))),
		MAX_STAIR_RISER = new Prop<>("GenerateModelFromBIM.MAX_STAIR_RISER", new UnitDouble(9, NonSI.INCH)),
		MAX_STAIR_TREAD_GAP = new Prop<>("GenerateModelFromBIM.MAX_STAIR_TREAD_GAP", new UnitDouble(2, NonSI.INCH)),
		MIN_COMP_WIDTH = new Prop<>("GenerateModelFromBIM.MIN_COMP_WIDTH", new UnitDouble(0.5, SI.METER));

	/**
	 * The global action reads all imported geometry. The context action reads the selection only
	 * and registers as a selection observer.
	 */
	public static final UIHook UI_HOOK_GLOBAL = new UIHook(new GenerateModelFromBIM(false),
		Intl.intl("Generate Model...,-,Generate rooms from the floors of the imported geometry."));
	public static final UIHook UI_HOOK_CONTEXT = new UIHook(new GenerateModelFromBIM(true),
		Intl.intl("Generate Model from Selection...,-,Generate rooms from the floors among the selected imported geometry."));

	/** whether the selected imported geometry is used rather than all */
	private final boolean d_context;
	/** the flights of stairs found by the last run */
	private List<Flight> d_flights = List.of();

	/** A flight of steps found on a stair object. */
	static class Flight
	{
		/** the plan corners: foot left and right, head right and left (z unset) */
		final Point3d[] corners;
		/** the heights of the lowest and highest tread */
		final double zFirst, zLast;
		/**
		 * the number of treads in the flight; flights() only builds flights of two or more
		 */
		final int steps;
		final String name;

		Flight(Point3d[] corners, double zFirst, double zLast, int steps, String name)
		{
			this.corners = corners;
			this.zFirst = zFirst;
			this.zLast = zLast;
			this.steps = steps;
			this.name = name;
		}
	}

	private GenerateModelFromBIM(boolean context)
	{
		d_context = context;
		if (context)
		{
			// Sets the initial enabled state, before any selection event arrives.
			SelectionObserver.add(this, Object.class);
			update(null);
		}
	}

	/** The context action is enabled while imported geometry is selected. */
	@Override
	public void update(Events events)
	{
		EvdatorData md = EvdatorApp.getAppData();
		setEnabled(md != null && !md.selection.getDeepSelected(ImportedGeom.class).isEmpty());
	}

	@Override
	public void run(EvdatorApp app, EvdatorData md)
	{
		GenerateModelPropsDlg dlg = new GenerateModelPropsDlg(app.getMainFrame(), false);
		dlg.load(md.actionProps);
		if (dlg.doModal() != guiDialog.OK)
			return;
		PropertySet settings = new PropertySet();
		dlg.save(settings);

		TaskProgress progress = new TaskProgress();
		Optional<Nullable<List<Pair<Model, String>>>> result = execLongReadTaskNoThrow(app, md, Intl.intl("Generating Model"), progress, () -> {
			Collection<ImportedGeom> sources = d_context ? md.selection.getDeepSelected(ImportedGeom.class) : md.sceneGeom.getDeepMembers(ImportedGeom.class);
			// Obstructions come from the whole scene, even for the context action, so geometry
			// outside the selection still cuts the floors. The linked map keeps their order fixed
			// from run to run.
			Map<ImportedGeom, List<Point3d[]>> obstructions = new LinkedHashMap<>();
			for (ImportedGeom g : md.sceneGeom.getDeepMembers(ImportedGeom.class))
			{
				progress.check();
				if (FloorExtractUtil.isObstruction(g))
					obstructions.put(g, FloorExtractUtil.triangles(g));
			}
			// Doors are added as obstructions so that each door's plan splits the floor into the
			// rooms on its two sides.
			if (settings.get(EXTRACT_DOORS))
				for (ImportedGeom g : sources)
					if (g.isA(ImportType.DOOR))
						obstructions.put(g, FloorExtractUtil.triangles(g));
			List<Pair<Model, String>> rooms = new ArrayList<>();
			for (ImportedGeom g : sources)
			{
				progress.check();
				if (g.isA(ImportType.FLOOR) || g.isA(ImportType.RAMP) || g.isA(ImportType.MOVING_WALKWAY))
					for (Model room : generate(g, obstructions, settings))
						rooms.add(new Pair<>(room, settings.get(NAME_FROM_IMPORTED_GEOM) ? g.getName() : null));
			}
			// after the floors' rooms, so that each takes its area from the room under it
			for (ImportedGeom g : sources)
				if (g.isA(ImportType.ROOM))
					predefinedRoom(g).ifPresent(room -> rooms.add(new Pair<>(room, settings.get(NAME_FROM_IMPORTED_GEOM) ? g.getName() : null)));
			// Flights are found here but turned into stairs only after the rooms are in the model,
			// because addStair looks the rooms up there.
			List<Flight> flights = new ArrayList<>();
			if (settings.get(EXTRACT_STAIRS))
				for (ImportedGeom g : sources)
					if (g.isA(ImportType.STAIR) || g.isA(ImportType.ESCALATOR))
						flights.addAll(flights(g, settings));
			d_flights = flights;
			return rooms;
		});
		// With an empty result nothing is added and the settings are not saved.
		if (result.isEmpty())
			return;
		List<Pair<Model, String>> rooms = result.get().val;
		if (rooms.isEmpty())
		{
			FloorExtractUtil.warn(app, Intl.intl("Generate Model"),
				Intl.intl("No rooms were generated: no walkable surface was found on objects imported as floors, ramps or moving walkways."));
			return;
		}
		List<Model> geoms = new ArrayList<>();
		List<String> names = new ArrayList<>();
		rooms.forEach(r -> {
			geoms.add(r.v1);
			names.add(r.v2);
		});
		// Read again after the task, so the doors come from the selection as it stands now.
		Collection<ImportedGeom> sources = d_context ? md.selection.getDeepSelected(ImportedGeom.class) : md.sceneGeom.getDeepMembers(ImportedGeom.class);
		// Doors and stairs must be added after the rooms, since findDoor and roomAt search the
		// model's rooms. The undo entry for the settings is inserted before they are overwritten,
		// so undo restores the earlier settings.
		FloorExtractUtil.addRooms(app, md, Intl.intl("Generate Model"), geoms, names, () -> {
			if (settings.get(EXTRACT_DOORS))
				for (ImportedGeom g : sources)
					if (g.isA(ImportType.DOOR))
						addDoor(md, g, settings);
			for (Flight f : d_flights)
				addStair(md, f, settings);
			Undo.insertUndoEntry_restore(md, md.actionProps);
			dlg.save(md.actionProps);
		});
	}

	/**
	 * @param floor a floor object
	 * @param obstructions the triangles of each obstruction (the floor's own are passed over)
	 * @return the room geometries of the walkable surfaces of the floor
	 */
	static List<Model> generate(ImportedGeom floor, Map<ImportedGeom, List<Point3d[]>> obstructions, IPropertySet settings)
	{
		double maxSlope = settings.get(MAX_SLOPE).getValue(SI.RADIAN);
		double head = settings.get(HEAD_HEIGHT).getValue(Geometry.LENGTH_UNIT);
		// With the option off, the tolerance is 0 and no gap is closed. Likewise a minimum area of
		// 0 drops no room for its size.
		double gapTol = settings.get(CLOSE_GAPS) ? settings.get(CLOSE_GAP_TOLERANCE).getValue(Geometry.LENGTH_UNIT) : 0;
		double minArea = settings.get(DEL_SMALL_ROOMS) ? settings.get(MIN_ROOM_AREA).getValue(Geometry.AREA_UNIT) : 0;
		List<Point3d[]> obs = new ArrayList<>();
		obstructions.forEach((g, tris) -> {
			// A floor that is also an obstruction must not cut holes in itself.
			if (g != floor)
				obs.addAll(tris);
		});

		List<Point3d[]> tris = FloorExtractUtil.triangles(floor), walk = new ArrayList<>();
		// Coverage is tested against the floor's own triangles only. This drops the undersides and
		// inner faces of a solid slab.
		for (Point3d[] t : tris)
			if (FloorExtractUtil.isWalkable(t, maxSlope) && !(settings.get(EXTRACT_ONLY_TOPS_OF_SOLIDS) && FloorExtractUtil.isCovered(t, tris)))
				walk.add(t);
		List<Model> rooms = new ArrayList<>();
		// Each connected walkable patch is made into rooms separately.
		for (List<Point3d[]> set : FloorExtractUtil.connectedSets(walk))
		{
			for (Model room : FloorExtractUtil.floorRooms(set, obs, head, gapTol))
			{
				double a = room.getFaces().stream().mapToDouble(Face::getArea).sum();
				if (a < minArea || (settings.get(DEL_ROOMS_IN_SOLIDS) && isInSolid(room, obstructions, floor)))
					continue;
				rooms.add(room);
			}
		}
		return rooms;
	}

	/** @return the room of the object imported as a room: its plan at the height of its lowest point, if it has one */
	private static Optional<Model> predefinedRoom(ImportedGeom g)
	{
		List<Point3d[]> tris = FloorExtractUtil.triangles(g);
		Area plan = FloorExtractUtil.plan(tris);
		double z = tris.stream().flatMap(Arrays::stream).mapToDouble(p -> p.z).min().orElse(0);
		return plan.isEmpty() ? Optional.empty() : Optional.of(FloorExtractUtil.toModel(plan, z));
	}

	/**
	 * Adds a door of the imported door object joining the rooms on its two sides (or an exit if there is a
	 * room on one side only): across the door's plan, as wide as its width (or its plan's longer side).
	 */
	private static void addDoor(EvdatorData md, ImportedGeom g, IPropertySet settings)
	{
		AABox box = g.getGeom().getBoundingBox(new AABox());
		if (!box.isValid())
			return;
		UnitDouble doorWidth = g.get(ImportedGeom.PROP_DOOR_WIDTH);
		// Without a width property, the longer side of the plan box is the width and the shorter
		// side is the depth.
		double width = doorWidth != null ? doorWidth.getValue(Geometry.LENGTH_UNIT) : Math.max(box.getWidth(), box.getDepth());
		double depth = Math.min(box.getWidth(), box.getDepth());
		String name = settings.get(NAME_FROM_IMPORTED_GEOM) ? g.getName() : md.doorNameGen.getCurrentName();
		Point3d loc = new Point3d(box.getCenter().x, box.getCenter().y, box.getMinZ());
		// The search reaches beyond the door's depth by STEP plus the gap tolerance, so it still
		// finds rooms that stop short of the door. The tolerance applies here even when closing
		// gaps is off.
		SchematicDoor.SearchResult found = SchematicDoor.findDoor(md, loc, name, false, 0, width, 0,
			depth + FloorExtractUtil.STEP + settings.get(CLOSE_GAP_TOLERANCE).getValue(Geometry.LENGTH_UNIT),
			SchematicDoor.DEF_MAX_EDGE_ANGLE.getValue(SI.RADIAN), 0);
		if (found == null)
			return;
		// The generated name is used, and the generator advanced, only when a door is actually
		// added.
		if (!settings.get(NAME_FROM_IMPORTED_GEOM))
			md.doorNameGen.nextName();
		NewCompUtil.addSchematicComp(md, false, found.door);
	}

	/** @return the flights of treads of the stair object (see the class comment) */
	static List<Flight> flights(ImportedGeom g, IPropertySet settings)
	{
		double maxSlope = settings.get(MAX_SLOPE).getValue(SI.RADIAN);
		double maxRiser = settings.get(MAX_STAIR_RISER).getValue(Geometry.LENGTH_UNIT);
		double maxGap = settings.get(MAX_STAIR_TREAD_GAP).getValue(Geometry.LENGTH_UNIT);
		double minWidth = settings.get(MIN_COMP_WIDTH).getValue(Geometry.LENGTH_UNIT);
		List<Point3d[]> treads = new ArrayList<>();
		for (Point3d[] t : FloorExtractUtil.triangles(g))
			if (FloorExtractUtil.isWalkable(t, maxSlope))
				treads.add(t);
		// the steps, lowest first, and their plan boxes
		List<List<Point3d[]>> steps = FloorExtractUtil.connectedSets(treads);
		// Steps are sorted by mean height, so neighbours in the list are candidate successive
		// treads.
		steps.sort(Comparator.comparingDouble(GenerateModelFromBIM::meanZ));
		List<Flight> flights = new ArrayList<>();
		int first = 0;
		// Running i up to size() closes the last run, because at i == size() joined is false.
		for (int i = 1; i <= steps.size(); i++)
		{
			// Two steps join when the higher is above the lower by more than STEP and by no more
			// than the riser plus STEP, and their plan boxes are no further apart than the tread
			// gap. For example, with a 9 in riser, a 7 in rise joins. Two treads at one height do
			// not.
			boolean joined = i < steps.size() && meanZ(steps.get(i)) - meanZ(steps.get(i - 1)) <= maxRiser + FloorExtractUtil.STEP
				&& meanZ(steps.get(i)) - meanZ(steps.get(i - 1)) > FloorExtractUtil.STEP && planGap(steps.get(i - 1), steps.get(i)) <= maxGap;
			if (joined)
				continue;
			// A single tread between breaks makes no flight.
			if (i - first >= 2)
			{
				Flight f = flight(steps.subList(first, i), minWidth, settings.get(NAME_FROM_IMPORTED_GEOM) ? g.getName() : null);
				if (f != null)
					flights.add(f);
			}
			first = i;
		}
		return flights;
	}

	private static double meanZ(List<Point3d[]> step)
	{
		double z = 0;
		for (Point3d[] t : step)
			z += t[0].z + t[1].z + t[2].z;
		return z / (3 * step.size());
	}

	private static AABox box(List<Point3d[]> step)
	{
		AABox box = new AABox();
		for (Point3d[] t : step)
			for (Point3d p : t)
				box.add(p);
		return box;
	}

	/** @return the horizontal gap between the plan boxes of two steps (0 where they touch or overlap) */
	private static double planGap(List<Point3d[]> a, List<Point3d[]> b)
	{
		AABox ba = box(a), bb = box(b);
		// The gap is the larger of the axis gaps, not the diagonal distance. For example, boxes at
		// x 0..1 and 1.5..3 that overlap in y give 0.5.
		double gx = Math.max(bb.getMinX() - ba.getMaxX(), ba.getMinX() - bb.getMaxX());
		double gy = Math.max(bb.getMinY() - ba.getMaxY(), ba.getMinY() - bb.getMaxY());
		return Math.max(0, Math.max(gx, gy));
	}

	/** @return the flight of the steps: the box of their plan along the run from the lowest to the highest, null if too narrow */
	private static Flight flight(List<List<Point3d[]>> steps, double minWidth, String name)
	{
		Point3d c0 = box(steps.get(0)).getCenter(), c1 = box(steps.get(steps.size() - 1)).getCenter();
		// The run goes from the centre of the lowest step to the centre of the highest. If the two
		// centres coincide in plan, there is no direction and no flight.
		Vector3d d = new Vector3d(c1.x - c0.x, c1.y - c0.y, 0);
		if (d.length() < FloorExtractUtil.TOL)
			return null;
		d.normalize();
		// w is the run turned a quarter turn in plan. It measures the width across the flight.
		Vector3d w = new Vector3d(-d.y, d.x, 0);
		double s0 = Double.MAX_VALUE, s1 = -Double.MAX_VALUE, w0 = Double.MAX_VALUE, w1 = -Double.MAX_VALUE;
		for (List<Point3d[]> step : steps)
			for (Point3d[] t : step)
				for (Point3d p : t)
				{
					double s = p.x * d.x + p.y * d.y, l = p.x * w.x + p.y * w.y;
					s0 = Math.min(s0, s);
					s1 = Math.max(s1, s);
					w0 = Math.min(w0, l);
					w1 = Math.max(w1, l);
				}
		if (w1 - w0 < minWidth)
			return null;
		// The order of the corners matches Flight.corners: the two foot corners at s0, then the
		// two head corners at s1.
		double[][] sw = {{s0, w0}, {s0, w1}, {s1, w1}, {s1, w0}};
		Point3d[] corners = new Point3d[4];
		for (int k = 0; k < 4; k++)
			corners[k] = new Point3d(sw[k][0] * d.x + sw[k][1] * w.x, sw[k][0] * d.y + sw[k][1] * w.y, 0);
		return new Flight(corners, meanZ(steps.get(0)), meanZ(steps.get(steps.size() - 1)), steps.size(), name);
	}

	/**
	 * @return the room (and the height of its floor) with a wall at the plan point, its floor between the
	 *         heights, or null
	 */
	private static Pair<SchematicRoom, Double> roomAt(EvdatorData md, Point3d p, double zMin, double zMax, double tol)
	{
		for (SchematicRoom room : md.geomLocation.getLocator().find(new AABoxTest(new AABox(p.x, p.y, zMin, p.x, p.y, zMax), tol),
			SchematicRoom.class, 0))
			for (Edge e : SchematicDoor.wallEdges(room))
			{
				Point3d q = new Point3d(p.x, p.y, e.v1.loc.z);
				// Only the start height of an edge is tested against the height range.
				if (e.v1.loc.z >= zMin && e.v1.loc.z <= zMax && Inter3D.distSqToNearestPtOnLineSeg(e.v1.loc, e.v2.loc, q) <= tol * tol)
					return new Pair<>(room, e.v1.loc.z);
			}
		return null;
	}

	/** Adds a stair of the flight, from the room at its foot to the room at its head. */
	private static void addStair(EvdatorData md, Flight f, IPropertySet settings)
	{
		double maxRiser = settings.get(MAX_STAIR_RISER).getValue(Geometry.LENGTH_UNIT);
		// The tolerance is never below 10 STEP, even when the tread gap is set smaller.
		double tol = Math.max(settings.get(MAX_STAIR_TREAD_GAP).getValue(Geometry.LENGTH_UNIT), 10 * FloorExtractUtil.STEP);
		Point3d foot = Util3D.getMidPoint(f.corners[0], f.corners[1]), head = Util3D.getMidPoint(f.corners[2], f.corners[3]);
		// The foot room's floor must lie below the first tread by more than STEP and by at most a
		// riser plus the tolerance. The head room's floor must lie just as far above the last
		// tread.
		Pair<SchematicRoom, Double> room1 = roomAt(md, foot, f.zFirst - maxRiser - tol, f.zFirst - FloorExtractUtil.STEP, tol);
		Pair<SchematicRoom, Double> room2 = roomAt(md, head, f.zLast + FloorExtractUtil.STEP, f.zLast + maxRiser + tol, tol);
		// steps is at least 2, so the divisor is never 0. For example, treads at 0.2 and 1.0 over
		// 5 steps give a rise of 0.2.
		double rise = (f.zLast - f.zFirst) / (f.steps - 1);
		// Where no room is found, that end is put one rise beyond the end tread.
		double zFoot = room1 != null ? room1.v2 : f.zFirst - rise, zHead = room2 != null ? room2.v2 : f.zLast + rise;
		Point3d[] boundary = new Point3d[4];
		for (int k = 0; k < 4; k++)
			boundary[k] = new Point3d(f.corners[k].x, f.corners[k].y, k < 2 ? zFoot : zHead);
		String name = f.name;
		if (name == null)
		{
			name = md.stairNameGen.getCurrentName();
			md.stairNameGen.nextName();
		}
		SchematicStair stair = new SchematicStair(name, room1 != null ? room1.v1 : null, room2 != null ? room2.v1 : null,
			new SchematicCorridor.CorridorGeom(boundary));
		// n treads between two floors make n + 1 risers. For example, floors at 0 and 1.2 with 5
		// treads give 1.2 / 6 = 0.2.
		stair.setTreadRise(new UnitDouble((zHead - zFoot) / (f.steps + 1), Geometry.LENGTH_UNIT));
		// corners[0] to corners[3] runs along one side of the flight, from foot to head.
		stair.setTreadRun(new UnitDouble(f.corners[0].distance(f.corners[3]) / f.steps, Geometry.LENGTH_UNIT));
		NewCompUtil.addSchematicComp(md, false, stair);
	}

	/** @return whether the space just above the room lies inside a closed obstruction */
	private static boolean isInSolid(Model room, Map<ImportedGeom, List<Point3d[]>> obstructions, ImportedGeom floor)
	{
		// Only one point, in the first face, is tested.
		Face face = room.getFaces().iterator().next();
		Point3d p = room.findPointInFace(face);
		if (p == null)
			return false;
		// Lifted off the floor, so that the point does not lie on the surface of the solid under
		// it.
		p.z += 2 * FloorExtractUtil.STEP;
		for (Map.Entry<ImportedGeom, List<Point3d[]>> e : obstructions.entrySet())
			if (e.getKey() != floor && FloorExtractUtil.isInside(p, e.getValue()))
				return true;
		return false;
	}
}
