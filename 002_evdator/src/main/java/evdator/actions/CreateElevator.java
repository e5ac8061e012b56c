package evdator.actions;

import java.util.Collections;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;

import melvotra.units.UnitDouble;

import evdator.data.EvdatorData;
import evdator.data.schematics.elevators.Elevator;
import evdator.data.schematics.elevators.ElevatorRoom;
import evdator.data.schematics.elevators.ITimingModel;

/**
 * Elevator timing: works out the level data of an elevator from a timing model, and remembers the model
 * last used as the default for the next time.
 */
public class CreateElevator
{
	private static ITimingModel s_lastTimingModel = ITimingModel.DEF_MODEL;

	/** @return the timing model used last (the default one at first) */
	public static ITimingModel getLastTimingModel()
	{
		return s_lastTimingModel;
	}

	/**
	 * Sets the level data of each level of the elevator: the door times of the model, and as pickup and
	 * discharge time the model's travel time between the level and the discharge level (a level keeps its
	 * delay). Undoable; assumes an undo is in progress.
	 */
	public static void distributeFloorTimes(EvdatorData md, Elevator elevator, ITimingModel model)
	{
		s_lastTimingModel = model;
		ElevatorRoom discharge = elevator.getDischargeRoom();
		if (discharge == null)
			return;
		Undo.insertUndoEntry_propRestore(md, Collections.singleton(elevator), Elevator.PROP_LEVEL_DATA);
		double[] openClose = model.getOpenCloseTimes();
		UnitDouble open = new UnitDouble(openClose[0], SI.SECOND), close = new UnitDouble(openClose[1], SI.SECOND);
		Point3d base = discharge.getBounds().getMin();
		for (ElevatorRoom room : elevator.getMembers(ElevatorRoom.class))
		{
			UnitDouble travel = new UnitDouble(model.getTime(room.getBounds().getMin().distance(base)), SI.SECOND);
			Elevator.LevelData old = elevator.getLevelData(room);
			UnitDouble delay = old != null ? old.delay : new UnitDouble(0, SI.SECOND);
			elevator.setLevelData(room, new Elevator.LevelData(open, close, travel, travel, delay));
		}
	}
}
