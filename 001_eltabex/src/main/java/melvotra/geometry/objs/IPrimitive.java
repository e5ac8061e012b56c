package melvotra.geometry.objs;

/** A single primitive: one face, curve or point. */
public interface IPrimitive extends IGeom
{
	/** @return the kind of primitive: {@link IPrimContainer#FACES}, {@link IPrimContainer#CURVES} or {@link IPrimContainer#POINTS} */
	default int getPrimType()
	{
		return this instanceof IFace ? IPrimContainer.FACES : this instanceof ICurve ? IPrimContainer.CURVES : IPrimContainer.POINTS;
	}
}
