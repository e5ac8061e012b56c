package evdator.feature.comps;

import java.util.Collection;

import evdator.actions.UIHook;

/**
 * Implement for an object that defines the actions executed when it is double-
 * clicked.
 * 
 */
public interface IDefaultAction
{
    /**
     * The returned hooks are the actions bound to double-clicking this object.
     */
    public Collection<UIHook> getDoubleClickActions();
}
