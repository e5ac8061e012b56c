package melvotra.scene3d.picking;

/** Kind of the geometry an intersection lies on. */
public enum GeomType
{
	/** a point primitive */
	VERTEX(false),
	/** a line primitive */
	EDGE(false),
	/** the inside of a face */
	FACE(false),
	/** a corner of a face */
	FACE_VERTEX(false),
	/** a side of a face */
	FACE_EDGE(false),
	/** a point of a snapping guide (an infinite construction, not model geometry) */
	GUIDE_POINT(true),
	/** a line of a snapping guide */
	GUIDE_LINE(true);

	/** whether the geometry is constructed for snapping rather than part of an object */
	public final boolean isCalculated;

	GeomType(boolean calculated)
	{
		isCalculated = calculated;
	}

	/** @return true for the point kinds */
	public boolean isPoint()
	{
		return this == VERTEX || this == FACE_VERTEX || this == GUIDE_POINT;
	}
}
