/*
 * Holds the model's levels, tracks the active one and derives vertical clipping regions for each
 * level. It recreates a default level at elevation 0 when a removal or reset would leave it empty.
 * When the active level is removed, the first remaining member becomes active. add, remove and the
 * Floor setters drop the cached regions. The next getClippingRegion or getClippingRegions call
 * rebuilds the whole map, turning each level's Z filter into a ConvexHull of at most two
 * horizontal planes.
 */
package evdator.data.schematics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.geometry.ConvexHull;
import melvotra.geometry.Plane3d;
import melvotra.units.UnitDouble;
import melvotra.util.TypeFilter;
import melvotra.util.theUtil;

import evdator.Intl;
import evdator.data.Composite;
import evdator.data.ICompElement;
import evdator.geom.Geometry;

/**
 * Styled composite that primarily contains Levels.
 * 
 *
 */
public class FloorComposite extends Composite<Floor> {
    static final long serialVersionUID = 1L;

    public static final Object ACTIVE_FLOOR_CHANGED = "FloorComposite.ACTIVE_FLOOR_CHANGED";
    /**
     * Margin added around each clipping slab in Geometry.LENGTH_UNIT. It widens the region
     * slightly beyond each bounding elevation.
     */
    private static final double GEOM_TOL = 1e-4;
    private static final Predicate<ICompElement> s_filter =
        new TypeFilter(Floor.class);
    
    private Floor d_activeFloor;
    /**
     * Cache keyed by Floor identity. null means stale, and as a transient field it is also null
     * after deserialization, so it is rebuilt lazily.
     */
    private transient Map<Floor, ConvexHull> d_clippingRegions;
    
    public FloorComposite() {
        super(Intl.intl("Levels"));
        addDefFloor();
    }
    
    @Override
    public void restoreFrom(Object obj) {
        pauseUpdates();
        super.restoreFrom(obj);
        // Activation goes through setActive so that the previous and new active levels both
        // receive events.
        setActive(((FloorComposite)obj).d_activeFloor);
        resumeUpdates();
    }

        /*
         * Makes sure a level exists, so that users can always rely on it.
         */
    private void addDefFloor() {
        Floor floor = new Floor(new UnitDouble(0, SI.METER));
        pauseUpdates();
        add(floor);
        // Only the sole member becomes active, so adding a default level to a non-empty composite
        // keeps the current active level.
        if (getMembers().size() == 1) {
            setActive(floor);
        }
        resumeUpdates();
    }
    
    @Override
    public Predicate<ICompElement> getFilter() {
        return s_filter;
    } //getFilter()
    
    @Override
    public FloorComposite newGroup(String name) {
        return null;
    }
    
    @Override
    public void add(ICompElement obj) {
        pauseUpdates();
        super.add(obj);
        invalidateClippingRegions();
        resumeUpdates();
    }
    
    @Override
    public boolean remove(ICompElement obj) {
        pauseUpdates();
        boolean result = super.remove(obj);
        if (result) {
                //  Make sure a floor exists at all times.
            if (getMembers().isEmpty()) {
                addDefFloor();
            } else if (d_activeFloor == obj) {
                setActive((Floor)getMembers().iterator().next());
            }
            invalidateClippingRegions();
        }
        resumeUpdates();
        return result;
    }
    
    public Floor getActive() {
        return d_activeFloor;
    }
    
    public void setActive(Floor floor) {
        // Setting the same level returns without events. Otherwise the old level, the new level
        // and then this composite each receive ACTIVE_FLOOR_CHANGED.
        if (floor == d_activeFloor) return;
        pauseUpdates();
        if (d_activeFloor != null) {
            d_activeFloor.changedEvt(ACTIVE_FLOOR_CHANGED);
        }
        d_activeFloor = floor;
        if (d_activeFloor != null) {
            d_activeFloor.changedEvt(ACTIVE_FLOOR_CHANGED);
        }
        changedEvt(ACTIVE_FLOOR_CHANGED);
        resumeUpdates();
    }

    public Floor getFloor(UnitDouble loc) {
        for (Floor floor : getMembers(Floor.class)) {
            // Linear scan with a fixed tolerance of 1e-6 on the elevation; returns null when no
            // level matches.
            if (floor.getWorkingZ().epsilonEquals(loc, 1e-6)) {
                return floor;
            }
        }
        return null;
    }
    
