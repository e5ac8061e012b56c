/*
 * Supplies the selection ribbon for source/sinks. It has one section with an element combo box, an
 * Edit button for the chosen element and a multiplier schedule field, each tied to its property by
 * a connection object. The section is built on the first getSections call and reused after that.
 * EditPropSourceSinkElement drives the Edit button: it shows the button and attaches a dialog
 * action only when the selection's element value is a SourceSinkElement.
 */
package evdator.feature.sourcesink;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import net.miginfocom.swing.MigLayout;

import melvotra.gui.HTMLBtn;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiLabel;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.CompElementActions;
import evdator.actions.UIHook;
import evdator.data.Composite;
import evdator.data.ICompElement;
import evdator.data.EvdatorData;
import evdator.feature.comps.ISelectionRibbon;
import evdator.feature.comps.SelectionRibbonHelper;
import evdator.gui.MerlinComboBox;
import evdator.gui.value.ScheduleField;
import evdator.mv.gui.PropConnections;
import evdator.mv.gui.SelectionEditorPanel;
import evdator.unitsystem.UnitSystem;

public class SourceSinkRibbon implements ISelectionRibbon {

    private guiComboBox<SourceSinkElement> d_elementCB;
    private HTMLBtn d_elementEditBtn;
    private ScheduleField d_multiplierFld;

    /**
     * Stays empty until getSections first runs; getSections checks whether it is empty to decide
     * whether to build the section.
     */
    private final List<SelectionEditorPanel.EditorPanel> d_sections = new ArrayList<>();

    private void createSections() {
        // Element
        d_elementCB = new MerlinComboBox<>(EvdatorApp.getAppData(), SourceSinkElement.class);
        PropConnections.ComboPropConn<SourceSinkElement> elementConn =
            new PropConnections.ComboPropConn<>(new CompElementActions.DefProp(SourceSink.ELEMENT), d_elementCB);
        d_elementEditBtn = new HTMLBtn(Intl.intl("Edit..."));
        EditPropSourceSinkElement editElementConn = new EditPropSourceSinkElement(SourceSink.ELEMENT, d_elementEditBtn);

        // Multiplier
        PropConnections.ScheduleProp multiplierConn = SelectionRibbonHelper.scheduleConn(SourceSink.MULTIPLIER,
            Intl.intl("Multiplier"), UnitSystem.NONE);
        // The field is taken from the connection, so the control placed on the panel is the one
        // that connection works with.
        d_multiplierFld = multiplierConn.getControl();

        // Main
        SelectionEditorPanel.EditorPanel mainSect = new SelectionEditorPanel.EditorPanel(new MigLayout("insets 0, aligny center"));
        {
            mainSect.add(new guiLabel(Intl.intl("Element:")));
            // wmax caps the combo box width at 180 pixels, and wrap ends the row after the Edit
            // button.
            mainSect.add(d_elementCB, "wmax 180px");
            mainSect.add(d_elementEditBtn, "wrap");
            mainSect.addConnection(elementConn);
            mainSect.addConnection(editElementConn);

            mainSect.add(new guiLabel(Intl.intl("Multiplier:")));
            // span lets the multiplier field take the rest of its row.
            mainSect.add(d_multiplierFld, "wrap, span");
            mainSect.addConnection(multiplierConn);
        }
        d_sections.add(mainSect);
    }

    /** {@inheritDoc} */
    @Override
    public boolean isEnabled(Set<Object> shared, Set<Object> unshared) {
        // The ribbon is offered only when ELEMENT is among the properties shared by the selection.
        return shared.contains(SourceSink.ELEMENT);
    }

    /** {@inheritDoc} */
    @Override
    public Collection<SelectionEditorPanel.EditorPanel> getSections() {
        if (d_sections.isEmpty()) createSections();
        return d_sections;
    }

    //region EditPropConn

    public static class EditPropSourceSinkElement extends PropConnections.ASinglePropConnection<HTMLBtn> {
        public EditPropSourceSinkElement(Object prop, HTMLBtn control) {
            super(prop, control);
            // This connection is registered as the button's focus and key listener.
            control.addFocusListener(this);
            control.addKeyListener(this);
        }

        /** {@inheritDoc} */
        @Override
        public void setProp(Object prop, Collection<? extends ICompElement> objs, HTMLBtn comp) {}

        /** {@inheritDoc} */
        @Override
        public void initFromProp(Object prop, Collection<? extends ICompElement> objs, HTMLBtn comp) {
            // Each time, the button starts hidden with no listeners. A value that is not a
            // SourceSinkElement, such as null, leaves it hidden, and actions from earlier
            // selections do not accumulate.
            Object val = Composite.getProperty(prop, objs);
            comp.setVisible(false);
            comp.clearListeners();
            if (val instanceof SourceSinkElement) {
                SourceSinkElement elem = (SourceSinkElement)val;
                comp.setVisible(true);
                comp.addActionListener(new EditPropSourceSinkElementAction(elem));
            }
        }

        //region EditPropRenderAction

        private static class EditPropSourceSinkElementAction extends AMerlinOp implements ActionListener {
            public EditPropSourceSinkElementAction(SourceSinkElement elem) {
                d_elem = elem;
            }

            private static SourceSinkElement d_elem;

            /** {@inheritDoc} */
            @Override
            public void actionPerformed(ActionEvent e) {
                // Passes this op to UIHook under the name EditSourceSinkElementAction instead of
                // opening the dialog here.
                UIHook.run(UIHook.getComponent(e), "EditSourceSinkElementAction", this, 0);
            }

            /** {@inheritDoc} */
            @Override
            public void run(EvdatorApp app, EvdatorData md) {
                // Opens the element manager dialog on d_elem.
                EditSourceSinkElementMgrOp.showDlg(app, md, d_elem);
            }
        }

        //endregion
    }

    //endregion
}
