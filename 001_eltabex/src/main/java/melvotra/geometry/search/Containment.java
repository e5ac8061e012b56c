package melvotra.geometry.search;

/** How a tested object relates to a search region. */
public enum Containment
{
	OUTSIDE(false),
	INTERSECTS(true),
	INSIDE(true);

	/** whether the object is at least partly in the region */
	public final boolean positive;

	Containment(boolean positive)
	{
		this.positive = positive;
	}
}