    /**
     * Get the levels surrounding a certain elevation
     * 
     * @param loc
     * @return [current_level, [next_higher_level]]
     */
    public Floor[] getSurroundingFloors(UnitDouble loc) {
        return getSurroundingFloors(loc, 1e-6);
    }
    
    /**
     * Precondition: the members iterate in ascending working Z, because a binary search runs over
     * them. The members must also be non-empty, which is checked only by assert.
     */
    public Floor[] getSurroundingFloors(UnitDouble loc, double tol) {
        List<Floor> floors = new ArrayList<Floor>(getMembers(Floor.class));
        assert !floors.isEmpty();
        
        int ix = Collections.binarySearch(floors, loc, new Comparator<Object>() {
            @Override
            public int compare(Object o1, Object o2) {
                Floor floor = (Floor)o1;
                UnitDouble v = (UnitDouble)o2;
                double v1 = floor.getWorkingZ().getValue(Geometry.LENGTH_UNIT);
                double v2 = v.getValue(Geometry.LENGTH_UNIT);
                return theUtil.compare(v1, v2, tol);
            }
        });
        if (ix < 0) {
            // A miss returns -(insertion point)-1, and -ix-2 turns that into the index of the
            // highest level below loc. With levels at 0, 3 and 6 and loc 4, the insertion point is
            // 2, ix becomes -3 and then 1, giving [3, 6]. With loc -1, ix becomes -1, giving
            // [null, 0]. With loc 7, ix becomes 2, giving [6, null].
            ix = -ix-2;
        }
        if (ix < 0) {
            return new Floor[] { null, floors.get(0) };
        } else if (ix == floors.size()-1) {
            return new Floor[] { floors.get(ix), null };
        } else {
            return new Floor[] { floors.get(ix), floors.get(ix+1) };
        }
    }
    
    /**
     * Overload of restoreFrom(Object); Java selects it only when the argument's static type is a
     * Composite.
     */
    public void restoreFrom(Composite<?> nn) {
        if (!(nn instanceof FloorComposite)) {
            return;
        }
        pauseUpdates();
        
            // Fix where the user attached a floor as a child of another floor
        Collection<Floor> floors = new ArrayList<Floor>(nn.getMembers(Floor.class));
        for (Floor f : floors) {
            // Levels nested under other levels are first moved to the top of nn itself, which
            // mutates the source before its members are copied here.
            f.repairBrokenFloors((FloorComposite)nn);
        }
        // If nn has no members, this composite is left empty; no default level is added on this
        // path.
        super.clear();
        addAll(nn.getMembers());
        
        setActive(((FloorComposite)nn).d_activeFloor);
        resumeUpdates();
    }
    
    public void reset() {
        pauseUpdates();
        clear();
        addDefFloor();
        resumeUpdates();
    }
    
