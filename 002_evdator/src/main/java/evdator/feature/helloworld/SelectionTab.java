package evdator.feature.helloworld;

import java.util.Collection;
import java.util.Set;

import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

import melvotra.util.Events;
import melvotra.util.GroupedSequence;

import evdator.EvdatorApp;
import evdator.data.IMerlinObj;
import evdator.feature.comps.ISelectionTab;
import evdator.mv.gui.SelectionEditorPanel;

 /**
 * A sample selection tab which responds to select events.
 */
public class SelectionTab implements ISelectionTab
{
    /**
     * The selection panels. Should be lazy-initialized.
     */
    private SelectionEditorPanel.EditorPanel d_panel = null;

    /**
     * Customize when this tab is displayed.
     */
    @Override
    public boolean isEnabled(Set<Object> addedItems, Set<Object> activeSelections) {
        // Shown for every combination of added items and active selections.
        return true;
    }

    /**
     * Fetch the sections with lazy-initialization.
     */
    @Override
    public Collection<SelectionEditorPanel.EditorPanel> getSections() {
        // Built on first request; later calls return the same panel, so its label keeps the text
        // from the last update.
        if (d_panel == null) {
            d_panel = new HelloSelectionTab();
        }
        // Set.of gives an immutable one-element set, so callers cannot add or remove sections.
        return Set.of(d_panel);
    }

    /**
     * A simple panel which responds to selection events.
     */
    private static class HelloSelectionTab extends SelectionEditorPanel.EditorPanel
    {
        private JLabel selectionLabel = new JLabel();

        public HelloSelectionTab() {
            // Passes the panel's title to the base editor panel.
            super("Hello Selection Tab!");

            // set the layout
            setLayout(new MigLayout());

            // add the label
            this.add(selectionLabel);
        }

        /**
         * This method runs when a new update event is processed. Conditionally
         * display the selection label.
         * @param evt The update event
         */
        @Override
        public void update(Events evt) {
            // The base panel handles the event before the label text is chosen.
            super.update(evt);

            var app = EvdatorApp.getApp();
            
            // Any state that fails this check, not only a true multiple selection, shows the
            // multiple-objects text.
            if (app.getData().selection.isSingleExclusive(IMerlinObj.class)) {
                selectionLabel.setText("Single object selected");
            } else {
                selectionLabel.setText("Multiple objects selected");
            }
        }
    }

    /**
     * Add the tab to the grouped sequence.
     */
    @Override
    public void addToTabbedPane(GroupedSequence root){
        // Registers the tab at slot 0 of the root sequence.
        root.add(0, this);
    }
}
