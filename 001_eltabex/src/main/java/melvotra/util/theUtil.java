package melvotra.util;

import java.awt.Color;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/** Static helpers on collections, numbers with tolerance, equality, reflection and colours. */
public class theUtil {
	/** Modifiers of public final fields (see getAllDeclaredMembers). */
	public static final int PUBLIC_FINAL = Modifier.PUBLIC | Modifier.FINAL;

	private static final Random s_random = new Random();

	public theUtil() {
	}

	// ---- filtering and mapping

	/** The members of a source that passed a filter, in the source's order. */
	private static class FilteredCollection<T> extends AbstractSet<T> implements IFilteredCollection<T> {
		private final Set<T> d_accepted = new LinkedHashSet<>();
		private boolean d_rejected;

		@SuppressWarnings("unchecked")
		FilteredCollection(Iterable<?> source, Class<? super T> type, Predicate<? super T> filter) {
			for(Object o : source) {
				if((type == null || type.isInstance(o)) && filter.test((T)o)) {
					d_accepted.add((T)o);
				} else {
					d_rejected = true;
				}
			}
		}

		@Override
		public Iterator<T> iterator() {
			return d_accepted.iterator();
		}

		@Override
		public int size() {
			return d_accepted.size();
		}

		@Override
		public boolean contains(Object o) {
			return d_accepted.contains(o);
		}

		@Override
		public boolean isExclusive() {
			return !d_rejected && !d_accepted.isEmpty();
		}
	}

	/** The members of the source that are of the type. */
	public static <T> IFilteredCollection<T> filter(Iterable<?> objs, Class<? super T> type) {
		return new FilteredCollection<>(objs, type, Predicates.alwaysTrue());
	}

	/** The members of the source that are of the type and pass the filter. */
	public static <T> IFilteredCollection<T> filter(Iterable<?> objs, Class<? super T> type, Predicate<? super T> filter) {
		return new FilteredCollection<>(objs, type, filter);
	}

	/** The members of the source that pass the filter (which is handed them as T unchecked). */
	public static <T> IFilteredCollection<T> filter(Iterable<?> objs, Predicate<? super T> filter) {
		return new FilteredCollection<T>(objs, null, filter);
	}

	/** The members of the collection that are of the type and pass the filter, as a list in order. */
	public static <T> List<T> preFilter(Collection<?> objs, Class<T> type, Predicate<? super T> filter) {
		final List<T> result = new ArrayList<>();
		for(Object o : objs) {
			if(type.isInstance(o) && filter.test(type.cast(o))) {
				result.add(type.cast(o));
			}
		}
		return result;
	}

	public static <T, R> List<R> map(List<T> objs, Function<? super T, ? extends R> f) {
		final List<R> result = new ArrayList<>(objs.size());
		objs.forEach((o) -> result.add(f.apply(o)));
		return result;
	}

	public static <T, R> Set<R> map(Set<T> objs, Function<? super T, ? extends R> f) {
		final Set<R> result = new LinkedHashSet<>();
		objs.forEach((o) -> result.add(f.apply(o)));
		return result;
	}

	public static <T, R> Collection<R> map(Collection<T> objs, Function<? super T, ? extends R> f) {
		final List<R> result = new ArrayList<>(objs.size());
		objs.forEach((o) -> result.add(f.apply(o)));
		return result;
	}

	/** The concatenation of the collections the function gives for each member. */
	public static <T, R> List<R> flatMap(Collection<T> objs, Function<? super T, ? extends Collection<? extends R>> f) {
		final List<R> result = new ArrayList<>();
		objs.forEach((o) -> result.addAll(f.apply(o)));
		return result;
	}

	/** The optional's value if it is of the type. */
	public static <T> Optional<T> cast(Optional<?> obj, Class<T> type) {
		return obj.filter(type::isInstance).map(type::cast);
	}

	/** The collection sorted by the comparator, as a new list. */
	public static <T> List<T> sort(Comparator<? super T> cmp, Collection<? extends T> objs) {
		final List<T> result = new ArrayList<>(objs);
		result.sort(cmp);
		return result;
	}

