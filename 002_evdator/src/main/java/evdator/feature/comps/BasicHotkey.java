/*
 * Immutable hotkey holding a Shortcut and a headless flag, both fixed at construction. The
 * four-argument constructor builds the ShortcutInfo and Shortcut from a key, category and
 * operator, then delegates to the two-argument one.
 */
package evdator.feature.comps;

import evdator.actions.Shortcut;
import evdator.actions.ShortcutInfo;

public class BasicHotkey<T> implements IHotkey<T>
{
    // --- IHotkey
    public final Shortcut<T>    shortcut;
    @Override
    public Shortcut<T>          getKeyboardShortcut ()  {return this.shortcut;}
    
    public final boolean        headless;
    @Override
    public boolean              isHeadless ()               {return this.headless;}
    
    public BasicHotkey (String key, ShortcutInfo.Category category, T operator, boolean headless)
        {this(new Shortcut<>(new ShortcutInfo(key, category), operator), headless);}
    
    public BasicHotkey (Shortcut<T> shortcut, boolean headless)
    {
        this.shortcut = shortcut;
        this.headless = headless;
    }
}
