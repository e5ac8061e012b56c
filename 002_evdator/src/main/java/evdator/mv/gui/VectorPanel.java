/*
 * Edits a Vector3d as three double fields, each with its own label. getValue builds the vector
 * from the fields, or returns null when validation fails. setValue fills the fields and falls back
 * to (0, 0, 1) when given null.
 */
package evdator.mv.gui;

import java.awt.GridBagConstraints;

import javax.vecmath.Vector3d;

import melvotra.gui.GridBagUtil;
import melvotra.gui.guiDoubleField;
import melvotra.gui.guiLabel;

import evdator.Intl;
import evdator.gui.APropEditPanel;
import evdator.util.MerlinProps;

/**
 * Panel intended to edit a Vector3d property ref.
 */
public class VectorPanel<T extends MerlinProps> extends APropEditPanel<T> {
    private static final long serialVersionUID = -317060872902275561L;

    // GUI
    private final guiDoubleField d_x = initValueField(new guiDoubleField());
    private final guiDoubleField d_y = initValueField(new guiDoubleField());
    private final guiDoubleField d_z = initValueField(new guiDoubleField());

    /**
     * Uses localized default labels "X", "Y" and "Z" and forwards the change keys unchanged.
     */
    public VectorPanel(Object ... interestingChanges) {
        this(Intl.intl("X"), Intl.intl("Y"), Intl.intl("Z"), interestingChanges);
    }

    public VectorPanel(String xLbl, String yLbl, String zLbl, Object ... interestingChanges) {
        super(interestingChanges);

        // Each label gets ":" appended and is added just before its field, in the order x, y, z.
        int vspace = 6;
        GridBagUtil.add(this, new guiLabel(xLbl + ":"), 0, 0, 1, 1, 0, 0, vspace, 6, 0, 0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(this, d_x, 1, 0, 1, 1, 0, 0, vspace, 0, 0, 0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(this, new guiLabel(yLbl + ":"), 0, 1, 1, 1, 0, 0, vspace, 6, 0, 0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(this, d_y, 1, 1, 1, 1, 0, 0, vspace, 0, 0, 0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(this, new guiLabel(zLbl + ":"), 0, 2, 1, 1, 0, 0, 0, 6, 0, 0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(this, d_z, 1, 2, 1, 1, 0, 0, 0, 0, 0, 0, 0, GridBagConstraints.WEST);
    }

    public Vector3d getValue() {
        // Returns null rather than a partial vector when validation fails, so callers must handle
        // null.
        if (!validateData(false, false)) {
            return null;
        } else {
            // Each field value is cast to Double and then unboxed into a primitive.
            double x = (Double) d_x.getValue();
            double y = (Double) d_y.getValue();
            double z = (Double) d_z.getValue();
            return new Vector3d(x, y, z);
        }
    }

    public void setValue(Vector3d val) {
        // Null becomes the unit Z vector (0, 0, 1), not the zero vector.
        if (val == null) {
            val = new Vector3d(0, 0, 1);
        }

        d_x.setValue(val.x);
        d_y.setValue(val.y);
        d_z.setValue(val.z);
    }
}
