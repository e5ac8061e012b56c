/*
 * Binds the melvotra IDirectDependent type parameter to EvdatorData, adding no members.
 */
package evdator.feature.comps;

import evdator.data.EvdatorData;

public interface IDirectDependent extends melvotra.dependencies.IDirectDependent<EvdatorData>
{
    
}
