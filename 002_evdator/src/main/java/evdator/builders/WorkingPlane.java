package evdator.builders;

import org.jscience.physics.units.SI;

import melvotra.units.UnitDouble;
import melvotra.util.EventChannel;
import melvotra.util.Events;
import melvotra.util.IEventObserver;

import evdator.EvdatorApp;
import evdator.data.EvdatorData;
import evdator.data.schematics.FloorComposite;
import evdator.util.MerlinProps;

/**
 * Determines the z-location that is currently active.
 */
public class WorkingPlane extends MerlinProps implements IEventObserver
{
    /**
     * Flag used to mark z-location changes.
     */
    public static final Object Z_LOC = new Object();

    /**
     * The current Z location
     */
    private UnitDouble d_zLoc = new UnitDouble(0.0, SI.METER);

    /**
     * Constructor.
     * @param md
     */
    public WorkingPlane(EvdatorData md)
    {
        // Registered from the constructor, so active-floor changes start updating the z-location
        // straight away.
        md.getEvents().addObserver(this);
    }

    /**
     * Set the z-location and fire a property change.
     * @param zLoc
     */
    public void setZLoc(UnitDouble zLoc)
    {
        // A failed lock silently keeps the old z-location.
        if (!this.lock()) return;

        d_zLoc = zLoc;
        this.firePropChanged(Z_LOC);

        this.release();
    }

    /**
     * Get the z-location.
     * @return z-loc
     */
    public UnitDouble getZLoc()
    {
        return d_zLoc;
    }

    @Override
    public void update(Events events)
    {
        // The z value comes from the app's active floor, not from the event. break sets it once
        // per event batch, however many channels report the change.
        for (EventChannel<? extends FloorComposite> channel : events.getAffectedChannels(FloorComposite.class))
        {
            if (channel.hasChangedObjs(FloorComposite.ACTIVE_FLOOR_CHANGED))
            {
                this.setZLoc(EvdatorApp.getApp().getData().activeFloor().getWorkingZ());
                break;
            }
        }
    }
}
