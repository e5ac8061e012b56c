/*
 * Static helpers that resolve an object's tree-view entry point and test whether its direct parent
 * is selected, returning null or false when there is no entry point or parent.
 */
package evdator.treeview;

import evdator.EntryPoint;
import evdator.EntryPointFactory;
import evdator.data.EvdatorData;

public class Util {
	public static TVEntryPoint<Object> getEP(Object value) {
		if (null == value)
			return null;
		else {
			EntryPoint<Object> ep = EntryPointFactory.get(value);
			return (ep != null) ? ep.tvEntryPoint : null;
		}
	}

	public static boolean objectsParentIsSelected(EvdatorData md, Object obj) {
		TVEntryPoint<Object> ep = Util.getEP(obj);
		if (ep == null)
			return false;

		Object parent = ep.getParent(md, obj);
		if (parent == null)
			return false;

		return md.selection.isSelected(parent);
	}
}
