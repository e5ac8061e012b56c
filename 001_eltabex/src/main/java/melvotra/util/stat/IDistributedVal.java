package melvotra.util.stat;

/**
 * A value that is not one number but a distribution of possible values (a constant, a uniform or normal
 * curve, or an urn of weighted values).
 * @param <T> The type of the values.
 */
public interface IDistributedVal<T>
{
}
