/*
 * An elevator door that can be switched off. While disabled it is hidden and refuses open spots
 * and connections to anything except an ElevatorRoom, so its link to the elevator room can remain.
 * When it is disconnected from an ordinary SchematicRoom it keeps that room, unless both of its
 * rooms are elevator rooms; ElevatorUtil can use the kept room to find the floor. The enabled
 * state is exposed as the ENABLED property, and a change to it fires a visibility and topology
 * event.
 */
package evdator.data.schematics.elevators;

import java.util.Set;

import javax.vecmath.Point3d;

import melvotra.geometry.LineSeg3D;
import melvotra.util.EventChannel;
import melvotra.util.Sets;

import evdator.data.EvdatorData;
import evdator.data.schematics.ISchematicObj;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.data.schematics.geom.SchematicDoor;
import evdator.data.schematics.geom.SchematicRoom;

public class ElevatorDoor extends SchematicDoor implements IElevatorComp
{
    static final long serialVersionUID = 234111234908734L;
    /**
     * The door's property types followed by ENABLED.
     */
    public static final Set<Object> PROP_TYPES = Sets.appendLHS(SchematicDoor.PROP_TYPES,
        EvdatorData.ENABLED);

    private boolean d_enabled = true;
    /**
     * The last ordinary room this door was disconnected from; it is set in disconnectFrom and
     * copied in restoreFrom.
     */
    private SchematicRoom d_disconnectedRoom;
    //========================================================================

    public ElevatorDoor(SchematicDoor door)
    {
        // The copy uses forceAsExit false and starts enabled, with no kept room.
        this(
            door.getName(), false,
            door.getRoom1(),
            door.getRoom2(),
            door.getEdge1(),
            door.getEdge2(),
            door.getBoundary());
    }
    //------------------------------------------------------------------------

    public ElevatorDoor(String name, boolean forceAsExit, ISchematicRoom comp1, ISchematicRoom comp2,
        LineSeg3D attachedEdge1, LineSeg3D attachedEdge2, Point3d[] boundary)
    {
        super(name, forceAsExit, comp1, comp2, attachedEdge1, attachedEdge2, boundary);
    }
    //========================================================================

    @Override
    public void restoreFrom(Object obj)
    {
        // Objects of any other type are ignored; the base state, the enabled flag and the kept
        // room are copied between pauseUpdates and resumeUpdates.
        if(!(obj instanceof ElevatorDoor))
            return;
        ElevatorDoor door = (ElevatorDoor)obj;

        pauseUpdates();
            super.restoreFrom(obj);
            d_enabled = door.isEnabled();
            d_disconnectedRoom = door.getDisconnectedRoom();
        resumeUpdates();
    }
    //------------------------------------------------------------------------

    /**A disabled door only offers open spots to elevator rooms.*/
    @Override
    public boolean hasOpenSpots(Class<? extends ISchematicObj> type)
    {
        if(!ElevatorRoom.class.isAssignableFrom(type))
            if(!isEnabled())
                return false;

        return super.hasOpenSpots(type);
    }
    //------------------------------------------------------------------------

    @Override
    public void connectTo(ISchematicObj obj)
    {
        if(!(obj instanceof ElevatorRoom))
            if(!isEnabled())
                return;

        super.connectTo(obj);
    }
    //------------------------------------------------------------------------

    @Override
    public void disconnectFrom(ISchematicObj obj)
    {
        // A door between two elevator rooms disconnects normally. Otherwise, for a door joining
        // elevator room E to room R, disconnectFrom(E) does nothing and disconnectFrom(R) stores R
        // and then disconnects.
        if((getRoom1() instanceof ElevatorRoom) && (getRoom2() instanceof ElevatorRoom))
        {
            //Nothing.
        }
        else
        {
            if(obj instanceof ElevatorRoom)
                return;
            else if(obj instanceof SchematicRoom)
                d_disconnectedRoom = (SchematicRoom)obj;
        }

        super.disconnectFrom(obj);
    }
    //------------------------------------------------------------------------

    @Override
    public void setWidth(double width) {}
    //========================================================================

    @Override
    public boolean isVisible()
    {
        // A disabled door is always hidden.
        return d_enabled && super.isVisible();
    }
    //------------------------------------------------------------------------

    @Override
    public boolean isEnabled()
    {
        return d_enabled;
    }
    //------------------------------------------------------------------------

    @Override
    public void setEnabled(boolean enabled)
    {
        if(enabled != d_enabled)
        {
            d_enabled = enabled;
            // Fires only on a real change; the event is tagged VISIBILITY, ENABLED and TOPOLOGY.
            changedEvt(EvdatorData.VISIBILITY, EvdatorData.ENABLED, EventChannel.EVT_GENERAL, EvdatorData.TOPOLOGY);
        }
    }
    //========================================================================

    @Override
    public boolean getModificationsAllowed()
    {
        return false;
    }
    //------------------------------------------------------------------------

    @Override
    public Set<Object> getPropTypes(int options)
    {
        return PROP_TYPES;
    }
    //------------------------------------------------------------------------

    @Override
    public Object getProperty(Object prop)
    {
        if(prop == EvdatorData.ENABLED)
            return isEnabled();

        return super.getProperty(prop);
    }
    //------------------------------------------------------------------------

    @Override
    public void setProperty(Object property, Object value)
    {
        // The value must be a Boolean; null fails when it is unboxed.
        if(property == EvdatorData.ENABLED)
            setEnabled((Boolean)value);
        else
            super.setProperty(property, value);
    }
    //========================================================================

    public SchematicRoom getDisconnectedRoom()
    {
        return d_disconnectedRoom;
    }
}
