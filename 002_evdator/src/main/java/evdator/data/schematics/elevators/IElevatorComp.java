/*
 * A marker type shared by elevator doors and rooms.
 */
package evdator.data.schematics.elevators;

import evdator.data.schematics.geom.ISchematicComp;

public interface IElevatorComp extends ISchematicComp
{}
