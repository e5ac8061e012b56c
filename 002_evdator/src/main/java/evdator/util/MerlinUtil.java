package evdator.util;

import java.awt.Color;
import java.util.AbstractCollection;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;
import java.util.Stack;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import org.jscience.physics.units.Unit;

import melvotra.units.IUnitSrc;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;
import melvotra.util.Filters;
import melvotra.util.Global;
import melvotra.util.IdentityHashSet;
import melvotra.util.theUtil;

import evdator.EntryPointFactory;
import evdator.EvdatorApp;
import evdator.data.Composite;
import evdator.data.ICompElement;
import evdator.data.IMerlinObj;
import evdator.data.INamed;
import evdator.data.MerlinHierarchy;
import evdator.data.EvdatorData;
import evdator.data.schematics.ISchematicObj;
import evdator.data.schematics.geom.ASchematicComp;
import evdator.data.schematics.geom.ISchematicComp;
import evdator.geom.Geometry;

public class MerlinUtil extends theUtil {

	public static final boolean USE_ASTAR_SEARCH = false;

	/**
	 * Converts a Point3D object defined in internal merlin units to user units
	 * 
	 * @return user units
	 */
	public static UnitPoint3D getUPoint3D(Point3d p) {
		// Get our preferred length unit
		Unit curlu = EvdatorApp.getApp().getUnitSystem().getLength();
		// convert point
		return UnitPoint3D.convert(p, Geometry.LENGTH_UNIT, curlu);
	}

	public static String format(double v, Unit from, Unit to) {
		return Global.format(UnitDouble.convert(v, from, to), to);
	}

	public static String format(double v, Unit from, IUnitSrc unitType) {
		return format(v, from, unitType.getUnit());
	}

	/**
	 * The int unit type is resolved through the current application's unit system.
	 */
	public static String format(double v, Unit from, int unitType) {
		return format(v, from, EvdatorApp.getApp().getUnitSystem().getUnit(unitType));
	}

	public static String format(UnitDouble v, Unit to) {
		return format(v.getValueNoUnit(), v.getUnit(), to);
	}

	public static String format(UnitDouble v, IUnitSrc unitType) {
		return format(v.getValueNoUnit(), v.getUnit(), unitType.getUnit());
	}

	public static String format(UnitDouble v, int unitType) {
		return format(v.getValueNoUnit(), v.getUnit(), unitType);
	}

	/**
	 * Gets the formatted name from the object
	 * 
	 * @param obj Object
	 */
	public static String getName(IMerlinObj obj) {
		// A null object gets an empty name, never null.
		if (obj == null) {
			return "";
		}
		// Attempt to get the name from the Object if it's name with a domain
		EvdatorData domain = (EvdatorData) obj.getDomain();
		if (domain == null) {
			domain = EvdatorApp.getAppData();
			if (domain == null) {
				if (obj instanceof INamed) {
					return ((INamed) obj).getName();
				} else {
					return obj.toString();
				}
			}
		}
		return EntryPointFactory.get(obj).tvEntryPoint.getName(domain, obj);
	}

	/**
	 * Gets the name from the Object
	 * 
	 * @param obj Object
	 * @return String of the formatted name
	 */
	public static String getName(Object obj) {
		if (obj instanceof IMerlinObj) {
			return getName((IMerlinObj) obj);
		} else if (obj instanceof INamed) {
			return ((INamed) obj).getName();
		} else {
			return obj == null ? "" : obj.toString();
		}
	}

	/**
	 * Gets the name of the full path from the root to the object
	 * 
	 * @return Name of the full path
	 */
	public static String getNameWithBreadcrumbs(Object root, IMerlinObj mobj) {
		EvdatorData md = EvdatorApp.getApp().getData();
		// Non-IMerlinObj steps and empty names are skipped. For example, Site, an unnamed group,
		// Floor1 gives "Site->Floor1".
		Object[] path = md.hierarchy.getPath(mobj, root, false);
		StringBuilder desc = new StringBuilder();
		for (int m = 0; m < path.length; m++) {
			Object obj = path[m];
			if (obj instanceof IMerlinObj) {
				String name = getName((IMerlinObj) obj);
				if ((name != null) && (!name.isEmpty())) {
					if (desc.length() != 0) {
						desc.append("->");
					}
					desc.append(name);
				}
			}
		}
		return desc.toString();
	}

	// Convenience methods for searching Composites

	public static <T> Collection<T> getEnabledMembers(EvdatorData md, Composite<? extends ICompElement> root,
			Class<T> type, boolean deep) {
		Collection<T> base = deep ? root.getDeepMembers(type) : root.getMembers(type);
		return getEnabledMembers(md, base, type);
	}

	public static <T> Collection<T> getEnabledMembers(EvdatorData md, Collection<? extends Object> objs,
			Class<T> type) {
		return filter(objs, type, (o) -> {
			return EntryPointFactory.get(o).tvEntryPoint.isEnabled(md, o);
		});
	}

