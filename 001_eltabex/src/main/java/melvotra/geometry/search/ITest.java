package melvotra.geometry.search;

/** A search region: tells how an object (usually a bounding box) relates to it. */
@FunctionalInterface
public interface ITest<T>
{
	/**
	 * Being a functional interface, a region can be given as a lambda.
	 */
	Containment test(T obj);
}
