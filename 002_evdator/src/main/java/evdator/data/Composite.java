package evdator.data;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import melvotra.util.IFilteredCollection;
import melvotra.util.IdentityHashSet;
import melvotra.util.Predicates;
import melvotra.util.Sets;
import melvotra.util.theUtil;

import evdator.Intl;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.util.MerlinUtil;

/**
 * A named group of model elements: members of type T and nested groups, in order. Members added to a
 * composite that belongs to a domain join that domain under this composite, and the domain hears of it
 * (added/removed events on the member, CHILD_ADDED/CHILD_REMOVED/CHILDREN_CHANGED on the composite).
 * A group's properties, other than its own, are those of its members ({@link #getProperty(Object, Collection)}).
 */
public abstract class Composite<T extends ICompElement> extends NamedMerlinObj implements ICompElement, IRestorable
{
	private static final long serialVersionUID = 1L;

	/** The properties a group defines itself. */
	public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(NAME);

	private static final Predicate<ICompElement> s_acceptAll = Predicates.alwaysTrue();

	private transient List<ICompElement> d_members = new ArrayList<>();

	protected Composite(String name)
	{
		super(name);
	}

	// ==== members ====

	/** The direct members (elements and nested groups) in order, as a new list. */
	public List<ICompElement> getMembers()
	{
		return new ArrayList<>(d_members);
	}

	/** The direct members of the type. */
	public <X> List<X> getMembers(Class<X> type)
	{
		return theUtil.preFilter(d_members, type, Predicates.alwaysTrue());
	}

	@Override
	public List<ICompElement> getChildren()
	{
		return Collections.unmodifiableList(d_members);
	}

	/** All members at any depth (through the children of members), groups included. */
	public List<ICompElement> getDeepMembers()
	{
		return getDeepMembers(ICompElement.class);
	}

	/** The members of the type at any depth. */
	public <X> List<X> getDeepMembers(Class<X> type)
	{
		return new ArrayList<>(MerlinUtil.flatten(getChildren(), type));
	}

	/** The nested groups at any depth. */
	@SuppressWarnings("rawtypes")
	public List<Composite> getDeepNodes()
	{
		return getDeepMembers(Composite.class);
	}

	/** The elements (not groups) at any depth. */
	@SuppressWarnings("unchecked")
	public IFilteredCollection<T> flatten()
	{
		return theUtil.filter(getDeepMembers(ICompElement.class), (Predicate<T>)obj -> !(obj instanceof Composite));
	}

	/** The rooms of the type at any depth whose room type passes the filter. */
	public <X extends ISchematicRoom> IFilteredCollection<X> flattenRooms(Class<X> type, Predicate<? super ISchematicRoom.Type> typeFilter)
	{
		return flatten(type, room -> typeFilter.test(room.getType()));
	}

	public <X extends ISchematicRoom> IFilteredCollection<X> flattenRooms(Class<X> type, ISchematicRoom.Type roomType)
	{
		return flattenRooms(type, t -> t == roomType);
	}

	public boolean containsDeep(Object obj)
	{
		return getDeepMembers(ICompElement.class).stream().anyMatch(m -> m == obj);
	}

	public int indexOf(ICompElement obj)
	{
		for(int m = 0; m < d_members.size(); m++)
			if(d_members.get(m) == obj)
				return m;
		return -1;
	}

	public boolean isEmpty()
	{
		return d_members.isEmpty();
	}

	// ==== editing ====

	/** Which elements this group may hold. */
	public Predicate<ICompElement> getFilter()
	{
		return s_acceptAll;
	}

	/** Adds the element at the end. */
	public void add(ICompElement obj)
	{
		d_members.add(obj);
		attach(obj);
	}

	public void addAll(Collection<? extends ICompElement> objs)
	{
		pauseUpdates();
		for(ICompElement obj : new ArrayList<>(objs))
			add(obj);
		resumeUpdates();
	}

	public void addAll(ICompElement... objs)
	{
		addAll(Arrays.asList(objs));
	}

