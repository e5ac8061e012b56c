/*
 * Defines a selection ribbon plus a factory for the simplest one. It is enabled when the
 * application selection model's isSingleExclusive check passes for a given class, and shows a
 * single panel holding an Edit button bound to the supplied action.
 */
package evdator.feature.comps;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JButton;

import melvotra.gui.GridBagHelper;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.mv.gui.SelectionEditorPanel;

/**
 * Implement by a feature to make properties editable in the selection panel
 * ribbon whenever the feature is included in the selection stack.
 * 
 */
public interface ISelectionRibbon extends ISelectionPanelProvider
{
    public static <T> ISelectionRibbon newDefaultSelectionRibbon(Class<T> clazz, AbstractAction uiHook)
    {
        return new ISelectionRibbon()
        {
            @Override
            public boolean isEnabled(Set<Object> selection, Set<Object> rootItems)
            {
                // Reads the global application data rather than the passed selection sets, which
                // are ignored; throws NullPointerException if no app data exists.
                var selModel = Objects.requireNonNull(EvdatorApp.getAppData()).selection;
                return selModel.isSingleExclusive(clazz);
            }

            @Override
            public Collection<SelectionEditorPanel.EditorPanel> getSections()
            {
                final var panel = new SelectionEditorPanel.EditorPanel();
                final var editButton = new JButton(uiHook);
                // Setting the text after construction replaces the action's own name with the
                // localized label.
                editButton.setText(Intl.intl("Edit..."));
                
                final var builder = new GridBagHelper(panel);
                builder.addRow(editButton);
                
                // A new panel and button are built on every call.
                return Collections.singleton(panel);
            }
        };
    };
}
