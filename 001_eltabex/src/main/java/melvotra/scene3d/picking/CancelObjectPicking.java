package melvotra.scene3d.picking;

/** Thrown by a box collector to stop picking the current object (for instance: it is already found). */
public class CancelObjectPicking extends Exception
{
	private static final long serialVersionUID = 1L;

	public CancelObjectPicking()
	{
		super(null, null, false, false);
	}
}
