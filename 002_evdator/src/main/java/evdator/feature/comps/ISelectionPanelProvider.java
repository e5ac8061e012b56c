package evdator.feature.comps;

import java.util.Collection;
import java.util.Set;

import evdator.mv.gui.SelectionEditorPanel;

/**
 * Implement by a feature to make properties editable in the selection panel
 * ribbon whenever the feature is included in the selection stack.
 * 
 */
public interface ISelectionPanelProvider
{
    /**
     * Checked against the current selection before the panels from getSections are shown.
     */
    public boolean isEnabled(Set<Object> selection, Set<Object> rootItems);
    
    public Collection<SelectionEditorPanel.EditorPanel> getSections();
}
