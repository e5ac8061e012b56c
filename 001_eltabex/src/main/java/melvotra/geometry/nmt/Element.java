package melvotra.geometry.nmt;

import java.io.Serializable;

/**
 * A vertex, edge or face of a {@link Model}, with the ids of the groups it belongs to. Group arrays are
 * shared between elements and never changed in place: changing an element's groups replaces its array.
 */
abstract class Element implements Serializable
{
	private static final long serialVersionUID = 1L;

	public int[] groups;

	Element(int[] groups)
	{
		this.groups = groups;
	}

	public boolean partOfGroup(int id)
	{
		return NmtUtil.findGroup(groups, id);
	}

	public void addGroup(int id)
	{
		groups = NmtUtil.union(groups, new int[] {id});
	}

	public void removeGroups(int[] ids)
	{
		groups = java.util.Arrays.stream(groups).filter(id -> !NmtUtil.findGroup(ids, id)).toArray();
	}
}
