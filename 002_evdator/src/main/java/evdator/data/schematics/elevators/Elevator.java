package evdator.data.schematics.elevators;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;

import melvotra.geometry.AABox;
import melvotra.geometry.objs.Mesh;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayProps;
import melvotra.scene3d.geom.PropsBuilder;
import melvotra.units.UnitDouble;
import melvotra.util.Sets;
import melvotra.util.TypeFilter;

import evdator.data.Composite;
import evdator.data.EvdatorData;
import evdator.data.GeomComposite;
import evdator.data.ICompElement;
import evdator.data.schematics.Floor;
import evdator.geom.Geometry;
import evdator.geom.IMerlinDispProps;
import evdator.geom.IMerlinGeomSrc;
import evdator.unitsystem.SIUS;
import evdator.unitsystem.UnitSystem;

/**
 * An elevator: its levels ({@link ElevatorRoom}s, each with the {@link ElevatorDoor}s that open onto a level
 * of the building), the discharge level occupants are taken to, the level the car waits at, per level timing
 * ({@link LevelData}) and the car's properties. It shows as the line its car travels along.
 */
public class Elevator extends GeomComposite<IElevatorComp> implements IMerlinGeomSrc
{
	private static final long serialVersionUID = 1L;

	public static final Object PROP_NOMINAL_LOAD = "Elevator.NOMINAL_LOAD";
	public static final Object PROP_OPEN_DELAY = "Elevator.OPEN_DELAY";
	public static final Object PROP_CLOSE_DELAY = "Elevator.CLOSE_DELAY";
	public static final Object PROP_DISCHARGE_FLOOR = "Elevator.DISCHARGE_FLOOR";
	public static final Object PROP_INIT_FLOOR = "Elevator.INIT_FLOOR";
	/** the floors served first (a List of Floor), top-down; empty for the default order */
	public static final Object PROP_FLOOR_PRIORITY = "Elevator.FLOOR_PRIORITY";
	/** the timing of each floor (a Map of Floor to LevelData) */
	public static final Object PROP_LEVEL_DATA = "Elevator.LEVEL_DATA";
	/** the floors the elevator has a level on (a Set of Floor); read only */
	public static final Object PROP_SERVABLE_FLOORS = "Elevator.SERVABLE_FLOORS";
	public static final Object PROP_CALL_DISTANCE = "Elevator.CALL_DISTANCE";
	public static final Object PROP_DOUBLE_DECK = "Elevator.DOUBLE_DECK";

	public static final Set<Object> PROP_TYPES = Sets.appendLHS(GeomComposite.PROP_TYPES, PROP_NOMINAL_LOAD,
		PROP_OPEN_DELAY, PROP_CLOSE_DELAY, PROP_DISCHARGE_FLOOR, PROP_INIT_FLOOR, PROP_FLOOR_PRIORITY, PROP_LEVEL_DATA,
		PROP_SERVABLE_FLOORS, PROP_CALL_DISTANCE, PROP_DOUBLE_DECK);

	/** how far from its door an occupant may call the elevator */
	public static final UnitDouble DEFAULT_ELEVATOR_CALL_DIST = new UnitDouble(2.0, SI.METER);

	/** floor area of the car taken by one person */
	private static final double AREA_PER_PERSON = 0.2;

	private static final Predicate<ICompElement> s_filter = new TypeFilter(ElevatorRoom.class);

	private ElevatorRoom d_dischargeRoom;
	private ElevatorRoom d_initRoom;
	private Map<ElevatorRoom, LevelData> d_levelData = new LinkedHashMap<>();
	private List<ElevatorRoom> d_levelPriority = new ArrayList<>();
	private UnitDouble d_nominalLoad = new UnitDouble(10, SIUS.unit(UnitSystem.PERSONS));
	private UnitDouble d_openDelay = new UnitDouble(5, SI.SECOND);
	private UnitDouble d_closeDelay = new UnitDouble(2, SI.SECOND);
	private UnitDouble d_callDistance = DEFAULT_ELEVATOR_CALL_DIST;
	private boolean d_doubleDeck;

