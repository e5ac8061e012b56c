package melvotra.gui;

/** Marks objects whose changes are tracked by the application (undo, events). */
public interface Trackable {
}
