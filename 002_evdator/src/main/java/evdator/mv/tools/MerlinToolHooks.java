/*
 * Connects the advanced tools to the application. It matches undo and redo key events against the
 * configured hotkeys and the tool's mouse history. It also reports the active floor's working Z
 * and the native length and angle units from Geometry and UnitSystem.
 */
package evdator.mv.tools;

import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import org.jscience.physics.units.Unit;

import melvotra.scene3d.tools.AdvancedTool;
import melvotra.scene3d.tools.MouseHistory;
import melvotra.units.IUnitSrc;

import evdator.EvdatorApp;
import evdator.actions.Shortcut;
import evdator.actions.EvdatorShortcuts;
import evdator.data.EvdatorData;
import evdator.geom.Geometry;
import evdator.unitsystem.UnitSystem;

public class MerlinToolHooks implements AdvancedTool.IAppHook {

    private final EvdatorData d_data;

    public MerlinToolHooks(EvdatorData md) {
        d_data = md;
    }

    @Override
    public void init(AdvancedTool tool) {
    }

    @Override
    public boolean isToolUndoEvent(AdvancedTool tool, KeyEvent evt, MouseHistory mouseHistory) {
        return isShortcutEvent(EvdatorShortcuts.UNDO, evt, mouseHistory);
    }

    @Override
    public boolean isToolRedoEvent(AdvancedTool tool, KeyEvent evt, MouseHistory mouseHistory) {
        return isShortcutEvent(EvdatorShortcuts.REDO, evt, mouseHistory);
    }

    private static boolean isShortcutEvent(Shortcut sc, KeyEvent evt, MouseHistory ms) {
        // Without a running app there is no hotkey table, so no event counts as a shortcut.
        if (EvdatorApp.getApp() == null)
            return false;
        KeyStroke ks = EvdatorApp.getApp().getHotkeys().getUiHelper().getKeyStrokeForID(sc.getKey());
        KeyStroke ksEv = KeyStroke.getKeyStrokeForEvent(evt);
        // Matches only when a hotkey is bound, it equals the event's keystroke, and the action has
        // something to do: redo needs isRedoAvailable and undo needs non-empty committed history;
        // for example, the undo key with nothing committed returns false.
        return ks != null && ks.equals(ksEv) && (sc == EvdatorShortcuts.REDO ? ms.isRedoAvailable() : !ms.getCommitted().isEmpty());
    }

    @Override
    public double getWorkingZLocation(AdvancedTool tool) {
        // The working Z is converted to the native length unit, so tools get a plain double in the
        // same unit that getNativeLengthUnit reports.
        return d_data.activeFloor().getWorkingZ().get(getNativeLengthUnit());
    }

    @Override
    public Unit getNativeLengthUnit() {
        return Geometry.LENGTH_UNIT;
    }

    @Override
    public IUnitSrc getLengthUnitSrc() {
        return UnitSystem.getType(UnitSystem.LENGTH, true);
    }

    @Override
    public Unit getNativeAngleUnit() {
        return Geometry.ANGLE_UNIT;
    }

}
