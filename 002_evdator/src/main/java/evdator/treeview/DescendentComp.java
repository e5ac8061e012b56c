/*
 * Orders tree paths by ancestry. In forward order, ancestors sort before their descendants and
 * unrelated paths sort shallower first. The reverse order puts descendants first. Ties are broken
 * on the identity hash of each path's last node.
 */
package evdator.treeview;

import java.util.Comparator;

import javax.swing.tree.TreePath;

public class DescendentComp implements Comparator<TreePath>
{
	private final boolean d_forward;
	
	public DescendentComp()							{ this(true); }
	public DescendentComp(boolean forward)			{ d_forward = forward; }

	@Override public int compare(TreePath o1, TreePath o2)
	{
		if(o1.equals(o2)) return(0);
		
		int	pos = d_forward ? 1 : -1;
		
		// TreePath.isDescendant(x) is true when x lies below this path, so this branch means o1
		// sits under o2.
		if(o2.isDescendant(o1)) return(pos);
		else if(o1.isDescendant(o2)) return(-pos);
		int depth = Integer.compare(o1.getPathCount(), o2.getPathCount());
		if(depth != 0) return(pos * depth);
		return(pos * Integer.compare(System.identityHashCode(o1.getLastPathComponent()), System.identityHashCode(o2.getLastPathComponent())));
	}
	
}
