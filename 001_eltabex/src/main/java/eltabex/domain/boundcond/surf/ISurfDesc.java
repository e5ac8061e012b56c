package eltabex.domain.boundcond.surf;

import java.io.Serializable;

/**
 * What a {@link Surface} does as a boundary condition: inert, a burner, a supply or exhaust of air, layers of
 * materials, or one of FDS's predefined kinds. Descriptions are values: equal when they describe the same.
 */
public interface ISurfDesc extends Serializable
{
}
