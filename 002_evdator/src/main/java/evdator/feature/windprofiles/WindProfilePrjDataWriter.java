/*
 * Copies every wind profile into the project data before the normal-order writers run. Each
 * profile gets its name, description, line type and points as degrees and coefficient lists in
 * Unit.ONE.
 */
package evdator.feature.windprofiles;

import java.util.Map;

import org.jscience.physics.units.Unit;

import melvotra.util.TypedProp;

import evdator.EvdatorApp;
import evdator.data.EvdatorData;
import evdator.feature.comps.IPrjDataWriter;
import evdator.io.contamx.PrjData;

public class WindProfilePrjDataWriter implements IPrjDataWriter {
    @Override
    public IPrjDataWriter.Order getOrder()
    {
        return IPrjDataWriter.Order.BEFORE_NORMAL;
    }

    @Override
    public void addPrjData(EvdatorApp app, EvdatorData md, Map<TypedProp, Object> scenario, PrjData prjData)
    {
        WindProfileRoot root = 
            (WindProfileRoot)md.getComponentData("WindProfile.data");
        for(WindProfile in : root.flatten(WindProfile.class)) {
            var out = new PrjData.WindProfile(in);
            prjData.windProfileList.add(out);
            // nwpf is reset to the running list size on every pass, so after the loop it equals
            // the total number of profiles.
            prjData.nwpf = prjData.windProfileList.size();
            // nr is 1-based: the first profile added gets 1.
            out.nr = prjData.windProfileList.size();
            
            out.graphLineType = in.get(WindProfile.GRAPH_TYPE).prjLineType;
            
            out.name = in.getName();
            out.description = in.get(WindProfile.DESC);
            
            // The function is converted to a piecewise form in Unit.ONE, and npts matches the
            // number of degree/coefficient pairs appended below.
            var func = in.get(WindProfile.FUNC).toPiecewise(Unit.ONE);
            out.npts = func.entries.length;
            for(var entry : func.entries) {
                out.degrees.add(entry.x.getValue(Unit.ONE));
                out.coefficient.add(entry.y.getValue(Unit.ONE));
            }
        }
    }

}
