package eltabex.domain;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import eltabex.PyroMod;

/**
 * A named group of model objects of one type. Groups may hold sub-groups; adding or removing members
 * puts them in or takes them out of the group's model and reports it.
 *
 * @param <T> the type of the members.
 */
public class Composite<T extends IPyroObject> extends NamedPyroObject
{
	private static final long serialVersionUID = 1L;

	/** A property that can be read and set on each object of a type, e.g. to edit many at once. */
	public static interface IObjectProp
	{
		/** The type of object the property is on. */
		Class<?> getObjType();
	}

	/**
	 * A property of the objects of type O, of value type V.
	 *
	 * @param <O> the object type.
	 * @param <V> the value type.
	 */
	public static abstract class AObjectProp<O, V> implements IObjectProp
	{
		private final Class<O> d_type;

		public AObjectProp(Class<O> type)
		{
			d_type = type;
		}

		@Override
		public Class<?> getObjType()
		{
			return d_type;
		}

		public abstract void set(O obj, V prop);

		public abstract Object get(O obj);

		/** True if the two values are the same. */
		public boolean equal(V v1, V v2)
		{
			return Objects.equals(v1, v2);
		}
	}

	private final Class<? super T> d_type;
	private transient List<T> d_members = new ArrayList<>();

	/** A group of members of the given type; a sub-group of this type is accepted too. */
	public Composite(String name, Class<? super T> type)
	{
		super(name);
		d_type = type;
	}

	/** The type of the members. */
	@SuppressWarnings("unchecked")
	public Class<T> getType()
	{
		return (Class<T>) d_type;
	}

	/** True if the object can be a member of this group: of its type, or a group of the same type. */
	public boolean accept(IPyroObject obj)
	{
		// A sub-group is taken only if it is of exactly this class and has the very same member
		// type.
		return d_type.isInstance(obj) || obj instanceof Composite<?> c && c.getClass() == getClass() && d_type == c.d_type;
	}

	@Override
	public List<T> getMembers()
	{
		// This is the live list. Changing it directly sends no events and sets no domain.
		return d_members;
	}

	/** The direct members of the given type. */
	public <X> List<X> getMembers(Class<X> type)
	{
		List<X> members = new ArrayList<>();
		for (T member : d_members)
		{
			if (type.isInstance(member))
			{
				members.add(type.cast(member));
			}
		}
		return members;
	}

	/** All descendants, groups included. */
	public List<IPyroObject> getDeepMembers()
	{
		return Hierarchy.flatten(d_members, IPyroObject.class);
	}

	/** The descendants of the member type (sub-groups left out unless they are of that type). */
	@SuppressWarnings("unchecked")
	public List<T> flatten()
	{
		return (List<T>) Hierarchy.flatten(d_members, d_type);
	}

	public List<T> flatten(Predicate<T> filter)
	{
		List<T> list = flatten();
		list.removeIf(filter.negate());
		return list;
	}

	public <X> List<X> flatten(Class<X> type)
	{
		return Hierarchy.flatten(d_members, type);
	}

	public <X> List<X> flatten(Class<X> type, Predicate<X> filter)
	{
		return Hierarchy.flatten(d_members, type, filter);
	}

	public boolean containsDeep(IPyroObject obj)
	{
		// The group does not count as its own descendant; a null object is never contained.
		return obj != null && obj != this && Hierarchy.isDescendent(this, obj);
	}

	/** The member (looked for in sub-groups too) of the member type with the given name, or null. */
	public T get(String name)
	{
		// With duplicate names, the first in flatten order wins.
		for (T obj : flatten())
		{
			if (obj instanceof INamed named && Objects.equals(named.getName(), name))
			{
				return obj;
			}
		}
		return null;
	}

	/**
	 * The member of the type with the given name, or null.
	 *
	 * @param deep look in sub-groups too.
	 */
	public <X> X find(String name, Class<X> type, boolean deep)
	{
		Collection<? extends IPyroObject> objs = deep ? getDeepMembers() : d_members;
		for (IPyroObject obj : objs)
		{
			if (type.isInstance(obj) && obj instanceof INamed named && Objects.equals(named.getName(), name))
			{
				return type.cast(obj);
			}
		}
		return null;
	}