	/** Adds the elements so that they stand, in order, from the index on. */
	public void insert(Collection<? extends ICompElement> objs, int ix)
	{
		ICompElement[] arr = objs.toArray(new ICompElement[0]);
		int[] ixs = new int[arr.length];
		for(int m = 0; m < arr.length; m++)
			ixs[m] = ix + m;
		insert(arr, ixs);
	}

	/**
	 * Adds each element so that it stands at its index (indexes ascending, counted in the final order).
	 * Elements go through {@link #add(ICompElement)}, so a subclass's checks and bookkeeping apply.
	 */
	public void insert(ICompElement[] objs, int[] ix)
	{
		pauseUpdates();
		for(int m = 0; m < objs.length; m++)
		{
			add(objs[m]);
			int at = indexOf(objs[m]);
			if(at < 0)
				continue; // refused by the subclass
			d_members.remove(at);
			d_members.add(Math.min(ix[m], d_members.size()), objs[m]);
		}
		changedEvt(EvdatorData.CHILDREN_CHANGED);
		resumeUpdates();
	}

	/** Puts the members in the order given (members not listed keep their place after them). */
	public void reorder(Collection<? extends ICompElement> order)
	{
		List<ICompElement> newOrder = new ArrayList<>();
		Set<ICompElement> listed = new IdentityHashSet<>();
		for(ICompElement obj : order)
			if(indexOf(obj) >= 0 && listed.add(obj))
				newOrder.add(obj);
		for(ICompElement obj : d_members)
			if(!listed.contains(obj))
				newOrder.add(obj);
		d_members = newOrder;
		changedEvt(EvdatorData.CHILDREN_CHANGED);
	}

	/** @return false if the element is not a direct member */
	public boolean remove(ICompElement obj)
	{
		int ix = indexOf(obj);
		if(ix < 0)
			return false;
		d_members.remove(ix);
		detach(obj);
		return true;
	}

	public void removeAll(Collection<?> objs)
	{
		pauseUpdates();
		for(Object obj : new ArrayList<>(objs))
			if(obj instanceof ICompElement elem)
				remove(elem);
		resumeUpdates();
	}

	/** Removes all members (without going through {@link #remove(ICompElement)}). */
	public void clear()
	{
		pauseUpdates();
		List<ICompElement> old = d_members;
		d_members = new ArrayList<>();
		for(ICompElement obj : old)
			detach(obj);
		resumeUpdates();
	}

	/** Removes the nested groups that are empty, at any depth. */
	public void prune()
	{
		pauseUpdates();
		for(Composite<?> group : getMembers(Composite.class))
		{
			group.prune();
			if(group.isEmpty())
				remove(group);
		}
		resumeUpdates();
	}

	private void attach(ICompElement obj)
	{
		EvdatorData md = getDomain();
		if(md != null)
		{
			addChild(obj);
			// again here, for members whose setDomain skips a domain they already have
			md.hierarchy.removeFromHierarchy(obj);
			md.hierarchy.addToHierarchy(this, obj);
		}
	}

	private void detach(ICompElement obj)
	{
		if(getDomain() != null)
			removeChild(obj);
	}

	// ==== groups ====

	/** A new, empty group that can go into this one, or null if this group takes no sub-groups. */
	public Composite<?> newGroup(String name)
	{
		return null;
	}

	public String getNewGroupName()
	{
		return Intl.intl("Group");
	}

	public boolean canAddGroup()
	{
		return newGroup(getNewGroupName()) != null;
	}

	// ==== properties ====

	@Override
	public Set<Object> getPropTypes(int options)
	{
		if((options & PROPS_LOCAL) != 0)
			return PROP_TYPES;
		Set<Object> types = new LinkedHashSet<>(getPropTypes(PROPS_LOCAL));
		types.addAll(getPropTypes(0, d_members));
		return types;
	}

	@Override
	public Object getProperty(Object key)
	{
		if(key == NAME)
			return getName();
		return getProperty(key, d_members);
	}

	@Override
	public <V> void setProperty(Object key, V value)
	{
		if(key == NAME)
			setName((String)value);
		else
			setProperty(key, value, d_members);
	}

