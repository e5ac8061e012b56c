package evdator.feature.comps;

import evdator.actions.Shortcut;

/**
 * represents a hotkey and the target action.
 * 
 * @param <T> specifies the type of operator, and requires that the ShortcutInfo
 * instance is a single one shared by the actions which possibly should be run.
 */
public interface IHotkey<T>
{
    /**
     * Shortcut pairing the key info with the operator to run.
     */
    public abstract Shortcut<T> getKeyboardShortcut();
    
    public abstract boolean isHeadless();
}
