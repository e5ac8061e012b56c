/*
 * Kinds of geometry, each carrying a priority from 0 to 5 and door and face flags.
 */
package evdator.io.inferno;

public enum InfernoType {
    INTERNAL_DOOR(0, false, true), EXIT_DOOR(0, false, true), BOUNDARY(1, false, false), CONSTRICTION(2, false, false), STAIR(3, true, false), RAMP(3, true, false), OPEN(4, true, false), REMOVABLE(5, true, false);

    public final int priority;
    public final boolean door;
    public final boolean face;
    
    /**
     * Arguments run priority, face, door, so INTERNAL_DOOR(0, false, true) has door true and face
     * false.
     */
    private InfernoType(int priority, boolean face, boolean door) {
        this.priority = priority;
        this.door = door;
        this.face = face;
    }
}