	/**
	 * A deep, unmodifiable collection view of another source collection.
	 */
	public static class DeepCollection<T> extends AbstractCollection<T> {

		/**
		 * -1 means not yet counted. The count is taken once and cached, while iterator() and
		 * isEmpty() walk the source again on every call.
		 */
		private int d_size = -1;
		private final Class<T> d_typeFilter;
		private final Predicate<? super T> d_filter;
		private final Collection<?> d_objs;

		/**
		 * The root itself is returned too if it matches the type and filter, followed by its
		 * descendants.
		 */
		public DeepCollection(Object root, Class<T> typeFilter, Predicate<? super T> filter) {
			this(Collections.singleton(root), typeFilter, filter);
		}

		public DeepCollection(Collection<?> objs, Class<T> typeFilter, Predicate<? super T> filter) {
			d_typeFilter = typeFilter;
			d_filter = filter;
			d_objs = objs;
		}

		@Override
		public Iterator<T> iterator() {
			return new DeepIterator<>(d_objs, d_typeFilter, d_filter);
		}

		@Override
		public int size() {
			if (d_size == -1) {
				d_size = 0;
				for (Iterator<T> it = iterator(); it.hasNext();) {
					d_size++;
					it.next();
				}
			}
			return d_size;
		}

		@Override
		public boolean isEmpty() {
			return !iterator().hasNext();
		}

	}

	/**
	 * Iterates over the elements in a MerlinObj.
	 * 
	 * The contents will be flattened based on the IMerlinObj objs returned by
	 * {@link IMerlinObj#getChildren()}. Only elements matching the specified type T
	 * and the provided predicate will be returned by this iterator.
	 *
	 * @param <T> Type to filter for
	 */
	private static class DeepIterator<T> implements Iterator<T> {

		private final Class<T> d_typeFilter;
		private final Predicate<? super T> d_filter;
		private final Stack<Iterator<?>> d_iteratorStack;
		private T d_nextObj;

		public DeepIterator(Collection<?> objs, Class<T> typeFilter, Predicate<? super T> filter) {
			d_typeFilter = typeFilter;
			d_filter = filter;
			d_iteratorStack = new Stack<>();
			d_iteratorStack.push(objs.iterator());
			// Prefetches in the constructor so hasNext() is correct before the first next().
			prefetchNext();
		}

		@SuppressWarnings("unchecked")
		private void prefetchNext() {
			for (;;) {
				if (d_iteratorStack.isEmpty()) {
					return;
				}
				Iterator<?> curIt = d_iteratorStack.peek();
				while (curIt.hasNext()) {
					boolean found = false;
					Object next = curIt.next();
					// Pre-order: a matching element is returned before its children.
					if (d_typeFilter.isInstance(next) && d_filter.test((T) next)) {
						d_nextObj = (T) next;
						found = true;
					}
					// Children are pushed even when the parent does not match, so the filter never
					// prunes a subtree.
					if (next instanceof IMerlinObj) {
						Collection<? extends IMerlinObj> children = ((IMerlinObj) next).getChildren();
						// Attempt to recurse down if possible
						if (!children.isEmpty()) {
							curIt = children.iterator();
							d_iteratorStack.push(curIt);
						}
					}
					// Returns only after pushing children, so the next call resumes inside them.
					if (found) {
						return;
					}
				}
				d_iteratorStack.pop();
			}
		}

		@Override
		public boolean hasNext() {
			// The stack is non-empty exactly when d_nextObj holds an element not yet returned.
			return !d_iteratorStack.isEmpty();
		}

		@Override
		public T next() {
			T next = d_nextObj;
			prefetchNext();
			return next;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}

	}

	public static Collection<Object> flatten(Collection<?> objs) {
		return new DeepCollection<>(objs, Object.class, Filters.acceptAll());
	}

	public static <T> Collection<T> flatten(Collection<?> objs, Class<T> type) {
		return new DeepCollection<>(objs, type, Filters.acceptAll());
	}

	public static <T> Collection<T> flatten(Collection<?> objs, Class<T> type, Predicate<? super T> filter) {
		return new DeepCollection<>(objs, type, filter);
	}

	public static Collection<ICompElement> flattenComposites(Collection<? extends IMerlinObj> objs) {
		// Composite objects are left out, but their children are still visited.
		return flatten(objs, ICompElement.class, CompositeFilter.INSTANCE);
	}

	public static class CompositeFilter<T> implements Predicate<T> {

		public static final CompositeFilter<Object> INSTANCE = new CompositeFilter<>();

		@Override
		public boolean test(T o) {
			return !(o instanceof Composite<?>);
		}

	}

	public static boolean test(int options, int option) {
		// True only if every bit of option is set. For options 0b0110, option 0b0010 gives true
		// and 0b0011 gives false. An option of 0 is always true.
		return (options & option) == option;
	}

