/*
 * Models one building level as a geometry composite with an elevation (working Z), a storey
 * height, optional Z clipping bounds and a working geometry group that starts as the level itself.
 * Setters fire change events. Elevation, height and filter changes also invalidate the clipping
 * regions cached by the domain's FloorComposite. restoreFrom replays every setter inside a pause
 * so that listeners receive one batch. Custom serialization appends each deep ISchematicObj
 * member's topology after the default fields and reads it back in the same order.
 */
package evdator.data.schematics;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Objects;
import java.util.Set;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.units.UnitDouble;
import melvotra.util.Global;
import melvotra.util.Sets;

import evdator.Intl;
import evdator.data.Composite;
import evdator.data.GeomComposite;
import evdator.data.ICompElement;
import evdator.data.IRestorable;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.io.EvdatorOIS;
import evdator.util.MerlinUtil;

/**
 * A level in the building to be modeled.
 * 
 * @see FloorComposite
 * 
 */
public class Floor extends GeomComposite<ICompElement>
    implements ICompElement, IRestorable
{
    static final long serialVersionUID = 1L;

    /**
     * Event key sent to the old working group, this level and the new working group when the group
     * switches.
     */
    public static final Object WORKING_GROUP_CHANGED = "Floor.WORKING_GROUP_CHANGED";

    /**
     * Sentinels for an unset lower bound (bottom of this level) and an unset upper bound (top of
     * this level). Both hold NaN, so they are recognised only by identity (==), never by value.
     */
    public static final UnitDouble CURR_FLOOR = new UnitDouble(Double.NaN, SI.METER);
    public static final UnitDouble NEXT_FLOOR = new UnitDouble(Double.NaN, SI.METER);

    /**
     * Property keys handled by getProperty and setProperty, which compare them by identity.
     */
    public static final Object WORKING_Z = "Floor.WORKING_Z";
    public static final Object HEIGHT = "Floor.HEIGHT";
    public static final Object ZMIN_FILTER = "Floor.ZMIN_FILTER";
    public static final Object ZMAX_FILTER = "Floor.ZMAX_FILTER";

    /**
     * The parent's property keys plus visibility and this level's four keys; getPropTypes returns
     * this set for matching options.
     */
    public static final Set<Object> PROP_TYPES =
                            Sets.appendLHS(GeomComposite.PROP_TYPES, EvdatorData.VISIBILITY,
                             WORKING_Z, HEIGHT, ZMIN_FILTER, ZMAX_FILTER);    
            
    private UnitDouble d_defWorkingZ;
    private UnitDouble d_height;
    private UnitDouble d_zminFilter;
    private UnitDouble d_zmaxFilter;
    /**
     * Starts as this level itself and may later be set to any group, including null.
     */
    private GeomComposite<ICompElement> d_workingNavGroup;

    /**
     * Create a new level at the specified location.
     * 
     * @param defWorkingZ the position of the level on the Z-axis
     */
    public Floor(UnitDouble defWorkingZ) {
        this(null, defWorkingZ);
    }
    
    /**
     * Create a new level at the specified location.
     * 
     * @param name name of the level (normally null)
     * @param defWorkingZ the position of the level on the Z-axis
     */
    public Floor(String name, UnitDouble defWorkingZ) {
        super(name);
        d_defWorkingZ = defWorkingZ;
        // A new level starts 3 m tall, and both of its Z filter bounds start unset.
        d_height = new UnitDouble(3.0, SI.METER);
        d_workingNavGroup = this;
    }

    /**
     * Reconstructs parent/child/neighbor topology when loaded from disk.
     */
    private void readObject(ObjectInputStream in) throws IOException,
            ClassNotFoundException {
        // The default fields must be read first so that the deep member list exists before any
        // topology is read. Topology is read only from an EvdatorOIS. The records must come back
        // in the same member order that writeObject used.
        in.defaultReadObject();
        if (in instanceof EvdatorOIS) {
            for (ISchematicObj obj : getDeepMembers(ISchematicObj.class)) {
                obj.readTopology(in);
            }
        }
    }// readObject()

    /**
     * Writes parent/child/neighbor (level-local) topology to disk.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        // Writes one topology record for each deep ISchematicObj member, after the default fields,
        // whatever the stream type.
        for (ISchematicObj obj : getDeepMembers(ISchematicObj.class)) {
            obj.writeTopology(out);
        }
    }// writeObject()
    
    @Override
    public String getName() {
        String name = super.getName();
        // With no explicit name, a label is built from the elevation. It is converted to the
        // domain's length unit, or to metres when the level is not attached to an EvdatorData
        // domain.
        if (name == null) {
            EvdatorData md = (EvdatorData)getDomain();
            Unit lu = (md != null) ? md.getUnitSystem().getLength()
                    : SI.METER;
            name = String.format(Intl.intl("Level %s"), 
                        Global.format(d_defWorkingZ.convert(lu)));
        }
        return name;
    }
    
    /**
     * Returns the stored name without the generated fallback, so an unnamed level gives null.
     */
    public String getBaseName() {
        return super.getName();
    }

    /**
     * Sets the current active working collection for this level.
     * 
     * @param group Which geometry to consider "active"
     */
    public void setWorkingGeomGroup(GeomComposite<ICompElement> group) {
        // Setting the same group returns without events. Otherwise events go to the old group,
        // then this level, then the new group, all inside one pause.
        if (d_workingNavGroup == group) return;
        pauseUpdates();
        if (d_workingNavGroup != null) {
            d_workingNavGroup.changedEvt(WORKING_GROUP_CHANGED);
        }
        d_workingNavGroup = group;
        changedEvt(WORKING_GROUP_CHANGED);
        if (d_workingNavGroup != null) {
            d_workingNavGroup.changedEvt(WORKING_GROUP_CHANGED);
        }
        resumeUpdates();
    }

    /**
     * Return the mutable collection of geometry which is considered "active" 
     * (for the scene building style)
     * 
     */
    public GeomComposite<ICompElement> getWorkingGeomGroup() {
        return d_workingNavGroup;
    }

    public UnitDouble getWorkingZ() {
        return d_defWorkingZ;
    }
    
    public void setWorkingZ(UnitDouble workingZ) {
        d_defWorkingZ = workingZ;
        // Elevation decides where this level and the level below it are clipped, so the cached
        // regions must be rebuilt.
        invalidateClippingRegion();
        changedEvt();
    }
    
    public UnitDouble getHeight() {
        return d_height;
    }
    
    public void setHeight(UnitDouble height) {
        // Equal heights, including two nulls, return without events. The try/finally keeps pause
        // and resume balanced if a room's callback throws.
        if (Objects.equals(d_height, height)) return;
        pauseUpdates();
        try {
            d_height = height;
            invalidateClippingRegion();
            changedEvt();
            // Each room found under this level through flatten is told that the storey height
            // changed.
            for (ISchematicRoom r : flatten(ISchematicRoom.class)) {
                r.floorHeightChanged();
            }
        } finally {
            resumeUpdates();
        }
    }
    
    /**
     * Constraints on Z-levels to limit what can be shown in overarching conditions.
     * Will never return null; an unset bound is returned as "CURR_FLOOR" (the bottom of
     * the current floor) or "NEXT_FLOOR" (the top of the current floor).  Otherwise, the
     * elevation is returned.
     * 
     * @return an array with {zmin, zmax}
     */
    public UnitDouble[] getZFilter() {
        UnitDouble min = (d_zminFilter == null) ? CURR_FLOOR : d_zminFilter;
        UnitDouble max = (d_zmaxFilter == null) ? NEXT_FLOOR : d_zmaxFilter;
        return new UnitDouble[] {min, max};
    }
    
    public void setZFilter(UnitDouble zMin, UnitDouble zMax) {
        // Passing a sentinel back stores null, so values from getZFilter round-trip through
        // setZFilter and an unset bound stays unset.
        d_zminFilter = zMin == CURR_FLOOR ? null : zMin;
        d_zmaxFilter = zMax == NEXT_FLOOR ? null : zMax;
        invalidateClippingRegion();
        changedEvt();
    }
    
    private void invalidateClippingRegion() {
        // A level with no domain has no cache to clear.
        if (getDomain() != null) {
            ((EvdatorData)getDomain()).floors.invalidateClippingRegions();
        }
    }
    
    @Override
    public void restoreFrom(Object nn) {
        // The pause collapses the setters' events into one batch. The order of updates is group,
        // elevation, height, then filter.
        pauseUpdates();
        super.restoreFrom(nn);
        Floor floor = (Floor)nn;
        setWorkingGeomGroup(floor.getWorkingGeomGroup());
        setWorkingZ(floor.d_defWorkingZ);
        setHeight(floor.d_height);
        // Copying the filter through getZFilter and setZFilter stores unset bounds as null rather
        // than as the sentinels.
        UnitDouble[] filter = floor.getZFilter();
        setZFilter(filter[0], filter[1]);
        resumeUpdates();
    }
    
    @Override
    public Set<Object> getPropTypes(int options) {
        // When MerlinUtil.test passes for these options with 1, the extended set with this level's
        // keys is returned; otherwise the parent's set is returned.
        if (MerlinUtil.test(options, 1)) {
            return PROP_TYPES;
        } else {
            return super.getPropTypes(options);
        }
    }

    @Override
    public Object getProperty(Object property) {
        if (property == WORKING_Z) {
            return getWorkingZ();
        } else if (property == HEIGHT) {
            return getHeight();
        } else if (property == ZMIN_FILTER) {
            return getZFilter()[0];
        } else if (property == ZMAX_FILTER) {
            return getZFilter()[1];
        } else {
            return super.getProperty(property);
        }
    }

    @Override
    public <T> void setProperty(Object property, T value) {
        if (property == WORKING_Z) {
            setWorkingZ((UnitDouble)value);
        } else if (property == HEIGHT) {
            setHeight((UnitDouble)value);
        } else if (property == ZMIN_FILTER) {
            // Changing one bound keeps the other one as it is. An unset bound comes back as its
            // sentinel and is stored as null again.
            setZFilter((UnitDouble)value, getZFilter()[1]);
        } else if (property == ZMAX_FILTER) {
            setZFilter(getZFilter()[0], (UnitDouble)value);
        } else {
            super.setProperty(property, value);
        }
    }
    
    public void repairBrokenFloors(FloorComposite topFloorNode) {
        // Deep Floor members are copied first, so the moves below do not change the collection
        // being walked. Each nested level is detached from its parent inside this level and added
        // to topFloorNode. If no parent is found, a RuntimeException aborts the loop, and levels
        // moved earlier stay moved.
        Collection<Floor> brokenFloors = new ArrayDeque<>(getDeepMembers(Floor.class));
        for (Floor f : brokenFloors) {
            System.out.println("Moving level to Levels node: "+f.toString());
            Composite<ICompElement> parent = Composite.findParent(this, f);
            if (parent != null) {
                parent.remove(f);
                topFloorNode.add(f);
            } else {
                throw new RuntimeException("Unable to repair level grouping error.");
            }
        }
    }
    
    @Override
    public String toString() {
        // Uses getName, so an unnamed level prints its generated label.
        return String.format("Level[name=\"%s\", z=%s]", getName(), d_defWorkingZ.toString());
    }
    
}// Floor