	public Elevator(String name)
	{
		super(name);
	}

	/**
	 * @param area the floor area of the car
	 * @param decks the number of decks
	 * @return the number of people a full load holds
	 */
	public static double getNominalLoad(UnitDouble area, int decks)
	{
		return area.getValue(Geometry.AREA_UNIT) / AREA_PER_PERSON * decks;
	}

	/** The timing of an elevator at one floor. */
	public static class LevelData implements Serializable
	{
		private static final long serialVersionUID = 1L;

		public final UnitDouble openTime, closeTime, pickupTime, dischargeTime, delay;

		/**
		 * @param pickupTime travel time from the discharge floor to this floor
		 * @param dischargeTime travel time from this floor to the discharge floor
		 * @param delay extra time the car waits at this floor
		 */
		public LevelData(UnitDouble openTime, UnitDouble closeTime, UnitDouble pickupTime, UnitDouble dischargeTime,
			UnitDouble delay)
		{
			this.openTime = openTime;
			this.closeTime = closeTime;
			this.pickupTime = pickupTime;
			this.dischargeTime = dischargeTime;
			this.delay = delay;
		}

		@Override
		public boolean equals(Object obj)
		{
			return obj instanceof LevelData ld && Objects.equals(openTime, ld.openTime)
				&& Objects.equals(closeTime, ld.closeTime) && Objects.equals(pickupTime, ld.pickupTime)
				&& Objects.equals(dischargeTime, ld.dischargeTime) && Objects.equals(delay, ld.delay);
		}

		@Override
		public int hashCode()
		{
			return Objects.hash(openTime, closeTime, pickupTime, dischargeTime, delay);
		}
	}

	// ==== levels ====

	@Override
	public Predicate<ICompElement> getFilter()
	{
		return s_filter;
	}

	/** Takes levels only; the first one becomes the discharge and initial level. */
	@Override
	public void add(ICompElement obj)
	{
		if (!(obj instanceof ElevatorRoom room))
			return;
		super.add(obj);
		if (d_dischargeRoom == null)
			d_dischargeRoom = room;
		if (d_initRoom == null)
			d_initRoom = room;
	}

	@Override
	public Composite<?> newGroup(String name)
	{
		return null;
	}

	/** @return the floor the level opens onto, or null */
	private Floor floorOf(ElevatorRoom room)
	{
		EvdatorData md = getDomain();
		return md == null || room == null ? null : ElevatorUtil.getFloor(md, room);
	}

	/** @return the level opening onto the floor, or null */
	private ElevatorRoom levelOn(Floor floor)
	{
		for (ElevatorRoom room : getMembers(ElevatorRoom.class))
			if (floor != null && floorOf(room) == floor)
				return room;
		return null;
	}

	/** The elevator is in use if a door of it is. */
	public boolean isEnabled()
	{
		return getDeepMembers(ElevatorDoor.class).stream().anyMatch(ElevatorDoor::isEnabled);
	}

	public ElevatorRoom getDischargeRoom()
	{
		return d_dischargeRoom;
	}

	public void setDischargeRoom(ElevatorRoom room)
	{
		d_dischargeRoom = room;
		changedEvt(PROP_DISCHARGE_FLOOR);
	}

	public Floor getDischargeFloor()
	{
		return floorOf(d_dischargeRoom);
	}

	public ElevatorRoom getInitRoom()
	{
		return d_initRoom;
	}

	public void setInitRoom(ElevatorRoom room)
	{
		d_initRoom = room;
		changedEvt(PROP_INIT_FLOOR);
	}

	/** @return the levels served first, in order (empty for the default top-down order) */
	public List<ElevatorRoom> getLevelPriority()
	{
		return Collections.unmodifiableList(d_levelPriority);
	}

