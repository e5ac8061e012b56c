/*
 * Writes each SourceSink as a project source/sink entry, numbered from 1 by position, and links it
 * to its zone and element through their project numbers. A constant multiplier is written as a
 * value; any other schedule is added to the project and referenced by index. The writer runs at
 * Order.AFTER_NORMAL. Its element lookup depends on the entries that SourceSinkElementPrjWriter
 * adds at Order.NORMAL.
 */
package evdator.feature.sourcesink;

import java.util.Map;

import org.jscience.physics.units.Unit;

import melvotra.util.TypedProp;

import evdator.EvdatorApp;
import evdator.data.EvdatorData;
import evdator.data.value.Schedule;
import evdator.feature.comps.IPrjDataWriter;
import evdator.io.contamx.PrjData;
import evdator.io.contamx.PrjUtil;

public class SourceSinkPrjWriter implements IPrjDataWriter {
    /** {@inheritDoc} */
    @Override
    public Order getOrder() {
        return Order.AFTER_NORMAL;
    }

    /** {@inheritDoc} */
    @Override
    public void addPrjData(EvdatorApp app, EvdatorData md, Map<TypedProp, Object> scenario, PrjData prjData) {
        SourceSinkRoot root = (SourceSinkRoot)md.getComponentData(SourceSinkFeature.GUID);

        for (SourceSink in : root.flatten(SourceSink.class)) {
            Schedule multiplierSchedule = in.get(SourceSink.MULTIPLIER);
            PrjData.SourceSink out = new PrjData.SourceSink(in);

            prjData.sourceSinkList.add(out);
            prjData.ncss = prjData.sourceSinkList.size();
            out.nr = prjData.ncss;
            // findZone and findSourceSinkElem must each find a match, because their nr is read at
            // once. ROOM and ELEMENT therefore have to be set, and the feature's error check
            // reports when they are not.
            out.pz = prjData.findZone(in.get(SourceSink.ROOM)).nr;
            out.pe = prjData.findSourceSinkElem(in.get(SourceSink.ELEMENT)).nr;

            int i;
            switch (multiplierSchedule.type) {
                case CONSTANT:
                    i = 0;
                    break;
                default: {
                    i = PrjUtil.addSchedule(prjData, multiplierSchedule, Unit.ONE);
                    break;
                }
            }
            // Example: a constant multiplier of 2.5 gives ps 0 and mult 2.5. Any other schedule
            // type gives ps the index returned by addSchedule and mult 1.0.
            out.ps = i;
            out.pc = 0;
            out.mult = (multiplierSchedule.type == Schedule.ScheduleType.CONSTANT) ?
                multiplierSchedule.getInitialValue().get(Unit.ONE) : 1.0;

            out.CC0 = 0.0; // not handled

            out.Xmin = out.Ymin = out.Hmin = 0.0;
            out.Xmax = out.Ymax = out.Hmax = 0.0;
            out.u_XYZ = -1; //unused
            out.vf_type = 0;
            out.vf_node_name = "0";
            out.cfd = 0;

            out.name = ""; // Assign empty name
        }
    }
}
