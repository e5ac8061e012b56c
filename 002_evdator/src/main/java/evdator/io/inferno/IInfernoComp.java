/*
 * Implementers append InfernoGeom entries to a caller-supplied list using given display
 * properties.
 */
package evdator.io.inferno;

import java.util.List;

import evdator.geom.IMerlinDispProps;

public interface IInfernoComp {
    void getInfernoGeom(List<InfernoGeom> results, IMerlinDispProps dispProps);
}