	@SafeVarargs
	public static <E extends Enum<E>> EnumSet<E> toEnumSet(Class<E> type, E... values) {
		final EnumSet<E> set = EnumSet.noneOf(type);
		set.addAll(Arrays.asList(values));
		return set;
	}

	/** True if the array holds the object (by equals). */
	public static boolean contains(Object obj, Object[] objs) {
		for(Object o : objs) {
			if(Objects.equals(o, obj)) {
				return true;
			}
		}
		return false;
	}

	/** True if all members are equal (also if there are none). */
	public static boolean isUniform(Collection<?> objs) {
		final Iterator<?> it = objs.iterator();
		if(!it.hasNext()) {
			return true;
		}
		final Object first = it.next();
		while(it.hasNext()) {
			if(!Objects.equals(first, it.next())) {
				return false;
			}
		}
		return true;
	}

	public static <T> boolean isUniform(T[] objs) {
		return isUniform(Arrays.asList(objs));
	}

	/** The most frequent member of the type and how often it occurs (the first one met on a tie); null if there is none. */
	public static <T> Pair<T, Integer> getMaxOccurrence(Collection<?> objs, Class<T> type) {
		final Map<T, Integer> counts = new java.util.LinkedHashMap<>();
		for(Object o : objs) {
			if(type.isInstance(o)) {
				counts.merge(type.cast(o), 1, Integer::sum);
			}
		}
		Pair<T, Integer> max = null;
		for(Map.Entry<T, Integer> e : counts.entrySet()) {
			if(max == null || e.getValue() > max.v2) {
				max = new Pair<>(e.getKey(), e.getValue());
			}
		}
		return max;
	}

	/** Iterates over the value, repeated count times. */
	public static Iterator<Byte> iterate(byte value, int count) {
		return Collections.nCopies(Math.max(0, count), value).iterator();
	}

	/** {start, start+1, ..., start+count-1}. */
	public static int[] sequentialList(int start, int count) {
		final int[] list = new int[Math.max(0, count)];
		for(int i = 0; i < list.length; ++i) {
			list[i] = start + i;
		}
		return list;
	}

	// ---- arrays

	/** The members as an array of the given component type. */
	@SuppressWarnings("unchecked")
	public static <T> T[] toArray(Collection<? extends T> objs, Class<T> type) {
		return objs.toArray((T[])Array.newInstance(type, objs.size()));
	}

	/** The members as an array of their most specific common class (Object[] if empty). */
	@SuppressWarnings("unchecked")
	public static <T> T[] toArray(Collection<? extends T> objs) {
		Class<?> type = null;
		for(Object o : objs) {
			if(o != null) {
				if(type == null) {
					type = o.getClass();
				}
				while(!type.isInstance(o)) {
					type = type.getSuperclass();
				}
			}
		}
		return toArray(objs, (Class<T>)(type == null ? Object.class : type));
	}

	public static int[] toIntArray(Collection<Integer> objs) {
		return objs.stream().mapToInt(Integer::intValue).toArray();
	}

	public static double[] toDoubleArray(Collection<Double> objs) {
		return objs.stream().mapToDouble(Double::doubleValue).toArray();
	}

	// ---- numbers with tolerance

	/** |a-b| <= eps */
	public static boolean eq(double a, double b, double eps) {
		return Math.abs(a - b) <= eps;
	}

	/** |a| <= eps */
	public static boolean eq0(double a, double eps) {
		return Math.abs(a) <= eps;
	}

	/** a < b by more than eps */
	public static boolean lt(double a, double b, double eps) {
		return a < b - eps;
	}

	/** a <= b within eps */
	public static boolean le(double a, double b, double eps) {
		return a <= b + eps;
	}

	/** a > b by more than eps */
	public static boolean gt(double a, double b, double eps) {
		return a > b + eps;
	}

	/** a > eps */
	public static boolean gt0(double a, double eps) {
		return a > eps;
	}

	/** 0 if a and b are equal within eps, else -1 or 1. */
	public static int compare(double a, double b, double eps) {
		return eq(a, b, eps) ? 0 : (a < b ? -1 : 1);
	}

	public static double lerp(double a, double b, double t) {
		return a + (b - a) * t;
	}

