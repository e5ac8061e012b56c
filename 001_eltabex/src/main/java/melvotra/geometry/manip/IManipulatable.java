package melvotra.geometry.manip;

import java.util.function.Consumer;

/** Geometry offering manipulation handles. */
public interface IManipulatable
{
	/** Hands each of its handles to handles. */
	void generateManipHandles(Consumer<? super IHandle> handles);

	/** whether a transform of this geometry's node should be baked into the geometry */
	default boolean getBakeTransform()
	{
		return false;
	}
}