	public void setLevelPriority(List<ElevatorRoom> priority)
	{
		d_levelPriority = new ArrayList<>(priority);
		changedEvt(PROP_FLOOR_PRIORITY);
	}

	/** @return the floors the levels open onto */
	public Set<Floor> getServableFloors()
	{
		Set<Floor> floors = new LinkedHashSet<>();
		for (ElevatorRoom room : getMembers(ElevatorRoom.class))
		{
			Floor floor = floorOf(room);
			if (floor != null)
				floors.add(floor);
		}
		return floors;
	}

	/** @return the timing of the level, or null if it has none */
	public LevelData getLevelData(ElevatorRoom room)
	{
		return d_levelData.get(room);
	}

	/** Sets (or with null, removes) the timing of the level. */
	public void setLevelData(ElevatorRoom room, LevelData data)
	{
		if (data == null)
			d_levelData.remove(room);
		else
			d_levelData.put(room, data);
		changedEvt(PROP_LEVEL_DATA);
	}

	/** @return the timing by the floor each level opens onto */
	public Map<Floor, LevelData> getLevelData()
	{
		Map<Floor, LevelData> result = new LinkedHashMap<>();
		for (ElevatorRoom room : getMembers(ElevatorRoom.class))
		{
			Floor floor = floorOf(room);
			if (floor != null)
				result.put(floor, d_levelData.get(room));
		}
		return result;
	}

	/** Sets the timing of each level from that of its floor; levels whose floor has none lose theirs. */
	public void setLevelData(Map<Floor, LevelData> data)
	{
		Map<ElevatorRoom, LevelData> levels = new LinkedHashMap<>();
		for (ElevatorRoom room : getMembers(ElevatorRoom.class))
		{
			LevelData ld = data.get(floorOf(room));
			if (ld != null)
				levels.put(room, ld);
		}
		d_levelData = levels;
		changedEvt(PROP_LEVEL_DATA);
	}

	// ==== properties ====

	@Override
	public Set<Object> getPropTypes(int options)
	{
		if ((options & PROPS_LOCAL) != 0)
			return PROP_TYPES;
		Set<Object> types = new LinkedHashSet<>(PROP_TYPES);
		types.addAll(super.getPropTypes(options));
		return types;
	}

