/*
 * Interactive tool that places an AHS zone point by clicking in a room. A click on a room that
 * passes AHSPoint's room filter sets the builder's location, and the completion callback creates
 * the point only when the builder is valid. The tool finishes once the builder reports a change to
 * COMPLETED. Reset, cancel and deactivate also reset or cancel the builder, and the tool is
 * enabled only when the model has at least one room.
 */
package evdator.feature.ahs;

import evdator.data.EvdatorData;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.mv.ModelView;
import evdator.mv.tools.IConditionallyEnabledTool;
import evdator.mv.tools.MerlinTool;
import evdator.mv.tools.RoomLocFunc;

/** Add AHS Point to a room by clicking a location in the room
 */

public class NewAHSPointTool extends MerlinTool<AHSPointBuilder>
	implements IConditionallyEnabledTool {
	public NewAHSPointTool(ModelView mv) {
		super(mv,
			new RoomLocFunc<NewAHSPointTool>(
				(tool, locs) -> {
					// Only the first location reported by the click is used.
					final RoomLocFunc.Location loc = (RoomLocFunc.Location) locs.iterator().next();
					((AHSPointBuilder) tool.props()).setLocation(loc.room, loc.normal, loc.loc);
				},
				(tool, comp) -> {
					// only create once the builder is valid
					if (((AHSPointBuilder) tool.props()).isValid())
						((AHSPointBuilder) tool.props()).create(comp);
				},
	        	AHSPoint.getRoomFilter()
			)
		);
		clearSnapInfo();
	}
	
	@Override
	protected void propsChanged(AHSPointBuilder props, Object arg) {
		// Reacts only to a change of COMPLETED; other property changes leave the tool running.
		if (props().aPropChanged(AHSPointBuilder.COMPLETED)) {
			finish();
			return;
		}
	}

	@Override
	public void reset() {
		super.reset();
		props().reset();
	}
	
	@Override
	public boolean cancel() {
		// The builder is cancelled before the base tool's cancel runs, and the base tool's result
		// is returned.
		props().cancel();
		return super.cancel();
	}
	
	@Override
	public void deactivate() {
		// The builder is reset before the base tool is deactivated.
		props().reset();
		super.deactivate();
	}
	
	@Override
	public boolean isEnabled(EvdatorData vd) {
		// Counts rooms in all floors, including those nested in groups.
		return !vd.floors.flatten(SchematicRoom.class).isEmpty();
	}
}
