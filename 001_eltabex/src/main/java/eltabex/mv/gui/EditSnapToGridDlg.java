/*
 * Fills a length field with the given spacing, kept with its native length unit and shown through
 * the length unit source, and lets only values above zero through. getSpacing converts what was
 * entered back to native length units.
 */
package eltabex.mv.gui;

import java.awt.Window;

import net.miginfocom.swing.MigLayout;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.geom.Geometry;
import eltabex.unitsystem.UnitSystem;

import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.units.UnitDouble;
import melvotra.units.UnitDoubleVR;

/** Asks for the spacing of the sketch grid. */
public class EditSnapToGridDlg extends guiDialog
{
	private static final long serialVersionUID = 1L;

	private final ValueField<UnitDouble> d_spacing;

	/** @param spacing the current spacing (native length units). */
	public EditSnapToGridDlg(Window owner, double spacing)
	{
		super(owner, Intl.intl("Sketch Grid Spacing"), OK | CANCEL);
		// The range check is given in metres; the value keeps its own unit, so getSpacing can read
		// it back in Geometry.LU.
		d_spacing = ValueFields.udFld(new UnitDouble(spacing, Geometry.LU), UnitDoubleVR.above(0, SI.METER, false),
				UnitSystem.getSource(UnitSystem.LENGTH));
		guiPanel pane = getDialogPane();
		pane.setLayout(new MigLayout("insets 0, gap 6"));
		pane.add(new guiLabel(Intl.intl("Spacing:")));
		pane.add(d_spacing, "growx");
		// Sizes the dialog to the label and field, so it must follow their adding.
		pack();
	}

	/** The spacing entered (native length units). */
	public double getSpacing()
	{
		return d_spacing.getValue().getValue(Geometry.LU);
	}
}
