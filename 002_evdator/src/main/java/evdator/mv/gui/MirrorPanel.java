/*
 * Builds the mirror tool's panel: after the base panel's own setup it adds a separator, the mirror
 * plane section and the completion buttons, in that order. The plane section copies its value into
 * the MirrorManip's plane and shows the MirrorManip's plane when refreshed.
 */
package evdator.mv.gui;

import evdator.Intl;
import evdator.data.EvdatorData;
import evdator.manip.MirrorManip;

/**
 * Panel of the mirror transform: the mirror plane (axis-aligned or custom), normal or copy mode, and the
 * Mirror/Cancel buttons.
 */
public class MirrorPanel extends ATransformPanel<MirrorManip>
{
	private static final long serialVersionUID = 1L;

	public MirrorPanel(EvdatorData data)
	{
		super(data, 1);
		addSeparator();
		addSection(new MirrorPlanePanel());
		addCompletionPanel();
	}

	@Override
	protected String getXformName()
	{
		return Intl.intl("Mirror");
	}

	private static class MirrorPlanePanel extends PlanePanel<MirrorManip>
	{
		private static final long serialVersionUID = 1L;

		public MirrorPlanePanel()
		{
			super(Intl.intl("Mirror Plane"), MirrorManip.CANCELLED, MirrorManip.OBJS_TRANSFORMED, MirrorManip.TRANSFORM_CHANGED);
		}

		@Override
		protected void updateToProps(MirrorManip props)
		{
			props.setPlane(getValue());
		}

		@Override
		protected void updateFromProps(MirrorManip props)
		{
			setValue(props.getPlane());
		}
	}
}
