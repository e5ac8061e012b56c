/*
 * Tool for creating a flow path from one picked point on a face. init must run first: it creates
 * the builder, display, MerlinTool and property panel that the getters return, all tied to the
 * given ModelView. On a pick, the Tool's location callback takes the first location; if it lies on
 * a wall, it scans the following locations at the same point for a wall of a different room and,
 * if one is found, sets a two-sided location, otherwise a one-sided one. Finishing creates the
 * path from the builder's properties.
 */
package evdator.feature.flowpaths;

import static evdator.Intl.intl;

import java.util.Iterator;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import melvotra.scene3d.nativebuffered.ModelScene;
import melvotra.util.GroupedSequence;
import melvotra.util.theUtil;

import evdator.builders.ToolName;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.ISchematicRoom.IWallComponent;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.feature.comps.FeatureUtil;
import evdator.feature.comps.ITool;
import evdator.gui.APropEditPanel;
import evdator.gui.guiUtil;
import evdator.mv.ModelView;
import evdator.mv.tools.IConditionallyEnabledTool;
import evdator.mv.tools.MerlinTool;
import evdator.mv.tools.RoomLocFunc;

public class NewFlowPath1Pt implements ITool<FlowPathBuilder> {
	
	public static final ImageIcon icon_route_1pt =
			guiUtil.loadIconSvg(
					FeatureUtil.getRequiredResource(
							FlowPath.class,"icons/route-1pt.svg"),16);
	
	/**
	 * All fields stay null until init is called.
	 */
	private	FlowPathBuilder					d_builder;
	private	FlowPathBuilder.Display			d_display;
	private Tool							d_tool;
	
	private NewFlowPathPanel				d_panel;
	private	ModelView						d_mv;
	
	@Override
	public void init(ModelView mv) {
		d_mv = mv;
		d_builder = new FlowPathBuilder();
		d_display = new FlowPathBuilder.Display(mv);
		d_tool = new Tool(mv);
		d_panel = new NewFlowPathPanel(mv.getData(), FlowPathBuilder.Mode.ONE_POINT);
	}

	@Override
	public ModelScene getScene() {
		return d_mv.getToolScene();
	}

	@Override
	public APropEditPanel<FlowPathBuilder> getPanel() {
		return d_panel;
	}

	@Override
	public FlowPathBuilder getBuilder() {
		return d_builder;
	}

	@Override
	public FlowPathBuilder.Display getDisplay() {
		return d_display;
	}

	@Override
	public MerlinTool<FlowPathBuilder> getTool() {
		return d_tool;
	}
	
	@Override
	public String getName() {
		return ToolName.NEW_FLOW_PATH.get();
	}
	
	@Override
	public String getTooltip() {
		return intl("Create a flow path by choosing one point on a face");
	}
	@Override
	public Icon getIcon() {
		return icon_route_1pt;
	}
	
	@Override
	public void addToolbarItem(GroupedSequence root) {
		// Adds the tool to the toolbar's "create" group at position 20.
		root.getNode("create").add(20, d_tool);
	}
	
	public static class Tool
	extends MerlinTool<FlowPathBuilder>
	implements IConditionallyEnabledTool
	{
		public Tool(ModelView mv) {
			// The first lambda handles picked locations; the second calls finish, and the third
			// returns true for every argument pair.
			super(mv, new RoomLocFunc<Tool>((tool,locs)->{
				Iterator<RoomLocFunc.Location> it = locs.iterator();
				
				RoomLocFunc.Location loc1 = it.next();
				IWallComponent wall1 =
					theUtil.cast(loc1.component,IWallComponent.class).orElse(null);
				
				// A non-wall or invalid first pick is still stored, with wall1 possibly null, so
				// the properties reflect it; no second side is searched for.
				if (!loc1.isValid() || wall1 == null) {
					tool.props().setLocation(loc1.room, loc1.normal, loc1.loc, wall1);
					return;
				}
				
				// Otherwise, attempt to find second location, which we require as a different room
				// with the same location
				RoomLocFunc.Location loc2 = null;
				while (it.hasNext()) {
					RoomLocFunc.Location loc = it.next();
					
					// break if it's the wrong location
					if (!loc.loc.epsilonEquals(loc1.loc,1e-09)) break;
					
					// A hit in the same room, an invalid hit or a non-wall hit at the same point
					// is skipped and the scan goes on.
					if (loc.isValid() && loc.room != loc1.room &&
						theUtil.cast(loc.component,IWallComponent.class).isPresent())
					{
						loc2 = loc;
						break;
					}
				}
				
				if (loc2 != null) {
					// Found both
					IWallComponent wall2 =
							theUtil.cast(loc2.component,IWallComponent.class).orElse(null);
					// For example, a click on a wall shared by rooms A and B, where both sides are
					// hit at the same point, sets room A as the start and room B as the end.
					tool.props().setLocation(
							loc1.room,loc2.room,wall1,wall2,loc1.normal,loc2.normal,loc1.loc,loc2.loc);
				} else {
					// Handle as single-side
					tool.props().setLocation(loc1.room, loc1.normal, loc1.loc, wall1);
				}
				
			},(tool,comp)->tool.finish(),(r,c)->true));
			
			clearSnapInfo();
		}
		
		@Override
		public void reset() {
			super.reset();
			// Unlike deactivate, which passes true, reset passes false to the builder's reset.
			props().reset(false);
		}
		
		@Override
		public void finish() {
			// The path is created from the current properties before the base class finishes.
			props().create();
			super.finish();
		}
		
		@Override
		public boolean cancel() {
			// Builder properties are cancelled first, then the base class decides the return
			// value.
			props().cancel();
			return super.cancel();
		}
		
		@Override
		public void deactivate() {
			props().reset(true);
			super.deactivate();
		}
		
		@Override
		// We need at least one room and one flow element to start a flow path
		public boolean isEnabled(EvdatorData vd) {
			// Both collections are flattened across the whole tree, so a room on any floor and an
			// element in any group are enough.
			return !vd.floors.flatten(SchematicRoom.class).isEmpty() &&
				!vd.<FlowElementRoot>getComponentData(FlowElementData.GUID).flatten(FlowElement.class).isEmpty();
		}
	}
}
