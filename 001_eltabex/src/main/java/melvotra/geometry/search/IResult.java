package melvotra.geometry.search;

/** Receives the objects a search finds, with how each relates to the search region. */
@FunctionalInterface
public interface IResult<T>
{
	void mark(T obj, Containment ctmt);
}
