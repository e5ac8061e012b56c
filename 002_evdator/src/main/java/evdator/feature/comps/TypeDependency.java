/*
 * Declares which referencing types, as Dependencies.ReferencingType entries, an implementor
 * reports.
 */
package evdator.feature.comps;

import java.util.Collection;

import evdator.util.Dependencies;

public interface TypeDependency
{
    public Collection<Dependencies.ReferencingType> getRefTypeInfo();
}
