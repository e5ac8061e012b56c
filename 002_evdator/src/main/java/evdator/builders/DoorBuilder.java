/*
 * Collects the parameters of a door placement and turns them into a door through
 * SchematicDoor.findDoor. It works either from one pick point with width and depth limits, or from
 * two end points. Each setter that changes a search input calls markSearchDirty and fires its
 * property event. getSearchResult then recomputes lazily on the next query and caches the result
 * until the next change. addDoor hands the cached result to an operation that inserts it under a
 * write lock and an undo entry, then advances the door name so the next search produces a fresh
 * one.
 */
package evdator.builders;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.vecmath.Point3d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import melvotra.geometry.nmt.Model;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.SubtractAction;
import evdator.actions.UIHook;
import evdator.actions.Undo;
import evdator.data.EvdatorData;
import evdator.data.schematics.ISchematicObj;
import evdator.data.schematics.geom.ISchematicComp;
import evdator.data.schematics.geom.SchematicDoor;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.geom.Geometry;
import evdator.util.MerlinProps;

public class DoorBuilder extends MerlinProps
{
	public static final Object
		NAME_CHANGED = "DoorBuilder.NAME_CHANGED",
		LOC_CHANGED = "DoorBuilder.CENTER_CHANGED",
		WIDTH_CHANGED = "DoorBuilder.WIDTH_CHANGED",
		DEPTH_CHANGED = "DoorBuilder.DEPTH_CHANGED",
		FORCEEXIT_CHANGED = "DoorBuilder.FORCEEXIT_CHANGED";

	/**
	 * The model searched for doors; its door-name generator supplies the name of each door found.
	 */
	private final EvdatorData d_data;
	
	private UnitPoint3D d_p1 = new UnitPoint3D(0, 0, 0, SI.METER);

	/**
	 * The second end point. While it is null the search runs in one-point mode around d_p1 with
	 * the width and depth limits; otherwise it runs between the two points.
	 */
	private UnitPoint3D d_p2 = null;

	/**
	 * Defaults are in inches and are converted to Geometry.LENGTH_UNIT only when the search runs.
	 */
	private UnitDouble d_minWidth = new UnitDouble(18, NonSI.INCH),
			d_maxWidth = new UnitDouble(32, NonSI.INCH),
			d_maxDepth = new UnitDouble(10, NonSI.INCH);

	private final UnitDouble d_maxEdgeAngle = SchematicDoor.DEF_MAX_EDGE_ANGLE;
	
	private boolean d_forceAsExit = false;
	
	/**
	 * Starts true so that the first call to getSearchResult runs a search.
	 */
	private boolean d_doorSearchDirty = true;

	// Cached result of the search, if d_doorSearchDirty is not set.
	private SchematicDoor.SearchResult d_doorSearch = null;

	public DoorBuilder(EvdatorData data)
	{
		d_data = data;
	}

	public UnitDouble getMinWidth()
	{
		return d_minWidth;
	}

	public void setMinWidth(UnitDouble minWidth)
	{
		// When lock() returns false the setter leaves the value, the cache and the listeners
		// untouched; every setter below follows the same pattern.
		if (!lock())
			return;
		d_minWidth = minWidth;
		markSearchDirty();
		firePropChanged(WIDTH_CHANGED);
		release();
	}

	public UnitDouble getMaxWidth()
	{
		return d_maxWidth;
	}

	public void setMaxWidth(UnitDouble maxWidth)
	{
		if (!lock())
			return;
		d_maxWidth = maxWidth;
		markSearchDirty();
		firePropChanged(WIDTH_CHANGED);
		release();
	}

	public UnitDouble getMaxDepth()
	{
		return d_maxDepth;
	}

	public void setMaxDepth(UnitDouble maxDepth)
	{
		if (!lock())
			return;
		d_maxDepth = maxDepth;
		markSearchDirty();
		firePropChanged(DEPTH_CHANGED);
		release();
	}
	
	public boolean isForceAsExit()
	{
		return d_forceAsExit;
	}
	
	public void setForceAsExit(boolean forceAsExit)
	{
		if (!lock())
			return;
		d_forceAsExit = forceAsExit;
		markSearchDirty();
		firePropChanged(FORCEEXIT_CHANGED);
		release();
	}

	public UnitPoint3D getP1()
	{
		return d_p1;
	}

	public void setP1(UnitPoint3D p1)
	{
		if (!lock())
			return;
		d_p1 = p1;
		markSearchDirty();
		firePropChanged(LOC_CHANGED);
		release();
	}
	
