package melvotra.scene3d.geom;

/** How geometry sources turn into display geometry. */
public interface IDisplayProps
{
	/** @return the largest distance allowed between a curve and the segments that show it */
	double getCurveError();

	/** @return the largest distance allowed between a curved face and the triangles that show it */
	double getFaceError();

	/** @return true if the object shows as outlines only */
	boolean isWireframe(Object obj);
}
