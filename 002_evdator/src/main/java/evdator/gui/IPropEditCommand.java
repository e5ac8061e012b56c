/*
 * One-method callback that updates a property from a source view, with a revert flag.
 */
package evdator.gui;

import java.awt.Component;

public interface IPropEditCommand
{
    void updateProp(Component sourceView, boolean revert);
}
