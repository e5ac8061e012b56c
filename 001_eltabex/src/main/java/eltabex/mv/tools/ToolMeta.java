package eltabex.mv.tools;

/** What the model view registers with a tool in the tool manager. */
public class ToolMeta
{
	/** The selection is cleared when the tool becomes current. */
	public final boolean clearSelection;
	/** The kind of object the tool creates, null if it creates none. */
	public final DrawProps.ObjType objCreateType;

	public ToolMeta(boolean clearSelection, DrawProps.ObjType objCreateType)
	{
		this.clearSelection = clearSelection;
		this.objCreateType = objCreateType;
	}
}
