/*
 * A schematic room for one stop of an elevator, whose children are the elevator doors that lead
 * out of it. It connects to those doors when constructed, and it exposes the doors' properties
 * alongside its own through the Composite helpers. An unnamed room names itself after the floor
 * its doors lead to. Its connections include the parent elevator's discharge room as well as the
 * base ones. Cloning and restoring rebuild the door list and the door links together so the two
 * stay matched.
 */
package evdator.data.schematics.elevators;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.dependencies.SkipDep;
import melvotra.geometry.nmt.Model;
import melvotra.util.Global;
import melvotra.util.Sets;

import evdator.Intl;
import evdator.data.Composite;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;
import evdator.data.schematics.Floor;
import evdator.data.schematics.ISchematicObj;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.util.MerlinUtil;

public class ElevatorRoom extends SchematicRoom implements IElevatorComp
{
    static final long serialVersionUID = 723492347132409L;
    public static final Set<Object> PROP_TYPES = initPropTypes();

    /**
     * The doors owned by this room; the constructor, clone and restoreFrom keep this list in step
     * with the base connections and children.
     */
    @SkipDep
    private List<ElevatorDoor> d_doors;
    //========================================================================

    public ElevatorRoom(SchematicRoom room, Collection<ElevatorDoor> connectedDoors)
    {
        this(room.getName(), room.getModel(), connectedDoors);
    }
    //------------------------------------------------------------------------

    public ElevatorRoom(String name, Model geometry, Collection<ElevatorDoor> connectedDoors)
    {
        super(name, geometry);

        // The caller's collection is copied, so later changes to it do not reach the room.
        d_doors = new ArrayList<>(connectedDoors);

        for(ElevatorDoor door : connectedDoors)
            super.connectTo(door);
    }
    //========================================================================

    private static Set<Object> initPropTypes()
    {
        // Starts from the room's property types and drops ENABLED, so the room itself offers no
        // enabled switch.
        Set<Object> props = Sets.appendLHS(SchematicRoom.PROP_TYPES);

        props.remove(EvdatorData.ENABLED);

        return props;
    }
    //========================================================================

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
    }
    //------------------------------------------------------------------------

    @Override
    public void readTopology(ObjectInputStream ois) throws IOException, ClassNotFoundException
    {
        super.readTopology(ois);

        // After the topology is read, an empty door list is rebuilt from the base doors that are
        // ElevatorDoor instances.
        if(d_doors.isEmpty())
            d_doors = new ArrayList<>(MerlinUtil.filter(getDoors(), ElevatorDoor.class));
    }
    //========================================================================

    @Override
    public String getName()
    {
        String name = super.getName();

        // An unnamed room becomes "Level " followed by the floor's working Z in the domain's
        // length unit, formatted by Global.format; with no domain or no floor it becomes
        // "<Disconnected Level>".
        if(name == null)
        {
            EvdatorData md = (EvdatorData)getDomain();

            if(md != null)
            {
                // The floor is found only through the door connections.
                Floor floor = ElevatorUtil.getFloor((EvdatorData)getDomain(), this);
                if(floor != null)
                {
                    Unit lu = (md != null ? md.getUnitSystem().getLength() : SI.METER);
                    return String.format(Intl.intl("Level %s"), Global.format(floor.getWorkingZ().convert(lu)));
                }
            }

            return Intl.intl("<Disconnected Level>");
        }

        return name;
    }
    //------------------------------------------------------------------------

    @Override
    public ElevatorRoom clone()
    {
        return clone(true, true, null);
    }
    //------------------------------------------------------------------------

    @Override
    public ElevatorRoom clone(boolean deep, boolean cloneGeom, Map<IMerlinObj, IMerlinObj> cloneMap)
    {
        ElevatorRoom clone = (ElevatorRoom)super.clone(deep, cloneGeom, cloneMap);

        // A deep clone copies each door, records the old-to-new mapping when a map is given, and
        // links the clone to the new doors; a shallow clone shares the same door objects in a new
        // list.
        if(deep)
        {
            clone.d_doors = new ArrayList<>(d_doors.size());

            for(ElevatorDoor door : d_doors)
            {
                ElevatorDoor newDoor = (ElevatorDoor)door.clone();

                if(cloneMap != null)
                    cloneMap.put(door, newDoor);

                clone.d_doors.add(newDoor);
                clone.connectTo(newDoor);
            }
        }
        else
            clone.d_doors = new ArrayList<>(d_doors);

        return clone;
    }
    //------------------------------------------------------------------------

    @Override
    public Object getRestoreObj()
    {
        // The restore snapshot is shallow, sharing the door objects, while the geometry is cloned.
        return clone(false, true, null);
    }
    //------------------------------------------------------------------------

    @Override
    public void restoreFrom(Object obj)
    {
        if(!(obj instanceof ElevatorRoom))
            return;
        ElevatorRoom er = (ElevatorRoom)obj;

        pauseUpdates();
            // Old doors are unlinked and removed as children before the base restore, and the
            // source's doors are linked and added after it; all of this happens while updates are
            // paused.
            for(ElevatorDoor oldDoor : getElevatorDoors())
            {
                disconnectFrom(oldDoor);
                removeChild(oldDoor);
            }

            super.restoreFrom(obj);

            for(ElevatorDoor door : er.getElevatorDoors())
            {
                connectTo(door);
                addChild(door);
            }

            d_doors = new ArrayList<>(er.getElevatorDoors());
        resumeUpdates();
    }
    //========================================================================

    public Collection<ElevatorDoor> getElevatorDoors()
    {
        // A read-only view: callers cannot change the list, but they see later changes to it.
        return Collections.unmodifiableCollection(d_doors);
    }
    //========================================================================

    @Override
    public boolean getModificationsAllowed()
    {
        return false;
    }
    //------------------------------------------------------------------------

    @Override
    public Collection<? extends IMerlinObj> getChildren()
    {
        return getElevatorDoors();
    }
    //------------------------------------------------------------------------

    @Override
    public Set<Object> getPropTypes(int options)
    {
        // Option bit 1 asks for the room's own property types only; otherwise the types gathered
        // from the doors by Composite.getPropTypes come first, followed by the room's own.
        if(MerlinUtil.test(options, 1))
            return PROP_TYPES;

        Set<Object> propTypes = Composite.getPropTypes(options, d_doors);

        propTypes = new LinkedHashSet<>(propTypes);
        propTypes.addAll(getPropTypes(1));

        return propTypes;
    }
    //------------------------------------------------------------------------

    @Override
    public Object getProperty(Object property)
    {
        // The room's own properties are read from the base; all others are delegated to the doors.
        Set<Object> localTypes = getPropTypes(1);
        if(localTypes.contains(property))
            return super.getProperty(property);

        return Composite.getProperty(property, d_doors);
    }
    //------------------------------------------------------------------------

    @Override
    public void setProperty(Object property, Object value)
    {
        Set<Object> localTypes = getPropTypes(1);
        if(localTypes.contains(property))
            super.setProperty(property, value);
        else
            Composite.setProperty(property, value, d_doors);
    }
    //========================================================================

    @Override
    public Collection<? extends ISchematicObj> getConnections()
    {
        // A new list is built on each call, so adding to it does not change the room; the parent
        // must be an Elevator, or the cast fails.
        List<ISchematicObj> erTop = new ArrayList<>();
        erTop.addAll(super.getConnections());

        //Also connected to the discharge room of the owning elevator.
        Elevator parentElevator = (Elevator)getParent();

        if(parentElevator != null)
            erTop.add(parentElevator.getDischargeRoom());

        return erTop;
    }
}
