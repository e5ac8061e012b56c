/*
 * Serves scenario parameters from a flat data model. The parameter list is fixed at construction,
 * and each value lookup reads the property from that model's RestorableProperties for the given
 * EvdatorData.
 */
package evdator.feature.comps;

import java.util.Collection;
import java.util.List;

import melvotra.util.TypedProp;

import evdator.data.EvdatorData;

public class ScenarioParameterSrcProps implements IScenarioParameterSrc
{
    DefaultFlatDataModel d_dm;
    private final Collection<TypedProp> d_params;
    
    public ScenarioParameterSrcProps (
        DefaultFlatDataModel data, Collection<TypedProp> params)
    {
        this.d_dm = data;
        this.d_params = params;
    }
    
    @Override
    public Collection<TypedProp> getParameters ()
        {return d_params;}
    
    @Override
    public <T> List<T> getParameterValues (EvdatorData vd, TypedProp<List<T>> param)
        {return this.d_dm.getProps(vd).get (param);}
}