	/** Adds the object at the end; false if it is not accepted or already a member. */
	public boolean add(IPyroObject obj)
	{
		return insert(d_members.size(), obj);
	}

	/** Adds the object at the index; false if it is not accepted or already a member. */
	@SuppressWarnings("unchecked")
	public boolean insert(int index, IPyroObject obj)
	{
		// Membership is by identity, so an equal but different object can still be added.
		if (!accept(obj) || indexOf(obj) >= 0)
		{
			return false;
		}
		// The index must lie in 0..size; a bad index throws before the domain is set or any event
		// is sent.
		d_members.add(index, (T) obj);
		// The member takes the group's model, which is null while the group is in no model.
		obj.setDomain(getDomain(), this);
		if (getDomain() != null)
		{
			getDomain().getEvents().added(obj);
		}
		changedEvt(PyroMod.EVT_CHILDREN_ADDED);
		return true;
	}

	public boolean addAll(Collection<? extends IPyroObject> objs)
	{
		pauseUpdates();
		boolean changed = false;
		for (IPyroObject obj : objs)
		{
			changed |= add(obj);
		}
		resumeUpdates();
		return changed;
	}

	/** Removes the member; false if it is not a member. */
	public boolean remove(IPyroObject obj)
	{
		int index = indexOf(obj);
		if (index < 0)
		{
			return false;
		}
		d_members.remove(index);
		PyroMod domain = getDomain();
		obj.setDomain(null, null);
		if (domain != null)
		{
			domain.getEvents().removed(obj);
		}
		changedEvt(PyroMod.EVT_CHILDREN_REMOVED);
		return true;
	}

	public boolean removeAll(Collection<? extends IPyroObject> objs)
	{
		pauseUpdates();
		boolean changed = false;
		for (IPyroObject obj : objs)
		{
			changed |= remove(obj);
		}
		resumeUpdates();
		return changed;
	}

	/** The index of the member (the same object), or -1. */
	public int indexOf(IPyroObject obj)
	{
		for (int m = 0; m < d_members.size(); m++)
		{
			if (d_members.get(m) == obj)
			{
				return m;
			}
		}
		return -1;
	}

	/** Puts the members in the given order (which must hold the same members). */
	@SuppressWarnings("unchecked")
	public void reorder(Collection<? extends IPyroObject> newOrder)
	{
		// The order is copied first because newOrder may be d_members itself, which clear would
		// empty.
		List<IPyroObject> order = new ArrayList<>(newOrder);
		d_members.clear();
		for (IPyroObject obj : order)
		{
			d_members.add((T) obj);
		}
		changedEvt(PyroMod.EVT_CHILDREN_ADDED);
	}

	/**
	 * Whether the members are saved with the group (true unless a subclass saves what it keeps itself).
	 */
	protected boolean getSerializeMembersEnabled()
	{
		return true;
	}

	private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException
	{
		out.defaultWriteObject();
		if (getSerializeMembersEnabled())
		{
			// d_members is transient, so it is written by hand, after the default fields.
			out.writeObject(new ArrayList<>(d_members));
		}
	}

	@SuppressWarnings("unchecked")
	private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		// A transient field is null after reading, so the list is made anew. The members are read
		// only when the same flag as at writing allows it.
		d_members = new ArrayList<>();
		if (getSerializeMembersEnabled())
		{
			d_members.addAll((List<T>) in.readObject());
		}
	}

	/** A copy holding copies of the members, in no model. */
	@Override
	@SuppressWarnings("unchecked")
	public Object clone()
	{
		Composite<T> clone = (Composite<T>) super.clone();
		// Without a new list, the clone would share the members list with this group.
		clone.d_members = new ArrayList<>();
		for (T member : d_members)
		{
			T copy = (T) member.clone();
			clone.d_members.add(copy);
			// The copies belong to the clone and to no model.
			copy.setDomain(null, clone);
		}
		return clone;
	}
}
