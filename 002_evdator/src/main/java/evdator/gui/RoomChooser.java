/*
 * Chooser for a set of schematic rooms found under the data's floors, built on SetChooser with the
 * labels "Rooms" and "none". Elevator rooms are always excluded, an optional filter narrows the
 * rest, and setRooms and getRooms pass the set straight through to SetChooser.
 */
package evdator.gui;

import java.util.Set;
import java.util.function.Predicate;

import melvotra.util.Predicates;

import evdator.Intl;
import evdator.data.EvdatorData;
import evdator.data.schematics.elevators.ElevatorRoom;
import evdator.data.schematics.geom.ISchematicRoom;

public class RoomChooser extends SetChooser<ISchematicRoom> {

  private static final long serialVersionUID = 1L;

  public RoomChooser(EvdatorData data) {
    // defaults to every non-elevator room
    this(data, Predicates.alwaysTrue(), false);
  }
  
  public RoomChooser(EvdatorData data, final Predicate<? super ISchematicRoom> filter, boolean anyAllowed) {
    super(data, Intl.intl("Rooms"), Intl.intl("none"), 1 | (anyAllowed ? 4 : 0),
        data.floors, ISchematicRoom.class, new Predicate<ISchematicRoom>(){
          public boolean test(ISchematicRoom o) {
            return !(o instanceof ElevatorRoom) && filter.test(o);
          }});
  }
  
  @Override
  public void setFilter(Predicate<? super ISchematicRoom> filter) {
    super.setFilter(filter);
  }
  
  public void setRooms(Set<ISchematicRoom> elevators) {
    setObjs(elevators);
  }

  public Set<ISchematicRoom> getRooms() {
    return getObjs();
  }
  
}
