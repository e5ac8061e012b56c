package melvotra.scene3d.manip;

import melvotra.geometry.objs.node.IGeomNode;

/** A step of a handle manipulation. */
public class ManipEvent
{
	public enum Type
	{
		MANIP_STARTED, HANDLES_MODIFIED, MANIP_ENDED
	}

	private final Type d_type;
	private final boolean d_committed;
	private final IGeomNode d_newNode;

	public ManipEvent(Type type, boolean committed, IGeomNode newNode)
	{
		d_type = type;
		d_committed = committed;
		d_newNode = newNode;
	}

	public Type getType()
	{
		return d_type;
	}

	/** @return for {@link Type#MANIP_ENDED}: true if the change is to be kept */
	public boolean isCommitted()
	{
		return d_committed;
	}

	/** @return the manipulated object's changed geometry, null if unchanged */
	public IGeomNode getNewNode()
	{
		return d_newNode;
	}
}
