package evdator.feature.comps;

import java.util.Collection;
import java.util.List;

import melvotra.util.TypedProp;

import evdator.data.EvdatorData;

/**
 * Indicates that this feature defines parameters that can be modified in the
 * scenario view.
 * 
 */
public interface IScenarioParameterSrc
{
    /**
     * The parameters the scenario view offers for this feature; their values come from
     * getParameterValues.
     */
    public Collection<TypedProp> getParameters();
    
    /**
     * Extracts the parameter value for this item in the scenario view
     *
     * @param <T>
     * @param vd
     * @param param
     * @return the parameter values or null if there are no values defined for
     * this item.
     */
    public <T> List<T> getParameterValues(EvdatorData vd, TypedProp<List<T>> param);
}
