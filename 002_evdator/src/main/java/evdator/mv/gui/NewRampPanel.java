/*
 * Editor panel for ramp corridors. It hands the corridor panel base one extra property section and
 * three termination entries (run, rise and length), with the builder mode given by the caller. The
 * slope section accepts the incline in one of two forms: an angle in degrees or a plain rise/run
 * ratio. A radio pair decides which form is written to the builder. On read-back, the builder's
 * own isUsingSlopeAngle flag decides which form is selected and filled.
 */
package evdator.mv.gui;

import java.util.Arrays;

import org.jscience.physics.units.NonSI;

import melvotra.gui.GridBagHelper;
import melvotra.gui.LinkStatus;
import melvotra.gui.guiButtonGroup;
import melvotra.gui.guiDoubleField;
import melvotra.gui.guiRadioButton;
import melvotra.gui.guiUnitDoubleField;
import melvotra.units.UnitDouble;
import melvotra.util.DoubleVR;

import evdator.Intl;
import evdator.builders.CorridorBuilder;
import evdator.builders.RampBuilder;
import evdator.gui.APropEditPanel;
import evdator.gui.MerlinUDF;

public class NewRampPanel extends NewCorridorPanel<RampBuilder> {	
	/**
	 * Construct for the specified builder mode and configure panels
	 * 
	 * @param mode the builder mode
	 */
	public NewRampPanel(CorridorBuilder.Mode mode) {
		super(mode, 
				Arrays.asList(new SlopePanel()), 
				Arrays.asList(
						new RunTerm(),
						new RiseTerm(),
						new LengthTerm()));	
	}
	
	/**
	 * Slope section for a RampBuilder. It holds a radio button and an input field for each of the
	 * two ways of stating the incline.
	 */
	private static class SlopePanel extends APropEditPanel<RampBuilder> {
		private static final long serialVersionUID = -1897801566420627737L;
		private final guiRadioButton d_slopeDegBtn;
		private final guiRadioButton d_slopeBtn;
		private final guiUnitDoubleField d_slopeDeg;
		private final guiDoubleField d_slope;

		public SlopePanel() {
			super(RampBuilder.SLOPE);
			
			d_slopeDegBtn = initButton(new guiRadioButton(Intl.intl("Incline Angle:")));
			d_slopeBtn = initButton(new guiRadioButton(Intl.intl("Incline (rise/run):")));
			// Angle default is 5 degrees, with the allowed range bounded by -90 and 90 degrees.
			d_slopeDeg = initValueField(new MerlinUDF(5.0, 
					DoubleVR.between(-90d, 90d, false, false), NonSI.DEGREE_ANGLE));
			// Ratio default 0.08 means a rise of 8 units per 100 units of run, for example 8 cm
			// over 1 m.
			d_slope = initValueField(new guiDoubleField(0.08d));
			LinkStatus.link(d_slopeDegBtn, d_slopeDeg);
			LinkStatus.link(d_slopeBtn, d_slope);
			
			// Built only for its effect of making the two radio buttons a group, so selecting one
			// form deselects the other; the group object is not kept.
			new guiButtonGroup(d_slopeDegBtn, d_slopeBtn);
			
			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(d_slopeDegBtn, d_slopeDeg);
			gb.addRow(d_slopeBtn, d_slope);
		}

		@Override
		protected void updateToProps(RampBuilder props) {
			// Only the selected form reaches the builder; the value sitting in the other field is
			// ignored. The casts rely on the angle field yielding a UnitDouble and the ratio field
			// a Double.
			if (d_slopeDegBtn.isSelected())
				props.setSlopeAngle((UnitDouble)d_slopeDeg.getValue());
			else
				props.setSlope((Double)d_slope.getValue());
		}

		@Override
		protected void updateFromProps(RampBuilder props) {
			// Selecting the radio button before setting the value keeps the shown form matching
			// the value the builder actually uses.
			if (props.isUsingSlopeAngle()) {
				d_slopeDegBtn.setSelected(true);
				d_slopeDeg.setValue(props.getSlopeAngle());
			} else {
				d_slopeBtn.setSelected(true);
				d_slope.setValue(props.getSlope());
			}		
		}
	}

	private static final long serialVersionUID = 471294793243822709L;
}