    private void generateClippingRegions() {
        if (d_clippingRegions != null) return;
        d_clippingRegions = new IdentityHashMap<Floor, ConvexHull>();
        Collection<Floor> floors = getMembers(Floor.class);
        Unit lu = Geometry.LENGTH_UNIT;
        
            // Get all floor levels if necessary
        UnitDouble floorLocs[] = null;
        for (Floor floor : floors) {
            UnitDouble[] zfilter = floor.getZFilter();
            // The sorted list of all elevations is built only when at least one level has an unset
            // bound, because only those bounds need their neighbours' elevations.
            if (zfilter[0] == Floor.CURR_FLOOR || zfilter[1] == Floor.NEXT_FLOOR) {
                Collection<Floor> allFloors = getMembers(Floor.class);
                floorLocs = new UnitDouble[allFloors.size()];
                int ix = 0;
                for (Floor floor1 : allFloors) {
                    floorLocs[ix++] = floor1.getWorkingZ();
                }
                Arrays.sort(floorLocs);
                break;
            }
        }

        for (Floor floor : floors) {
            UnitDouble[] zfilter = floor.getZFilter();
            UnitDouble minz = zfilter[0];
            UnitDouble maxz = zfilter[1];
            if (minz == Floor.CURR_FLOOR || maxz == Floor.NEXT_FLOOR) {
                assert floorLocs != null;
                int locix = Arrays.binarySearch(floorLocs, floor.getWorkingZ());
                assert locix >= 0 && locix < floorLocs.length;
        
                // An unset lower bound becomes the level's own elevation, except on the lowest
                // level, which stays unbounded below. An unset upper bound becomes the next
                // level's elevation, except on the top level. With levels at 0, 3 and 6 and
                // nothing set, the level at 3 is clipped to 3 and 6, and the level at 0 has only
                // an upper plane at 3.
                if (minz == Floor.CURR_FLOOR && locix > 0) {
                    minz = floorLocs[locix];
                }
                if (maxz == Floor.NEXT_FLOOR && locix < floorLocs.length-1) {
                    maxz = floorLocs[locix+1];
                }
            }
            ArrayList<Plane3d> planes = new ArrayList<Plane3d>(2);
            // Planes are built only for resolved bounds, at minz - GEOM_TOL and maxz + GEOM_TOL. A
            // hull with no planes leaves the level unclipped in Z.
            if (minz != Floor.CURR_FLOOR) {
                planes.add(new Plane3d(0, 0, -1, minz.getValue(lu) - GEOM_TOL));
            }
            if (maxz != Floor.NEXT_FLOOR) {
                planes.add(new Plane3d(0, 0, 1, -maxz.getValue(lu) + GEOM_TOL));
            }
            d_clippingRegions.put(floor, new ConvexHull(planes));
        }
        
    }
    
    public ConvexHull[] getClippingRegions(Floor... floors) {
        generateClippingRegions();
        ConvexHull[] hulls = new ConvexHull[floors.length];
        for (int m=0; m < floors.length; m++) {
            Floor floor = floors[m];
            ConvexHull ch = d_clippingRegions.get(floor);
            // Only assert guards a floor that is not a member; with assertions disabled, its slot
            // is null.
            assert ch != null;
            hulls[m] = ch;
        }
        return hulls;
    }
    
    public ConvexHull getClippingRegion(Floor floor) {
        generateClippingRegions();
        ConvexHull ch = d_clippingRegions.get(floor);
        assert ch != null;
        return ch;
    }
    
    /**
     * Computed on demand without the cache. Neighbours come from member iteration order rather
     * than sorting, and a lower bound set to the level's own elevation is skipped for the first
     * member.
     */
    public ConvexHull getSingleFloorClippingRegion(Floor floor) {
        UnitDouble[] zfilter = floor.getZFilter();
        UnitDouble minz = zfilter[0];
        UnitDouble maxz = zfilter[1];
        if (minz == Floor.CURR_FLOOR || maxz == Floor.NEXT_FLOOR) {
            int ix = 0;
            for (Iterator<Floor> floorIt = getMembers(Floor.class).iterator(); floorIt.hasNext(); ) {
                Floor f = floorIt.next();
                if (f == floor) {
                    if (minz == Floor.CURR_FLOOR && ix > 0) {
                        minz = floor.getWorkingZ();
                    }
                    if (maxz == Floor.NEXT_FLOOR && floorIt.hasNext()) {
                        Floor next = floorIt.next();
                        maxz = next.getWorkingZ();
                    }
                    break;
                }
                ix++;
            }
        }
        
        ArrayList<Plane3d> planes = new ArrayList<Plane3d>(2);
        if (minz != Floor.CURR_FLOOR) {
            planes.add(new Plane3d(0, 0, -1, minz.getValue(Geometry.LENGTH_UNIT) - GEOM_TOL));
        }
        if (maxz != Floor.NEXT_FLOOR) {
            planes.add(new Plane3d(0, 0, 1, -maxz.getValue(Geometry.LENGTH_UNIT) + GEOM_TOL));
        }
        // With both bounds unresolved, a hull is built from an empty plane array.
        return planes.isEmpty() ? new ConvexHull(new Plane3d[0]) : new ConvexHull(planes);
    }
    
    /**
     * Only marks the cache stale; the work happens in generateClippingRegions on the next lookup.
     */
    protected void invalidateClippingRegions() {
        d_clippingRegions = null;
    }
    
}//FloorComposite
