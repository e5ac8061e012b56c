/*
 * Editor for stair corridors. The corridor panel base gets a tread rise/run section plus four
 * termination entries: step count, run, rise and length. The rise/run section writes both tread
 * dimensions to the StairBuilder between pause and resume calls. The step-count entry saves its
 * count together with the builder's current tread rise, expressed in Geometry.LENGTH_UNIT.
 */
package evdator.mv.gui;

import java.util.Arrays;

import org.jscience.physics.units.NonSI;

import melvotra.gui.GridBagHelper;
import melvotra.gui.guiDoubleField;
import melvotra.gui.guiUnitDoubleField;
import melvotra.units.UnitDouble;
import melvotra.util.DoubleVR;

import evdator.Intl;
import evdator.builders.CorridorBuilder;
import evdator.builders.StairBuilder;
import evdator.builders.StairUtil;
import evdator.geom.Geometry;
import evdator.gui.APropEditPanel;
import evdator.gui.MerlinUDF;

public class NewStairPanel extends NewCorridorPanel<StairBuilder> {	
	/** Auto generated serial version UID for this class */
	private static final long serialVersionUID = 6455894077367713841L;

	/**
	 * Construct for the specified builder mode and configure panels
	 * 
	 * @param mode the builder mode
	 */
	public NewStairPanel(CorridorBuilder.Mode mode) {
		super(mode, 
				Arrays.asList(new RiseRunPanel()), 
				Arrays.asList(
						new StepTerm(),
						new RunTerm(),
						new RiseTerm(),
						new LengthTerm()));
	}
	
	private static class RiseRunPanel extends APropEditPanel<StairBuilder> {
		private static final long serialVersionUID = 2284278508270651555L;
		private final guiUnitDoubleField d_rise;
		private final guiUnitDoubleField d_run;
		
		public RiseRunPanel() {
			// Section tied to the builder's tread-rise and tread-run change properties.
			super(StairBuilder.TRISE_CHANGED, StairBuilder.TRUN_CHANGED);
			
			// Defaults are a 7 in rise and an 11 in run. Both fields carry units, so other length
			// units can be entered.
			d_rise = initValueField(new MerlinUDF(7.0, NonSI.INCH));
			d_run = initValueField(new MerlinUDF(11.0, NonSI.INCH));
			
			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(Intl.intl("Tread Rise:"), d_rise);
			gb.addRow(Intl.intl("Tread Run:"), d_run);
		}

		@Override
		protected void updateToProps(StairBuilder props) {
			// Both setters sit between pause and resume. Keep any new builder writes inside this
			// bracket, and make sure resume is always reached.
			props.pause();
			props.setTreadRise((UnitDouble)d_rise.getValue());
			props.setTreadRun((UnitDouble)d_run.getValue());
			props.resume();
		}

		@Override
		protected void updateFromProps(StairBuilder props) {
			d_rise.setValue(props.getTreadRise());
			d_run.setValue(props.getTreadRun());
		}
	}
	
	private static class StepTerm extends ATermInfo<StairUtil.StepCountTermCrit, guiDoubleField> {
		public StepTerm() {
			// The step count defaults to 17 and is restricted to values above zero. The field is a
			// double field, so the count is handled as a Double.
			super(StairUtil.StepCountTermCrit.class, 
					new guiDoubleField(17d, DoubleVR.above(0d, false)), 
					Intl.intl("Step Count:"));
			
			getComponent().setColumns(6);
		}

		@Override
		public void load(StairUtil.StepCountTermCrit criteria) {
			// Loads a saved criterion by showing its d_numSteps in the field.
			getComponent().setValue(criteria.d_numSteps);
		}

		@Override
		public StairUtil.StepCountTermCrit save(NewCorridorPanel<?> corrPnl) {
			// The tread rise is read from the builder at save time and converted to
			// Geometry.LENGTH_UNIT. For example, with a 7 in rise the criterion holds 17 steps
			// together with 7 in expressed in that unit. The cast requires the corridor panel's
			// builder to be a StairBuilder.
			return new StairUtil.StepCountTermCrit(
					(Double)getComponent().getValue(), 
					((StairBuilder)corrPnl.props()).getTreadRise().getValue(Geometry.LENGTH_UNIT));
		}
	}
}
