package melvotra.geometry.manip;

/** Thrown when a handle cannot move to the asked place. */
public class ManipException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ManipException()
	{
	}
}
