/*
 * Provides the form panel for one simple air handling system, with fields for name, description
 * and minimum outdoor air flow. init copies an object's values into the fields and clears the
 * modified flag. commit reads the fields back and writes them to the object inside an undoable
 * operation under the data write lock.
 */
package evdator.feature.ahssimple;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;

import net.miginfocom.swing.MigLayout;

import org.jscience.physics.units.SI;

import melvotra.gui.IEditor;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiSeparator;
import melvotra.gui.guiTextField;
import melvotra.units.UnitDouble;
import melvotra.units.UnitDoubleVR;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.UIHook;
import evdator.actions.Undo;
import evdator.data.EvdatorData;
import evdator.gui.guiUtil;
import evdator.unitsystem.UnitSystem;

public class SimpleAHSEditor extends guiPanel implements IEditor<SimpleAHS> {

    private final guiTextField d_nameField = new guiTextField();
    private final guiTextField d_descriptionField = new guiTextField();
    private final ValueField<UnitDouble> d_minimumOAFlowField =
            ValueFields.udFld(UnitSystem.getType(UnitSystem.DESIGN_FLOW_RATE, false), UnitDoubleVR.ge(0.0,SI.KILOGRAM.divide(SI.SECOND)));

    public SimpleAHSEditor() {
        // The three columns match what addRow places on each row: label, glue, then the field.
        super(new MigLayout("insets 0", "[left][grow][right]")); //left align headers/labels only
        guiPanel panel = new guiPanel(new MigLayout("insets 0"));

        addRow(this, Intl.intl("Name:"),
                Intl.intl("Unique Simple Air Handling System Name."),
                d_nameField, "growx, wrap");
        addRow(this, Intl.intl("Description:"),
                Intl.intl("Simple Air Handling System description."),
                d_descriptionField, "width pref*2.5, growx, wrap");

        this.add(new guiSeparator(), "growx, span, wrap");

        addRow(this, Intl.intl("Minimum OA Flow:"),
                Intl.intl("Simple Air Handling System Outdoor Air Flow."),
                d_minimumOAFlowField, "sg 1, wrap");
    }

    /**
     * Each call adds three components in a fixed order, so every row lines up with the panel's
     * three columns; the returned list holds them in that same order.
     */
    private static List<Component> addRow(guiPanel migPanel, String intl, String tooltip, Component comp, String ... compConstraints) {
        List<Component> comps = new ArrayList<>();
        // label
        guiLabel label = guiUtil.lblHtml(intl, tooltip);
        comps.add(label);
        migPanel.add(label);
        // glue
        Component glue = Box.createGlue();
        comps.add(glue);
        migPanel.add(glue,"");
        // field
        comps.add(comp);
        // Several constraints are joined into one string, so the description row gets "width
        // pref*2.5, growx, wrap"; with none given, the field just ends the row with wrap.
        if (compConstraints.length>0) {
            migPanel.add(comp, String.join(", ", compConstraints));
        } else {
            migPanel.add(comp, "wrap");
        }

        return comps;
    }

    @Override
    public void init(SimpleAHS dataObj) {
        // A null object disables the panel but leaves the fields showing whatever they last held.
        if (dataObj == null) {
            setEnabled(false);
            setModified(false);
            return;
        }

        d_nameField.setText(dataObj.getName());
        d_descriptionField.setText(dataObj.get(SimpleAHS.DESC));
        d_minimumOAFlowField.setValue(dataObj.get(SimpleAHS.MINIMUM_OA_FLOW));

        setEnabled(true);
        setModified(false);
    }

    @Override
    public SimpleAHS commit(SimpleAHS dataObj) {
        // The modified flag is cleared before the null check, so even a null commit resets it.
        setModified(false);
        if (dataObj == null) { return null; }

        // Run as op
        AMerlinOp op = new AMerlinOp() {

            @Override
            public void run(EvdatorApp app, EvdatorData md) {
                Undo.begin(Intl.intl("Edit Air Handling System"));
                try (EvdatorData.WriteLock lock= md.lockWrite() ){
                    // The field text is read when the operation runs, not when commit is called,
                    // and the restore entry is added before the first write.
                    Undo.insertUndoEntry_restore(md, dataObj);
                    dataObj.setName(d_nameField.getText());
                    dataObj.set(SimpleAHS.DESC,d_descriptionField.getText());
                    dataObj.set(SimpleAHS.MINIMUM_OA_FLOW, d_minimumOAFlowField.getValue());
                    Undo.end(md);
                }
            }
        };

        UIHook.run(this, "SimpleAHSEditor.commit", op, 0);

        // The caller gets back the same object it passed in, not a copy.
        return dataObj;
    }

    @Override
    public guiPanel getEditorPanel() {
        return this;
    }
}
