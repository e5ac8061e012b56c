package eltabex.domain.particle;

import java.io.Serializable;

/** How Smokeview colors a particle type's particles. Colorings are values: equal when they color alike. */
public interface IColoring extends Serializable
{
}
