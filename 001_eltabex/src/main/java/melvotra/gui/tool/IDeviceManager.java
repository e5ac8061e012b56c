package melvotra.gui.tool;

/**
 * The input devices (mouse, wheel, keyboard) of a view's component, routed to the current
 * tool of a {@link ToolManager}.
 */
public interface IDeviceManager {
}
