/*
 * Classifies how an imported object is used when model elements are generated; each constant
 * carries a display label and a description, both passed through Intl.intl.
 */
package evdator.data;

import evdator.Intl;

public enum ImportType {
  //FLOW GEOMETRY
  IGNORED(Intl.intl("<ignored>"),Intl.intl("Object is ignored when generating model elements.")),
  OBSTRUCTION(Intl.intl("Obstruction"),Intl.intl("Object is treated as an obstruction to flow when generating model elements.")),
  FLOOR(Intl.intl("Floor"),Intl.intl("Object is treated as a walking area when generating model elements.")),
  RAMP(Intl.intl("Ramp"),Intl.intl("Object is treated the same as a floor when generating model elements.")),
  DOOR(Intl.intl("Door"),Intl.intl("Object is treated as a door when generating model elements.")),
  STAIR(Intl.intl("Stair"),Intl.intl("Object is treated as a stair when generating model elements.")),
  ESCALATOR(Intl.intl("Escalator"),Intl.intl("Object is treated the same as a stair when generating model elements.")),
  MOVING_WALKWAY(Intl.intl("Moving Walkway"),Intl.intl("Object is treated the same as a floor when generating model elements.")),
  ROOM(Intl.intl("Room"),Intl.intl("Object is treated as a predefined room when generating model elements.")),
  
  //OTHER (e.g. affects properties of model)
  BUILDING(Intl.intl("Building"),Intl.intl("Object defines properties of profiles or model-level settings.")),
  /**
   * The lone semicolon ends the constant list, so new constants go above it.
   */
  ;
  
  /**
   * These are public final fields, so callers read the label directly. This field is separate from
   * Enum.name(), which still returns the constant's identifier.
   */
  public final String name, desc;
  private ImportType(final String name, final String desc) {
    this.name=name;
    this.desc=desc;
  }
}
