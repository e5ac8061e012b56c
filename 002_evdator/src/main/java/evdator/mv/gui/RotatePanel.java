/*
 * Editor for a rotate transform, stacked as three separated sections: base point, axis and angle,
 * followed by the completion panel. Each section maps its field to one RotateManip setter/getter
 * pair. All three sections refresh on the same change keys: CANCELLED, OBJS_TRANSFORMED and
 * TRANSFORM_CHANGED.
 */
package evdator.mv.gui;

import melvotra.gui.GridBagUtil;
import melvotra.gui.guiLabel;
import melvotra.units.UnitDouble;

import evdator.Intl;
import evdator.data.EvdatorData;
import evdator.gui.APropEditPanel;
import evdator.gui.MerlinUDF;
import evdator.manip.RotateManip;
import evdator.unitsystem.UnitSystem;

public class RotatePanel extends ATransformPanel<RotateManip> {
	private static final long serialVersionUID = -7001468233547839179L;
	
	private final BasePanel d_locPanel = new BasePanel();
	private final AxisPnl d_axisPanel = new AxisPnl();
	private final AnglePanel d_anglePanel = new AnglePanel();

	public RotatePanel(EvdatorData data) {
		super(data, Integer.MAX_VALUE);
		
		// Sections are added in display order, each preceded by a separator. addCompletionPanel
		// comes last so it ends up below the angle.
		addSeparator();
		addSection(d_locPanel);
		addSeparator();
		addSection(d_axisPanel);
		addSeparator();
		addSection(d_anglePanel);
		addCompletionPanel();
	}

	@Override
	protected String getXformName() {
		return Intl.intl("Rotate");
	}
	
	private static class BasePanel extends LocationPanel<RotateManip> {
		private static final long serialVersionUID = -2727682185410657540L;

		public BasePanel() {
			super(Intl.intl("Rotate Base X"), Intl.intl("Rotate Base Y"), Intl.intl("Rotate Base Z"), 
					RotateManip.CANCELLED, RotateManip.OBJS_TRANSFORMED, RotateManip.TRANSFORM_CHANGED);
		}
		
		@Override
		protected void updateToProps(RotateManip props) {
			// Writes the base point the user entered as the rotation centre.
			props.setBase(getValue());
		}

		@Override
		protected void updateFromProps(RotateManip props) {
			setValue(props.getBase());
		}
	}
	
	private static class AxisPnl extends VectorPanel<RotateManip> {
		private static final long serialVersionUID = -1221575794825770050L;

		public AxisPnl() {
			super(Intl.intl("Rotate Axis X"), Intl.intl("Rotate Axis Y"), Intl.intl("Rotate Axis Z"),
					RotateManip.CANCELLED, RotateManip.OBJS_TRANSFORMED, RotateManip.TRANSFORM_CHANGED);
		}
		
		@Override
		protected void updateToProps(RotateManip props) {
			// Passes the entered vector to RotateManip as the rotation axis. On refresh, getAxis
			// fills the field back.
			props.setRotateAxis(getValue());
		}

		@Override
		protected void updateFromProps(RotateManip props) {
			setValue(props.getAxis());
		}
	}
	
	private static class AnglePanel extends APropEditPanel<RotateManip> {
		private static final long serialVersionUID = -8536934343446714244L;
		
		private final MerlinUDF d_angleFld = initValueField(new MerlinUDF(UnitSystem.ANGLE));
		
		public AnglePanel() {
			super(RotateManip.CANCELLED, RotateManip.OBJS_TRANSFORMED, RotateManip.TRANSFORM_CHANGED);
			
			GridBagUtil.add(this, new guiLabel(Intl.intl("Angle:")), 0, 0, 1,1, 0,0,0,6, 0,0.0,0.0, 17);
			GridBagUtil.add(this, d_angleFld, 1, 0, 1,1, 0,0,0,0, 0,0.0,0.0, 17);
		}
		
		@Override
		protected void updateToProps(RotateManip props) {
			// The angle field uses UnitSystem.ANGLE, so its value is a UnitDouble and the cast
			// holds.
			props.setAngle((UnitDouble) d_angleFld.getValue());
		}

		@Override
		protected void updateFromProps(RotateManip props) {
			UnitDouble angle = props.getAngle();
			d_angleFld.setValue(angle);
		}
	}
}
