package melvotra.geometry.objs;

/** Geometry standing for another (its base), changing how it is treated but not its primitives. */
public interface IProxyGeom extends IGeom
{
	/**
	 * The geometry this proxy stands for, which may itself be a proxy (see collapse).
	 */
	IGeom getBase();

	/** @return an equivalent proxy whose base is not a proxy */
	IProxyGeom collapse();
}
