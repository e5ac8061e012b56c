/*
 * Fills the level section of the project data. It flattens the model's floor hierarchy, sets the
 * level count, then appends one level per floor with a 1-based number, reference and floor heights
 * in meters, and a cleaned-up name.
 */
package evdator.feature.levels;

import java.util.Collection;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jscience.physics.units.SI;

import melvotra.util.TypedProp;

import evdator.EvdatorApp;
import evdator.data.EvdatorData;
import evdator.data.schematics.Floor;
import evdator.feature.comps.IPrjDataWriter;
import evdator.io.contamx.PrjData;

/**
 * A prj file generator for the floors. Adds one level entry per floor.
 */
class LevelPrjDataWriterComp implements IPrjDataWriter
{
    /**
     * Run before the normal writers.
     */
    @Override
    public Order getOrder() {
        return IPrjDataWriter.Order.BEFORE_NORMAL;
    }

    @Override
    public void addPrjData(EvdatorApp app, EvdatorData md, Map<TypedProp, Object> scenario, PrjData prjData) {
        Collection<Floor> floors;

        floors = md.floors.flatten(Floor.class);

        // The count comes from the same flattened collection as the loop, so nlev matches the
        // number of entries appended below.
        prjData.nlev = floors.size();

        int nr = 1;
        for(Floor f : floors)
        {
            PrjData.Level level = new PrjData.Level(f);

            prjData.levelList.add(level);

            // format the level name (no periods or spaces, max 15 characters)
            String levelName = f.getWorkingGeomGroup().getName();
            // The period is escaped because replaceAll takes a regex; for example "Floor 1.5"
            // becomes "Floor_1-5" after the next step.
            levelName = levelName.replaceAll("\\.", "-");
            levelName = levelName.replaceAll(" ", "_");
            // Names longer than 15 characters are cut to their first 15; shorter names stay as
            // they are.
            levelName = StringUtils.truncate(levelName, 15);
            
            // Numbers start at 1 and follow the order returned by flatten.
            level.nr = nr;
            
            level.refHt  = f.getWorkingZ().get(SI.METER);

            level.delHt = f.getHeight().get(SI.METER);

            level.levelName = levelName;

            nr++;
        }
    }
}
