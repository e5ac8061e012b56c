/*
 * Registers a debug action whose run always fails: it recurses down from depth 4 and throws a
 * RuntimeException at depth zero, so the exception carries a stack of several recurse frames.
 */
package evdator.actions;

import javax.swing.Icon;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.data.EvdatorData;

/**
 *  Create & display an error dialog, just for testing purposes.
 */
public class ErrorAction extends AMerlinOp {
    public static final Icon ICON = UIHook.loadIcon("evdator/icons/stop.png");
    public static final UIHook UI_HOOK = new UIHook(new ErrorAction(), Intl.intl("Error,-,Create an Error,[DEBUG] Test Error Dialog"), ICON);
    @Override
    public void run(EvdatorApp app, EvdatorData md) {
        recurse(4);
    }

    /**
     * Each call lowers depth by one, so starting at 4 gives five recurse frames (4, 3, 2, 1, 0)
     * before the throw.
     */
    private void recurse(int depth) {
        if (depth == 0) {
            throw new RuntimeException("Recursion Terminated");
        } else {
            recurse(depth - 1);
        }
    }
}