	/** The system property as a double, or the default if it is not set or not a number. */
	public static double getSystemDouble(String key, double def) {
		try {
			final String val = System.getProperty(key);
			return val == null ? def : Double.parseDouble(val.trim());
		} catch(NumberFormatException e) {
			return def;
		}
	}

	// ---- equality and hashing

	/** Null-safe equality; arrays are compared by content, surrogates as {@link #equal(Object, Object, HashSet)}. */
	public static boolean equal(Object a, Object b) {
		if(a == b) {
			return true;
		}
		if(a == null || b == null) {
			return false;
		}
		if(a.getClass().isArray() && b.getClass().isArray()) {
			return Arrays.deepEquals(new Object[] { a }, new Object[] { b });
		}
		if(a instanceof ISurrogate || a instanceof ICyclicSurrogate) {
			return equal(a, b, new HashSet<>());
		}
		return a.equals(b);
	}

	/**
	 * Equality by content through surrogates: cyclic surrogates compare with cyclicEquals, a pair met
	 * again during the comparison counting as equal; other surrogates with surrogateEquals; the rest
	 * with equal(a, b).
	 */
	public static boolean equal(Object a, Object b, HashSet<UnorderedPair<Object, Object>> compared) {
		if(a == b) {
			return true;
		}
		if(a == null || b == null) {
			return false;
		}
		if(a instanceof ICyclicSurrogate cs) {
			return !compared.add(new UnorderedPair<>(a, b)) || cs.cyclicEquals(b, compared);
		}
		if(a instanceof ISurrogate s) {
			return s.surrogateEquals(b);
		}
		return equal(a, b);
	}

	public static boolean surrogateListsEqual(List<?> a, List<?> b, HashSet<UnorderedPair<Object, Object>> compared) {
		if(a.size() != b.size()) {
			return false;
		}
		for(int i = 0; i < a.size(); ++i) {
			if(!equal(a.get(i), b.get(i), compared)) {
				return false;
			}
		}
		return true;
	}

	/** True if each member of one set has a surrogate-equal member in the other and the sizes match. */
	public static boolean surrogateSetsEqual(Set<?> a, Set<?> b) {
		if(a == b) {
			return true;
		}
		if(a == null || b == null || a.size() != b.size()) {
			return false;
		}
		for(Object x : a) {
			boolean found = false;
			for(Object y : b) {
				if(found = equal(x, y, new HashSet<>())) {
					break;
				}
			}
			if(!found) {
				return false;
			}
		}
		return true;
	}

	/**
	 * True if the values under each key are surrogate-equal; keys present in only one of the maps
	 * count as a difference unless ignoreMissingKeys.
	 */
	public static boolean surrogateMapsEqual(Map<?, ?> a, Map<?, ?> b, boolean ignoreMissingKeys) {
		if(!ignoreMissingKeys && !a.keySet().equals(b.keySet())) {
			return false;
		}
		final HashSet<UnorderedPair<Object, Object>> compared = new HashSet<>();
		for(Map.Entry<?, ?> e : a.entrySet()) {
			if(b.containsKey(e.getKey()) && !equal(e.getValue(), b.get(e.getKey()), compared)) {
				return false;
			}
		}
		return true;
	}

	/** Null-safe hash code; arrays hash by content. */
	public static int hashCode(Object obj) {
		return obj == null ? 0 : obj.getClass().isArray() ? Arrays.deepHashCode(new Object[] { obj }) : obj.hashCode();
	}

	// ---- reflection

	/** Sets a (final) field declared in the object's class or a superclass. */
	public static void assignFinalField(Object obj, String field, Object value)
		throws NoSuchFieldException, IllegalAccessException {
		for(Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
			try {
				c.getDeclaredField(field);
			} catch(NoSuchFieldException e) {
				continue; // look in the superclass
			}
			assignFinalField(obj, c, field, value);
			return;
		}
		throw new NoSuchFieldException(field + " in " + obj.getClass().getName());
	}

	/** Sets a (final) field declared in the given class; used to restore final fields after deserialization. */
	public static void assignFinalField(Object obj, Class<?> declaring, String field, Object value)
		throws NoSuchFieldException, IllegalAccessException {
		final Field f = declaring.getDeclaredField(field);
		f.setAccessible(true);
		f.set(obj, value);
	}

