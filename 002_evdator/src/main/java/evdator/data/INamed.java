package evdator.data;

/** An object with a name the user sees. */
public interface INamed
{
	String getName();

	void setName(String name);

	/** True if the user may rename the object. */
	default boolean isSetNameSupported()
	{
		return true;
	}
}
