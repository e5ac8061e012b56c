/*
 * Declares a single accessor for a property's human-readable display name.
 */
package evdator.data.property;

public interface INamedProp<T> {
    String getDisplayName();
}