	public static boolean isConnected(ISchematicComp source, ISchematicObj... targets) {
		return isConnected(source, Arrays.asList(targets));
	}

	public static boolean isConnected(ISchematicComp source, Collection<? extends ISchematicObj> targets) {
		return isConnectedBruteForce(source, targets);
	}

	@SuppressWarnings({ "unused", "unchecked" })
	private static Set<? extends ISchematicObj> toSet(Collection<? extends ISchematicObj> objs) {
		if (objs instanceof Set) {
			return (Set<? extends ISchematicObj>) objs;
		} else {
			if (objs.isEmpty()) {
				return Collections.emptySet();
			}
			if (objs.size() == 1) {
				return Collections.singleton(objs.iterator().next());
			} else {
				return new IdentityHashSet<>(objs);
			}
		}
	}

	/**
	 * Checks if the source is connected to any of the targets through enabled
	 * components.
	 * 
	 * @param obj1    Source component
	 * @param targets Objects to look for
	 * @return true if any target is reachable from the source
	 */
	private static boolean isConnectedBruteForce(ISchematicComp obj1, Collection<? extends ISchematicObj> targets) {
		for (ISchematicObj target : targets) {
			if (isConnectedBruteForce(obj1, target)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Depth-first search over getConnections. A disabled ASchematicComp is neither matched nor
	 * walked through. A neighbour that is not an ISchematicComp can match the target but is not
	 * expanded. The closed set stops cycles, and each target gets its own search.
	 */
	private static boolean isConnectedBruteForce(ISchematicComp obj1, ISchematicObj obj2) {
		if (obj1 == obj2) {
			return true;
		}
		Set<ISchematicObj> closed = new IdentityHashSet<>();
		Deque<ISchematicObj> open = new ArrayDeque<>();
		open.push(obj1);
		closed.add(obj1);
		while (!open.isEmpty()) {
			ISchematicObj comp = open.pop();
			for (ISchematicObj adj : comp.getConnections()) {
				if (adj instanceof ASchematicComp) {
					if (!((ASchematicComp) adj).isEnabled()) {
						continue;
					}
				}
				if (adj == obj2) {
					return true;
				}
				if (adj instanceof ISchematicComp) {
					if (closed.add(adj)) {
						open.push(adj);
					}
				}
			}
		}
		return false;
	}

	// Some utilities
	public static Color newRandomOccColor() {
		return newRandomOccColor(new Random());
	}

	public static Color newRandomOccColor(Random r) {
		// Each channel is 0 to 255, and the colour is fully opaque.
		return new Color(r.nextInt(256), r.nextInt(256), r.nextInt(256));
	}

	/**
	 * Comparator that sorts items by name, ignoring case.
	 *
	 * @param <T> Type of items to compare.
	 */
	public static class SortByName<T extends IMerlinObj> implements Comparator<T> {
		@Override
		public int compare(T o1, T o2) {
			String name1 = MerlinUtil.getName(o1);
			String name2 = MerlinUtil.getName(o2);
			return name1.compareToIgnoreCase(name2);
		}
	}

	/**
	 * Returns a comparator that sorts by hierarchy if any item is an ancestor of
	 * another item, otherwise by name.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends IMerlinObj> Comparator<T> getSorter(EvdatorData md, Collection<? extends T> items) {
		// A caller's Set is used with its own equality. Other collections use identity.
		Set<? extends T> itemSet = (items instanceof Set) ? (Set<? extends T>) items : new IdentityHashSet<>(items);
		boolean containsHierarchy = items.stream().anyMatch(item -> {
			Object o = item;
			// Walks all ancestors, so one item anywhere below another switches to hierarchy order.
			while (o != null) {
				Object parent = md.hierarchy.getParent(o);
				if (itemSet.contains(parent)) {
					return true;
				}
				o = parent;
			}
			return false;
		});
		if (containsHierarchy) {
			return new MerlinHierarchy.FlattenedComparator<>(md.hierarchy);
		}
		return new SortByName<>();
	}

	// More utilities

	/**
	 * Tests if the item is not a root Object, i.e. it has no domain or its parent
	 * is not its domain.
	 * 
	 * @return boolean <b>true </b> if not a root Object. <b>false </b> if is a root
	 *         Object
	 */
	public static boolean isNonRoot(IMerlinObj obj) {
		return (obj.getDomain() == null) || (obj.getParent() != obj.getDomain());
	}

	public static boolean containsAll(Collection<Double> items, double tol, double... xs) {
		// An empty xs gives true.
		return Arrays.stream(xs).allMatch(x -> contains(items, tol, x));
	}

	public static boolean contains(Collection<Double> items, double tol, double x) {
		// The comparison is strict, so tol 0 never matches. For items {1.0, 2.0}, tol 0.01 and x
		// 1.005, the result is true.
		return items.stream().anyMatch(value -> Math.abs(x - value.doubleValue()) < tol);
	}

}
