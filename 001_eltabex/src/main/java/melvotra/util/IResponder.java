package melvotra.util;

/** Something that reports messages of type T back to the user (implemented by the GUI). */
public interface IResponder<T> {
}
