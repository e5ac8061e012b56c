/*
 * Best-first graph search over caller-supplied neighbours, heuristic, edge cost and goal test,
 * returning either an AStarSuccess holding the goal's chain of ANode parents or an AStarFailure.
 * Each ANode keeps its parent, cost so far g and f = g + h, and the priority queue orders nodes by
 * f.
 */
package evdator.util;

import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToDoubleBiFunction;
import java.util.function.ToDoubleFunction;

public class AStar {

	public static class AStarFailure implements IAStarResult {
		public final static int BOUNDARY = 1;
		public final static int EDGE_FILTERED = 1 << 2;

		public final int types;

		public AStarFailure(int types) {
			this.types = types;
		}

		public boolean test(int type) {
			// All requested bits must be set: with types 5, test(1) and test(4) are true, test(3)
			// is false, and test(0) is always true.
			return (types & type) == type;
		}

		public boolean testBoundary() {
			return test(BOUNDARY);
		}

		public boolean testEdgeFiltered() {
			return test(EDGE_FILTERED);
		}
	}
	
	public static class AStarSuccess implements IAStarResult {
		public final ANode<?> node;

		public AStarSuccess(ANode<?> node) {
			this.node = node;
		}
	}
	
	public static interface IAStarResult {		
	}
	
	public static class ANode<NodeT> implements Comparable<ANode<NodeT>> {		
		public final ANode<NodeT> parent;
		public final NodeT node;
		public final double g;
		public final double f;

		public ANode(ANode<NodeT> parent, NodeT node, double g, double h) {
			this.parent = parent;
			this.node = node;
			this.g = g;
			this.f = g + h;
		}
		
		/**
		 * Counts nodes from this one back to the start, inclusive, so the start node returns 1 and
		 * its direct child 2.
		 */
		public int getPathCount() {
			int count = 1;
			ANode<NodeT> node = parent;
			while (node != null)
			{
				++count;
				node = node.parent;
			}
			return count;
		}
		
		@Override
		public int compareTo(ANode<NodeT> o) {
			int result = Double.compare(f, o.f);
			// Ties on f are broken by path length, so with equal f a node two steps from the start
			// is polled before one five steps away.
			if (result == 0) {
				if (equals(o)) return 0;
				final int count1 = this.getPathCount();
				final int count2 = o.getPathCount();
				return Integer.signum(count1 - count2);
			}
			return result;
		}
		
		@Override
		public boolean equals(Object obj) {
			if (obj == this) return true;
			if (!(obj instanceof ANode)) return false;
			@SuppressWarnings("unchecked")
			ANode<NodeT> node = (ANode<NodeT>)obj;
			
			boolean result = g == node.g && f == node.f && Objects.equals(this.node, node.node)
							&& Objects.equals(parent, node.parent);
			
			return result;			
		}
	}

	public static <NodeT> IAStarResult getPath(NodeT start,
			Function<NodeT, ? extends Collection<? extends NodeT>> getAdjacentNodes,
			ToDoubleFunction<NodeT> heuristic, 
			ToDoubleBiFunction<NodeT, NodeT> cost,
			Predicate<NodeT> goalReached) 
	{
		
		final double startH = heuristic.applyAsDouble(start);
		final PriorityQueue<ANode<NodeT>> open = new PriorityQueue<ANode<NodeT>>();		
		final Set<NodeT> closed = new HashSet<NodeT>();
		
		//TODO keep track of why we failed, i.e. boundary, failed edge
		//filter
		int failures = 0;
		
		ANode<NodeT> goalNode = null;
		final ANode<NodeT> startNode = new ANode<NodeT>(null, start, 0, startH); 
		open.add(startNode);
		// Nodes are marked closed when first discovered, not when expanded, so each node enters
		// the queue at most once and a later route to it is skipped.
		closed.add(startNode.node);
		
		while(!open.isEmpty()) {
			ANode<NodeT> anode = open.remove();
			NodeT node = anode.node;						

			// The goal test runs on polled nodes, so the start itself can be the goal, giving a
			// one-node path.
			if (goalReached.test(node)) {
				goalNode = anode;
				break;				
			}
					
			for (NodeT adjNode : getAdjacentNodes.apply(node)) {
				
				if (!closed.add(adjNode)) {
					continue;
				}
				
				final double h = heuristic.applyAsDouble(adjNode);
				final double g = anode.g + cost.applyAsDouble(node, adjNode);

				ANode<NodeT> nextANode = new ANode<>(anode, adjNode, g, h);
				open.add(nextANode);
			}
		}

		if (goalNode != null) {
			return new AStarSuccess(goalNode);
		}
		
		return new AStarFailure(failures);
	}
}
