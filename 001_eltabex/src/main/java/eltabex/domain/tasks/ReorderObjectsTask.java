package eltabex.domain.tasks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import eltabex.domain.IPyroObject;
import eltabex.treeview.TVEntryPoint;
import eltabex.treeview.TVEntryPoints;

import melvotra.util.AUndoableTask;

/**
 * Moves objects (dragged in the tree) into a container at a position, through the containers' tree entry
 * points: objects from elsewhere are taken out of their containers, those already in the target change
 * place. Undoing puts every object back where it was.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class ReorderObjectsTask extends AUndoableTask
{
	private final IPyroObject d_target;
	private final int d_insertPos;
	private final List<IPyroObject> d_objs;
	private final List<IPyroObject> d_oldParents = new ArrayList<>();
	private final List<List<IPyroObject>> d_oldOrders = new ArrayList<>();

	public ReorderObjectsTask(IPyroObject target, int insertPos, Collection<? extends IPyroObject> objs)
	{
		d_target = target;
		d_insertPos = insertPos;
		d_objs = new ArrayList<>(objs);
	}

	@Override
	public void run()
	{
		d_oldParents.clear();
		d_oldOrders.clear();
		List<IPyroObject> members = new ArrayList<>(d_target.getMembers());
		// the position counts the target's members before it that stay in place
		int pos = 0;
		for (int m = 0; m < Math.min(d_insertPos, members.size()); m++)
		{
			if (!containsSame(d_objs, members.get(m)))
			{
				pos++;
			}
		}
		for (IPyroObject obj : d_objs)
		{
			IPyroObject parent = obj.getParent();
			if (parent != null && !containsSame(d_oldParents, parent))
			{
				d_oldParents.add(parent);
				d_oldOrders.add(new ArrayList<>(parent.getMembers()));
			}
		}
		for (IPyroObject obj : d_objs)
		{
			IPyroObject parent = obj.getParent();
			if (parent != null)
			{
				ep(parent).remove(parent, obj);
			}
		}
		List<IPyroObject> order = new ArrayList<>(d_target.getMembers());
		order.addAll(Math.min(pos, order.size()), d_objs);
		ep(d_target).addAll(d_target, d_objs);
		ep(d_target).reorder(d_target, order);
	}

	@Override
	public void undo()
	{
		ep(d_target).removeAll(d_target, d_objs);
		for (int m = 0; m < d_oldParents.size(); m++)
		{
			IPyroObject parent = d_oldParents.get(m);
			List<IPyroObject> order = d_oldOrders.get(m);
			List<IPyroObject> missing = new ArrayList<>();
			for (IPyroObject obj : order)
			{
				if (!containsSame(parent.getMembers(), obj))
				{
					missing.add(obj);
				}
			}
			ep(parent).addAll(parent, missing);
			ep(parent).reorder(parent, order);
		}
	}

	private static TVEntryPoint ep(Object obj)
	{
		return TVEntryPoints.ep(obj);
	}

	private static boolean containsSame(Collection<?> coll, Object obj)
	{
		return coll.stream().anyMatch(e -> e == obj);
	}
}
