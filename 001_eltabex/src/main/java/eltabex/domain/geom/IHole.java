package eltabex.domain.geom;

/**
 * An FDS object that removes the solid cells of the obstructions it crosses (those that permit holes), written
 * as a HOLE.
 */
public interface IHole extends FDSObject
{
}
