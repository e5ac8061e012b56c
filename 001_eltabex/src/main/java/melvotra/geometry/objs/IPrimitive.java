package melvotra.geometry.objs;

/** A single primitive: one face, curve or point. */
public interface IPrimitive extends IGeom
{
}
