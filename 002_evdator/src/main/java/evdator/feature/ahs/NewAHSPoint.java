/*
 * Bundles the parts of the "Add an AHS Zone Point" tool: a builder that holds the new point's
 * properties, its display, the interactive tool and the creation panel. init must run first,
 * because every getter returns a field that init sets. The tool is placed in the "create" group of
 * the toolbar.
 */
package evdator.feature.ahs;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import melvotra.scene3d.nativebuffered.ModelScene;
import melvotra.util.GroupedSequence;

import evdator.Intl;
import evdator.feature.comps.FeatureUtil;
import evdator.feature.comps.ITool;
import evdator.gui.guiUtil;
import evdator.mv.ModelView;
import evdator.mv.tools.MerlinTool;

public class NewAHSPoint implements ITool<AHSPointBuilder> {
	/**
	 * Loaded once from the SVG resource next to AHSPoint and rendered at size 16.
	 */
	public final static ImageIcon icon =
		guiUtil.loadIconSvg(
			FeatureUtil.getRequiredResource(AHSPoint.class,
				"icons/air-conditioner.svg"), 16);
	
	private AHSPointBuilder d_builder;
	private AHSPointBuilder.Display d_display;
	private ModelView d_mv;
	private NewAHSPointTool d_tool;
	private NewAHSPointPanel d_panel;

	@Override
	public void init(ModelView mv) {
		d_mv = mv;
		d_builder = new AHSPointBuilder();
		d_display = new AHSPointBuilder.Display(mv);
		d_tool = new NewAHSPointTool(mv);
		// The panel gets the model's data so that its AHS combo can list the systems available.
		d_panel = new NewAHSPointPanel(mv.getData());
	}
	
	/**
	 * The tool draws into the model view's tool scene rather than a scene of its own.
	 */
	@Override public ModelScene getScene() { return d_mv.getToolScene(); }
	@Override public NewAHSPointPanel getPanel() { return d_panel; }
	@Override public AHSPointBuilder getBuilder() { return d_builder; }
	@Override public AHSPointBuilder.Display getDisplay() { return d_display; }
	@Override public MerlinTool<AHSPointBuilder> getTool() { return d_tool; }
	@Override public String getName() { return Intl.intl("Add an AHS Zone Point"); }
	@Override public String getTooltip() { return Intl.intl("Add an AHS Zone Point"); }
	@Override public Icon getIcon() { return icon; }
	
	@Override
	public void addToolbarItem(GroupedSequence root) {
		// Inserted at position 22 of the toolbar's "create" node.
		root.getNode("create").add(22, d_tool);
	}
}