	public UnitPoint3D getP2()
	{
		return d_p2;
	}

	public void setP2(UnitPoint3D p2)
	{
		if (!lock())
			return;
		d_p2 = p2;
		markSearchDirty();
		firePropChanged(LOC_CHANGED);
		release();
	}
	
	private void markSearchDirty()
	{
		d_doorSearchDirty = true;
		d_doorSearch = null;
	}

	/**
	 * A null result means no door was found. It is cached like any other result because
	 * d_doorSearchDirty is cleared either way, so a failed search is not repeated until an input
	 * changes.
	 */
	public SchematicDoor.SearchResult getSearchResult()
	{
		if (d_doorSearchDirty)
		{
			if (d_p2 == null)
			{
				d_doorSearch = SchematicDoor.findDoor(d_data, d_p1.getPoint3dValue(Geometry.LENGTH_UNIT),
					d_data.doorNameGen.getCurrentName(), d_forceAsExit,
					d_minWidth.getValue(Geometry.LENGTH_UNIT), d_maxWidth.getValue(Geometry.LENGTH_UNIT),
					0,
					d_maxDepth.getValue(Geometry.LENGTH_UNIT), d_maxEdgeAngle.getValue(SI.RADIAN), 0);
			}
			else
			{
				final Point3d p1 = d_p1.getPoint3dValue(Geometry.LENGTH_UNIT), p2 = d_p2
					.getPoint3dValue(Geometry.LENGTH_UNIT);
				// Two-point mode ignores the width, depth and force-exit settings and passes half
				// the span, e.g. points 2.0 length units apart give 1.0.
				d_doorSearch = SchematicDoor.findDoor(d_data, p1, p2, d_data.doorNameGen.getCurrentName(),
					d_maxEdgeAngle.getValue(SI.RADIAN), p1.distance(p2) * 0.5, 0);
			}
			d_doorSearchDirty = false;
		}
		return d_doorSearch;
	}

	public boolean isValidDoor()
	{
		return getSearchResult() != null;
	}

	public void addDoor(Component c)
	{
		// The operation inserts this result as captured here, not one recomputed when the
		// operation runs.
		final SchematicDoor.SearchResult searchResult = getSearchResult();
		if (searchResult != null)
		{
			final AMerlinOp op = new AMerlinOp() {
				@Override
				public void run(EvdatorApp app, EvdatorData md)
				{
					try (final EvdatorData.WriteLock lock = md.lockWrite())
					{
						Undo.begin(Intl.intl("New Door"));
						List<SchematicRoom> toClean = new ArrayList<>();
						addDoorToModel(md, searchResult, toClean::add);
						// The current name was baked into the found door, so once the name
						// advances the cache must be discarded or the next door would reuse the
						// old name.
						d_data.doorNameGen.nextName(); // Get the next door
													// name.
						markSearchDirty();
						// Rooms collected by the subtraction are cleaned only after the door is in
						// place.
						SchematicRoom.cleanup(md, toClean);
						Undo.end(md);
					}
				}

			};
			UIHook.run(c, "DoorBuilder.addDoor", op, UIHook.NO_WAIT_CURSOR);
		}
	}

	/**
	 * Wraps the door's geometry in an unnamed room so it can serve as the shape subtracted from
	 * the room it splits.
	 */
	private static SchematicRoom toRoom(SchematicDoor door)
	{
		final Model model = door.getDoorGeom().asModel();
		return new SchematicRoom("", model);
	}

	/**
	 * Add the door to the model. Assumes a writelock and an undo are already in
	 * effect.
	 */
	private static void addDoorToModel(EvdatorData data, SchematicDoor.SearchResult searchResult,
		Consumer<? super SchematicRoom> toClean)
	{
		// If the door is thick and both rooms are the same then this door will
		// cut the room in two. So disconnect the door and subtract its section
		// out of the room.
		if (!searchResult.door.isThin() && searchResult.door.getRoom1() == searchResult.door.getRoom2())
		{
			// Iterates over a copy because disconnecting changes the door's connection list.
			for (final ISchematicObj obj : new ArrayList<>(searchResult.door.getConnections()))
				searchResult.door.disconnectFrom(obj);
			final SchematicRoom subRoom = toRoom(searchResult.door);
			SubtractAction.subtract(EvdatorApp.getApp(), data, 0, toClean, subRoom);
		}
		// Runs for thin and thick doors alike; for a splitting door it runs after the door's
		// section has been subtracted.
		NewCompUtil.addSchematicComp(data, searchResult.door);
	}

}
