/*
 * Finds the Floor that an object or an elevator room belongs to. A general object walks up its
 * parents in the domain hierarchy until it reaches a Floor or null. An elevator room is searched
 * through its doors instead: for each door it takes the rooms the door joins, other than the
 * elevator room itself, and optionally the door's kept disconnected room. It then walks each of
 * those rooms up to a Floor. The first floor found wins, checking doors in order and then rooms in
 * order.
 */
package evdator.data.schematics.elevators;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import evdator.data.EvdatorData;
import evdator.data.schematics.Floor;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.data.schematics.geom.SchematicRoom;

public class ElevatorUtil
{
    public static Floor getFloor(EvdatorData md, Object obj)
    {
        // The check at run time is needed because a call with static type Object picks this
        // overload even for an elevator room.
        if(obj instanceof ElevatorRoom)
            return getFloor(md, (ElevatorRoom)obj);

        while(obj != null &&
                  !(obj instanceof Floor))
            obj = md.hierarchy.getParent(obj);

        return (Floor)obj;
    }
    //------------------------------------------------------------------------

    /*Resolves the floor only through the door connections, not through composite
    parents. Returns null if no door leads to a floor.*/
    public static Floor getFloor(EvdatorData md, ElevatorRoom elevatorRoom)
    {
        return getFloor(md, elevatorRoom, false);
    }
    //------------------------------------------------------------------------

    public static Floor getFloor(EvdatorData md, ElevatorRoom room, boolean includeDisconnected)
    {
        for(ElevatorDoor door : room.getElevatorDoors())
        {
            Floor floor = getFloor(md, room, door, includeDisconnected);
            if(floor != null)
                return floor;
        }

        return null;
    }
    //------------------------------------------------------------------------

    public static Floor getFloor(EvdatorData md, ElevatorRoom elevatorRoom, ElevatorDoor door)
    {
        return getFloor(md, elevatorRoom, door, false);
    }
    //------------------------------------------------------------------------

    public static Floor getFloor(EvdatorData md, ElevatorRoom elevatorRoom, ElevatorDoor door,
    boolean includeDisconnected)
    {
        // The result of Arrays.asList is copied into an ArrayList because the fixed-size list
        // could not take the kept disconnected room.
        List<ISchematicRoom> connectedToDoor = new ArrayList<>(Arrays.asList(door.getConnectedComps()));

        if(includeDisconnected)
        {
            SchematicRoom disconnectedRoom = door.getDisconnectedRoom();
            if(disconnectedRoom != null)
                connectedToDoor.add(disconnectedRoom);
        }

        for(ISchematicRoom connRoom : connectedToDoor)
            if(connRoom != elevatorRoom)
            {
                Object parent = md.hierarchy.getParent(connRoom);

                while(parent != null &&
                          !(parent instanceof Floor))
                    parent = md.hierarchy.getParent(parent);

                if(parent != null)
                    return (Floor)parent;
            }

        return null;
    }
}
