package melvotra.geometry.objs;

/** A curve primitive. */
public interface ICurve extends IPrimitive
{
	/** @return line segments (mesh of type 1) following the curve within error */
	Mesh getSegments(double error);
}
