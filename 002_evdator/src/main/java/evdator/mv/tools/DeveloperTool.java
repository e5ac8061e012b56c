package evdator.mv.tools;

import java.awt.event.MouseEvent;
import java.util.logging.Logger;

import melvotra.scene3d.navtools.AToolFunction;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.IsectInfo;

import evdator.data.EvdatorData;
import evdator.data.INamed;
import evdator.mv.ModelView;

/**
 * Developer diagnostics (shown in developer mode): the status bar tells what the cursor snaps to, and a
 * click writes every snapped point, with its kind and object, to the log.
 */
public class DeveloperTool extends AMerlinTool
{
	private static final Logger LOGGER = Logger.getLogger(DeveloperTool.class.getName());
	private final EvdatorData d_data;

	public DeveloperTool(ModelView mv, EvdatorData md)
	{
		super(mv, new Func());
		d_data = md;
		setSnapInfo(SnapMode.ANY, null);
	}

	/** @return "kind point object" of a snapped point */
	private String describe(IsectInfo ii)
	{
		Object obj = ii.obj, parent = obj != null ? d_data.hierarchy.getParent(obj) : null;
		String desc = obj == null ? "-" : obj.getClass().getSimpleName() + (obj instanceof INamed ? " '" + ((INamed)obj).getName() + "'" : "");
		return ii.type + " " + toString(ii.isectPoint) + " " + desc + (parent instanceof INamed ? " in '" + ((INamed)parent).getName() + "'" : "");
	}

	private static class Func extends AToolFunction<DeveloperTool>
	{
		@Override
		public void mouseMoved(DeveloperTool tool, MouseEvent e)
		{
			tool.updateStatusMessage();
		}

		@Override
		public void mouseReleased(DeveloperTool tool, MouseEvent e)
		{
			if (e.getButton() != MouseEvent.BUTTON1 || tool.dragAboveTolerance(0))
				return;
			StringBuilder sb = new StringBuilder("Snaps at " + tool.toString(tool.getP1().referenceSnap) + ":");
			for (IsectInfo ii : tool.getP1().snaps)
				sb.append("\n  ").append(tool.describe(ii));
			LOGGER.info(sb.toString());
		}

		@Override
		public String getStatusMessage(DeveloperTool tool)
		{
			return tool.getP1().snaps.isEmpty() ? "Dev: " + tool.toString(tool.getP1().referenceSnap)
					: "Dev: " + tool.describe(tool.getP1().snaps.iterator().next());
		}
	}
}