	@Override
	public Object getProperty(Object key)
	{
		if (key == PROP_NOMINAL_LOAD)
			return d_nominalLoad;
		if (key == PROP_OPEN_DELAY)
			return d_openDelay;
		if (key == PROP_CLOSE_DELAY)
			return d_closeDelay;
		if (key == PROP_DISCHARGE_FLOOR)
			return getDischargeFloor();
		if (key == PROP_INIT_FLOOR)
			return floorOf(d_initRoom);
		if (key == PROP_FLOOR_PRIORITY)
		{
			List<Floor> floors = new ArrayList<>();
			for (ElevatorRoom room : d_levelPriority)
				floors.add(floorOf(room));
			return floors;
		}
		if (key == PROP_LEVEL_DATA)
			return getLevelData();
		if (key == PROP_SERVABLE_FLOORS)
			return getServableFloors();
		if (key == PROP_CALL_DISTANCE)
			return d_callDistance;
		if (key == PROP_DOUBLE_DECK)
			return d_doubleDeck;
		return super.getProperty(key);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <V> void setProperty(Object key, V value)
	{
		if (key == PROP_NOMINAL_LOAD)
			d_nominalLoad = (UnitDouble) value;
		else if (key == PROP_OPEN_DELAY)
			d_openDelay = (UnitDouble) value;
		else if (key == PROP_CLOSE_DELAY)
			d_closeDelay = (UnitDouble) value;
		else if (key == PROP_CALL_DISTANCE)
			d_callDistance = (UnitDouble) value;
		else if (key == PROP_DOUBLE_DECK)
			d_doubleDeck = (Boolean) value;
		else if (key == PROP_DISCHARGE_FLOOR)
		{
			setDischargeRoom(levelOn((Floor) value));
			return;
		}
		else if (key == PROP_INIT_FLOOR)
		{
			setInitRoom(levelOn((Floor) value));
			return;
		}
		else if (key == PROP_FLOOR_PRIORITY)
		{
			List<ElevatorRoom> rooms = new ArrayList<>();
			for (Floor floor : (List<Floor>) value)
			{
				ElevatorRoom room = levelOn(floor);
				if (room != null)
					rooms.add(room);
			}
			setLevelPriority(rooms);
			return;
		}
		else if (key == PROP_LEVEL_DATA)
		{
			setLevelData((Map<Floor, LevelData>) value);
			return;
		}
		else
		{
			if (key != PROP_SERVABLE_FLOORS) // read only
				super.setProperty(key, value);
			return;
		}
		changedEvt(key);
	}

	// ==== copy and restore ====

	/** A copy of the elevator's settings without its levels (they are copied and added by the caller). */
	@Override
	public Elevator clone()
	{
		Elevator clone = copy();
		clone.clear();
		clone.d_dischargeRoom = null;
		clone.d_initRoom = null;
		clone.d_levelData = new LinkedHashMap<>();
		clone.d_levelPriority = new ArrayList<>();
		return clone;
	}

	private Elevator copy()
	{
		Elevator copy = (Elevator) super.clone();
		copy.d_levelData = new LinkedHashMap<>(d_levelData);
		copy.d_levelPriority = new ArrayList<>(d_levelPriority);
		return copy;
	}

	/** A copy with the same levels and settings. */
	@Override
	public Object getRestoreObj()
	{
		return copy();
	}

	@Override
	public void restoreFrom(Object obj)
	{
		if (!(obj instanceof Elevator src))
			return;
		pauseUpdates();
		super.restoreFrom(obj);
		d_dischargeRoom = src.d_dischargeRoom;
		d_initRoom = src.d_initRoom;
		d_levelData = new LinkedHashMap<>(src.d_levelData);
		d_levelPriority = new ArrayList<>(src.d_levelPriority);
		d_nominalLoad = src.d_nominalLoad;
		d_openDelay = src.d_openDelay;
		d_closeDelay = src.d_closeDelay;
		d_callDistance = src.d_callDistance;
		d_doubleDeck = src.d_doubleDeck;
		changedEvt();
		resumeUpdates();
	}

	// ==== geometry ====

	/** The line the car travels along: up the middle of the levels, from the lowest to the highest. */
	@Override
	public IGeomNode getGeom()
	{
		AABox box = new AABox();
		for (ElevatorRoom room : getMembers(ElevatorRoom.class))
			box.add(room.getBounds());
		if (!box.isValid())
			return GeomNodeUtil.EMPTY_NODE;
		Point3d c = box.getCenter();
		Point3d[] pts = {new Point3d(c.x, c.y, box.getMinZ()), new Point3d(c.x, c.y, box.getMaxZ())};
		return GeomNodeUtil.newNode(new Mesh(pts, new int[] {0, 1}, Mesh.TYPE_LINES));
	}

	/** The travel line follows the levels, which are moved themselves: there is nothing to set. */
	@Override
	public void setGeom(IGeomNode geom)
	{
	}

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props)
	{
		IGeomNode geom = getGeom();
		if (!(props instanceof IMerlinDispProps mprops) || geom.getNumPrims(7) == 0)
			return DisplayGeom.EMPTY;
		PropsBuilder pb = new PropsBuilder();
		pb.add(mprops.getEdgeProps(this, IMerlinDispProps.SchematicType.BOUNDARY, null, 1f), geom.getNumPrims(7));
		return new DisplayGeom(geom, pb);
	}

	@Override
	public AABox getBounds()
	{
		AABox box = new AABox();
		for (ElevatorRoom room : getMembers(ElevatorRoom.class))
			box.add(room.getBounds());
		return box.isValid() ? box : null;
	}
}
