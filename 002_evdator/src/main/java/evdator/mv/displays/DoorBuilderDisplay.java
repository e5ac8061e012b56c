/*
 * Shows the door found by a DoorBuilder's search, and rebuilds only on depth, force-exit, location
 * or width changes.
 */
package evdator.mv.displays;

import evdator.builders.DoorBuilder;
import evdator.data.schematics.geom.SchematicDoor;
import evdator.geom.IMerlinGeomSrc;
import evdator.mv.ModelView;

public class DoorBuilderDisplay extends APropsDisplay<DoorBuilder>
{
	public DoorBuilderDisplay(ModelView mv) {super(mv);}

	@Override
	protected Object[] getInterestingChanges()
	{
		return new Object[]{DoorBuilder.DEPTH_CHANGED, DoorBuilder.FORCEEXIT_CHANGED,
				DoorBuilder.LOC_CHANGED, DoorBuilder.WIDTH_CHANGED};
	}
	
	@Override
	protected IMerlinGeomSrc constructGeom(DoorBuilder builder)
	{
		SchematicDoor.SearchResult doorSearch =builder.getSearchResult();
		// A missing search result yields null, which the base class replaces with its fallback
		// geometry.
		return doorSearch!=null? doorSearch.door : null;
	}
}
