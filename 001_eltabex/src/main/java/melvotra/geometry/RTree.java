package melvotra.geometry;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import melvotra.geometry.search.Containment;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;

/**
 * An R-tree (Guttman, quadratic split) of objects by bounding box. Objects are told apart by identity; an
 * object is held once. Removing objects condenses the tree (reinserting the objects of underfull nodes),
 * unless condensing is paused, in which case it is done when it resumes.
 */
public class RTree<T>
{
	private final int d_minEntries, d_maxEntries;
	private final Map<T, Node> d_leafOf = new IdentityHashMap<>();
	private Node d_root;
	private int d_pauseCount;
	private boolean d_needsCondense;

	private static class Entry
	{
		final AABox box;
		final Object item; // a Node, or the object in a leaf

		Entry(AABox box, Object item)
		{
			this.box = box;
			this.item = item;
		}
	}

	private static class Node
	{
		final boolean leaf;
		final List<Entry> entries = new ArrayList<>();
		Node parent;

		Node(boolean leaf)
		{
			this.leaf = leaf;
		}

		AABox bounds()
		{
			AABox box = new AABox();
			for (Entry e : entries)
				box.add(e.box);
			return box;
		}
	}

	public RTree(int minEntries, int maxEntries)
	{
		d_minEntries = Math.max(1, Math.min(minEntries, maxEntries / 2));
		d_maxEntries = maxEntries;
		clear();
	}

	public void clear()
	{
		d_root = new Node(true);
		d_leafOf.clear();
		d_needsCondense = false;
	}

	/** @return the bounds of all objects */
	public AABox getBoundingBox()
	{
		return d_root.bounds();
	}

	/** @return the box the object was inserted with, or null if it is not held */
	public AABox getBounds(T obj)
	{
		Node leaf = d_leafOf.get(obj);
		if (leaf == null)
			return null;
		for (Entry e : leaf.entries)
			if (e.item == obj)
				return new AABox(e.box);
		return null;
	}

	/** Adds obj with the given bounds (replacing it if already held). */
	public void insert(AABox box, T obj)
	{
		if (d_leafOf.containsKey(obj))
			remove(obj);
		insert(new Entry(new AABox(box), obj));
	}

	/** @return whether obj was held */
	public boolean remove(T obj)
	{
		Node leaf = d_leafOf.remove(obj);
		if (leaf == null)
			return false;
		leaf.entries.removeIf(e -> e.item == obj);
		refit(leaf);
		d_needsCondense = true;
		if (d_pauseCount == 0)
			condense();
		return true;
	}

	public void pauseCondensing()
	{
		++d_pauseCount;
	}

	public void resumeCondensing()
	{
		if (d_pauseCount > 0 && --d_pauseCount == 0)
			condense();
	}

	/** Marks every object whose box passes the test, with how it relates to the test's region. */
	public void find(ITest<AABox> test, IResult<? super T> result)
	{
		find(d_root, test, result);
	}

	@SuppressWarnings("unchecked")
	private void find(Node node, ITest<AABox> test, IResult<? super T> result)
	{
		for (Entry e : node.entries)
		{
			if (!e.box.isValid())
				continue;
			Containment c = test.test(e.box);
			if (!c.positive)
				continue;
			if (node.leaf)
				result.mark((T) e.item, c);
			else if (c == Containment.INSIDE)
				markAll((Node) e.item, result);
			else
				find((Node) e.item, test, result);
		}
	}

	@SuppressWarnings("unchecked")
	private void markAll(Node node, IResult<? super T> result)
	{
		for (Entry e : node.entries)
		{
			if (node.leaf)
				result.mark((T) e.item, Containment.INSIDE);
			else
				markAll((Node) e.item, result);
		}
	}

	@SuppressWarnings("unchecked")
	private void insert(Entry entry)
	{
		// choose the leaf whose box grows least
		Node node = d_root;
		while (!node.leaf)
		{
			Entry best = null;
			double bestGrowth = 0, bestVol = 0;
			for (Entry e : node.entries)
			{
				double vol = e.box.volume(0);
				AABox grown = new AABox(e.box);
				grown.add(entry.box);
				double growth = grown.volume(0) - vol;
				if (best == null || growth < bestGrowth || (growth == bestGrowth && vol < bestVol))
				{
					best = e;
					bestGrowth = growth;
					bestVol = vol;
				}
			}
			node = (Node) best.item;
		}
		add(node, entry);
		if (node.leaf)
			d_leafOf.put((T) entry.item, node);
		while (node.entries.size() > d_maxEntries)
			node = split(node);
		refit(node);
	}