	/**
	 * The property keys of the objects: all that any of them has, or with {@link #PROPS_SHARED} only
	 * those they all have; with {@link #PROPS_LOCAL} only what the objects define themselves.
	 */
	public static Set<Object> getPropTypes(int options, Collection<? extends ICompElement> objs)
	{
		Set<Object> result = null;
		for(ICompElement obj : objs)
		{
			Set<Object> types = obj.getPropTypes(options & PROPS_LOCAL);
			if(result == null)
				result = new LinkedHashSet<>(types);
			else if((options & PROPS_SHARED) != 0)
				result.retainAll(types);
			else
				result.addAll(types);
		}
		return result == null ? new LinkedHashSet<>() : result;
	}

	/**
	 * The value the objects share for the property: {@link #NOT_SUPPORTED} if none has it,
	 * {@link #NON_UNIFORM} if their values differ.
	 */
	public static Object getProperty(Object key, Collection<? extends ICompElement> objs)
	{
		Object val = NOT_SUPPORTED;
		for(ICompElement obj : objs)
		{
			Object v = obj.getProperty(key);
			if(v == NON_UNIFORM)
				return NON_UNIFORM;
			if(v == NOT_SUPPORTED)
				continue;
			if(val == NOT_SUPPORTED)
				val = v;
			else if(!Objects.equals(val, v))
				return NON_UNIFORM;
		}
		return val;
	}

	/** Sets the property on each of the objects that has it. */
	public static void setProperty(Object key, Object value, Collection<? extends ICompElement> objs)
	{
		for(ICompElement obj : new ArrayList<>(objs))
			if(obj.getPropTypes(0).contains(key))
				obj.setProperty(key, value);
	}

	/** The domain of the first of the objects that has one. */
	public static EvdatorData getDomain(Collection<? extends IMerlinObj> objs)
	{
		for(IMerlinObj obj : objs)
			if(obj.getDomain() != null)
				return obj.getDomain();
		return null;
	}

	/** The group (the root or one nested in it) whose direct member the object is, or null. */
	@SuppressWarnings("unchecked")
	public static <X extends ICompElement> Composite<X> findParent(Composite<?> root, ICompElement obj)
	{
		if(root.indexOf(obj) >= 0)
			return (Composite<X>)root;
		for(Composite<?> group : root.getMembers(Composite.class))
		{
			Composite<X> parent = findParent(group, obj);
			if(parent != null)
				return parent;
		}
		return null;
	}

	// ==== restore, copy, save ====

	/** A copy holding the same members: restoring from it puts the members back as they are now. */
	@Override
	public Object getRestoreObj()
	{
		return clone();
	}

	/** Takes the members of the other group (a restore copy, or the group of another model). */
	@Override
	public void restoreFrom(Object obj)
	{
		if(!(obj instanceof Composite<?> src))
			return;
		pauseUpdates();
		List<ICompElement> old = d_members;
		List<ICompElement> now = new ArrayList<>(src.d_members);
		Set<ICompElement> kept = new IdentityHashSet<>(now);
		Set<ICompElement> had = new IdentityHashSet<>(old);
		d_members = now;
		for(ICompElement member : old)
			if(!kept.contains(member))
				detach(member);
		for(ICompElement member : now)
			if(!had.contains(member))
				attach(member);
		changedEvt(EvdatorData.CHILDREN_CHANGED);
		resumeUpdates();
	}

	/** A group outside the model with the same members (the members are not copied). */
	@Override
	public Object clone()
	{
		Composite<?> clone = (Composite<?>)super.clone();
		clone.d_members = new ArrayList<>(d_members);
		return clone;
	}

	/** The members written with the model; a subclass may leave some out. */
	protected Collection<? extends ICompElement> getSerializedMembers()
	{
		return d_members;
	}

	private void writeObject(ObjectOutputStream out) throws IOException
	{
		out.defaultWriteObject();
		out.writeObject(new ArrayList<>(getSerializedMembers()));
	}

	@SuppressWarnings("unchecked")
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		d_members = (List<ICompElement>)in.readObject();
	}

	@Override
	public String toString()
	{
		return String.valueOf(getName());
	}
}
