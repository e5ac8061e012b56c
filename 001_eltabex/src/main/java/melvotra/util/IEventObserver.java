package melvotra.util;

/** Receives the batched changes of an {@link Events} source. */
@FunctionalInterface
public interface IEventObserver {
	void update(Events events);
}