	private void add(Node node, Entry entry)
	{
		node.entries.add(entry);
		if (entry.item instanceof Node child)
			child.parent = node;
	}

	/** Splits an overfull node in two; @return its parent (new root if needed) */
	@SuppressWarnings("unchecked")
	private Node split(Node node)
	{
		List<Entry> all = new ArrayList<>(node.entries);
		node.entries.clear();
		Node other = new Node(node.leaf);
		// seeds: the pair wasting most volume together
		int s1 = 0, s2 = 1;
		double worst = Double.NEGATIVE_INFINITY;
		for (int i = 0; i < all.size(); ++i)
		{
			for (int j = i + 1; j < all.size(); ++j)
			{
				AABox b = new AABox(all.get(i).box);
				b.add(all.get(j).box);
				double waste = b.volume(0) - all.get(i).box.volume(0) - all.get(j).box.volume(0);
				if (waste > worst)
				{
					worst = waste;
					s1 = i;
					s2 = j;
				}
			}
		}
		Entry e1 = all.get(s1), e2 = all.get(s2);
		all.remove(s2);
		all.remove(s1);
		add(node, e1);
		add(other, e2);
		AABox b1 = new AABox(e1.box), b2 = new AABox(e2.box);
		while (!all.isEmpty())
		{
			Entry e;
			Node target;
			if (node.entries.size() + all.size() == d_minEntries)
				target = node;
			else if (other.entries.size() + all.size() == d_minEntries)
				target = other;
			else
				target = null;
			if (target != null)
				e = all.remove(all.size() - 1);
			else
			{
				e = all.remove(all.size() - 1);
				AABox g1 = new AABox(b1), g2 = new AABox(b2);
				g1.add(e.box);
				g2.add(e.box);
				double d1 = g1.volume(0) - b1.volume(0), d2 = g2.volume(0) - b2.volume(0);
				target = d1 < d2 || (d1 == d2 && node.entries.size() <= other.entries.size()) ? node : other;
			}
			add(target, e);
			(target == node ? b1 : b2).add(e.box);
		}
		if (other.leaf)
			for (Entry e : other.entries)
				d_leafOf.put((T) e.item, other);
		Node parent = node.parent;
		if (parent == null)
		{
			parent = new Node(false);
			add(parent, new Entry(node.bounds(), node));
			d_root = parent;
		}
		add(parent, new Entry(other.bounds(), other));
		refitEntry(node);
		return parent;
	}

	/** Updates the boxes on the path from node to the root. */
	private void refit(Node node)
	{
		for (Node n = node; n.parent != null; n = n.parent)
			refitEntry(n);
	}

	private void refitEntry(Node node)
	{
		Node parent = node.parent;
		if (parent == null)
			return;
		for (Entry e : parent.entries)
		{
			if (e.item == node)
			{
				e.box.reset();
				e.box.add(node.bounds());
			}
		}
	}

	/** Removes underfull nodes, reinserting their objects, and shortens the tree. */
	private void condense()
	{
		if (!d_needsCondense)
			return;
		d_needsCondense = false;
		List<Entry> orphans = new ArrayList<>();
		collectUnderfull(d_root, orphans);
		while (!d_root.leaf && d_root.entries.size() == 1)
		{
			d_root = (Node) d_root.entries.get(0).item;
			d_root.parent = null;
		}
		if (!d_root.leaf && d_root.entries.isEmpty())
			d_root = new Node(true);
		for (Entry e : orphans)
			insert(e);
	}

	/** @return whether node became empty and was taken out of its parent */
	private boolean collectUnderfull(Node node, List<Entry> orphans)
	{
		if (!node.leaf)
			node.entries.removeIf(e -> collectUnderfull((Node) e.item, orphans));
		if (node != d_root && node.entries.size() < d_minEntries)
		{
			collectLeafEntries(node, orphans);
			return true;
		}
		if (node != d_root)
			refitEntry(node);
		return false;
	}

	@SuppressWarnings("unchecked")
	private void collectLeafEntries(Node node, List<Entry> orphans)
	{
		for (Entry e : node.entries)
		{
			if (node.leaf)
			{
				d_leafOf.remove((T) e.item);
				orphans.add(e);
			}
			else
				collectLeafEntries((Node) e.item, orphans);
		}
	}
}