	/**
	 * The values of the fields declared in the class (not inherited) that have all the given
	 * modifiers and hold an instance of the type, in declaration order; instance is the object to
	 * read instance fields from (null for static fields).
	 */
	public static <T> List<T> getAllDeclaredMembers(Class<?> owner, Object instance, Class<T> type, int modifiers) {
		final List<T> result = new ArrayList<>();
		for(Field f : owner.getDeclaredFields()) {
			if((f.getModifiers() & modifiers) == modifiers && (instance != null || Modifier.isStatic(f.getModifiers()))) {
				try {
					f.setAccessible(true);
					final Object val = f.get(Modifier.isStatic(f.getModifiers()) ? null : instance);
					if(type.isInstance(val)) {
						result.add(type.cast(val));
					}
				} catch(ReflectiveOperationException | RuntimeException e) {
					// not readable: skip
				}
			}
		}
		return result;
	}

	/** The values of the public static fields declared in the class that hold an instance of the type. */
	public static <T> List<T> getAllDeclaredPublicStaticMembers(Class<?> owner, Class<T> type) {
		return getAllDeclaredMembers(owner, null, type, Modifier.PUBLIC | Modifier.STATIC);
	}

	/** The value mapped to the class, or to its nearest superclass or interface that is mapped; null if none. */
	public static <V> V findObjectForClass(Map<?, V> map, Class<?> type) {
		for(Class<?> c : supertypes(type)) {
			final V val = map.get(c);
			if(val != null) {
				return val;
			}
		}
		return null;
	}

	/** Passes each value mapped to the class or one of its supertypes to the consumer. */
	public static <V> void findObjectsForClass(Map<?, V> map, Class<?> type, Consumer<? super V> found) {
		for(Class<?> c : supertypes(type)) {
			final V val = map.get(c);
			if(val != null) {
				found.accept(val);
			}
		}
	}

	/** The class and all its supertypes, nearest first (breadth first). */
	private static Set<Class<?>> supertypes(Class<?> type) {
		final Set<Class<?>> types = new LinkedHashSet<>();
		final List<Class<?>> queue = new ArrayList<>(List.of(type));
		for(int i = 0; i < queue.size(); ++i) {
			final Class<?> c = queue.get(i);
			if(types.add(c)) {
				if(c.getSuperclass() != null) {
					queue.add(c.getSuperclass());
				}
				queue.addAll(Arrays.asList(c.getInterfaces()));
			}
		}
		if(type.isInterface()) {
			types.add(Object.class);
		}
		return types;
	}

	// ---- text

	/** True if the text matches the pattern, in which * stands for any text and ? for any one character. */
	public static boolean wildcardMatch(String text, String pattern, boolean ignoreCase) {
		final StringBuilder re = new StringBuilder();
		for(String part : pattern.split("(?=[*?])|(?<=[*?])")) {
			re.append(part.equals("*") ? ".*" : part.equals("?") ? "." : Pattern.quote(part));
		}
		return Pattern.compile(re.toString(), ignoreCase ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0)
			.matcher(text).matches();
	}

	// ---- colours

	public static Color newRandomColor() {
		return new Color(s_random.nextInt(256), s_random.nextInt(256), s_random.nextInt(256));
	}

	/** A random hue, fully saturated and bright. */
	public static Color newRandomSatColor() {
		return Color.getHSBColor(s_random.nextFloat(), 1f, 1f);
	}

	/**
	 * The colour with its brightness moved by up to amount (0..1) in either direction; the offset is
	 * fixed by the colour and the seed, so a colour yields the same offset each time.
	 */
	public static Color generateRandomOffsetColor(Color base, float amount, int seed) {
		final Random r = new Random(base.getRGB() * 31L + seed);
		final float[] hsb = Color.RGBtoHSB(base.getRed(), base.getGreen(), base.getBlue(), null);
		final float b = Math.max(0f, Math.min(1f, hsb[2] + (2 * r.nextFloat() - 1) * amount));
		final Color c = Color.getHSBColor(hsb[0], hsb[1], b);
		return new Color(c.getRed(), c.getGreen(), c.getBlue(), base.getAlpha());
	}
}
