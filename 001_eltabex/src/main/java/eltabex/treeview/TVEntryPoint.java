package eltabex.treeview;

import java.awt.Font;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Consumer;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.UIManager;

import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.Hierarchy;
import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.DepUtil;
import eltabex.domain.dependencies.Dependency;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.AutoRenameTask;
import eltabex.domain.tasks.Tasks;

import melvotra.scene3d.geom.IDisplayableGeomSrc;
import melvotra.util.AUndoableTask;
import melvotra.util.CompositeTask;
import melvotra.util.Task;

/**
 * How the objects of one type behave in the model tree and in the jobs that work on the tree's
 * objects: their names, icons and fonts, their place in the tree (parent, children, category), whether
 * they can be renamed, deleted, pasted or dropped into, and, for containers, how objects are put in and
 * taken out of them. {@link TVEntryPoints#ep} finds the entry point of an object's class.
 * <p>
 * The defaults suit a plain model object: a leaf in the tree (an object holding members shows them),
 * named by its name, in the category (the top group of the model) that holds it or would hold it, and
 * no container. {@link TVEntryPoints.CompositeEP} makes groups containers.
 * <p>
 * Pasting an object <tt>obj</tt> into a container <tt>loc</tt> goes: the category root
 * <tt>root = ep(obj).getCategoryRoot(md, obj)</tt>; the clashing object
 * <tt>existing = ep(root).getConflict(md, root, obj)</tt>; if there is one and
 * <tt>ep(root).isEquivalent(md, root, existing, obj)</tt>, nothing is pasted; else
 * <tt>ep(loc).canPaste(md, loc, obj)</tt> and the task <tt>ep(loc).paste(md, loc, obj, existing, resolution, deps)</tt>.
 *
 * @param <T> the type of the objects.
 */
public class TVEntryPoint<T>
{
	/** The font of objects shown in the tree. */
	protected static final Font s_plain = treeFont();
	/** The font of objects shown highlighted (the active one, the default one, ...). */
	protected static final Font s_bold = s_plain.deriveFont(Font.BOLD);

	/** The types whose changes may need the objects referring to them brought up to date. */
	private static final Set<Class<?>> s_referencedUpdateTypes = new CopyOnWriteArraySet<>();

	private final ImageIcon d_icon;
	private final String d_categoryName;

	/** An entry point of objects without an icon of their own. */
	public TVEntryPoint(String categoryName)
	{
		this(null, categoryName);
	}

	/**
	 * @param icon         the icon the objects show with (may be null).
	 * @param categoryName what one object of the type is called ("Surface", "Mesh", ...).
	 */
	public TVEntryPoint(ImageIcon icon, String categoryName)
	{
		d_icon = icon;
		d_categoryName = categoryName;
	}

	private static Font treeFont()
	{
		Font font = UIManager.getFont("Tree.font");
		return font != null ? font : new Font(Font.DIALOG, Font.PLAIN, 12);
	}

	/**
	 * Records that the dependents of objects of the types must be told when those objects change (see
	 * {@link eltabex.domain.dependencies.IDirectDependent#taskUpdateDep}). Called by the dependents'
	 * classes when they load.
	 */
	public static void registerReferencedUpdateTypes(Class<?>... types)
	{
		Collections.addAll(s_referencedUpdateTypes, types);
	}

	/**
	 * True if a change of the object may need the objects referring to it brought up to date: it is of a
	 * type registered by {@link #registerReferencedUpdateTypes}.
	 */
	public boolean getDependentsMayNeedUpdate(PyroMod md, T obj)
	{
		for (Class<?> type : s_referencedUpdateTypes)
		{
			if (type.isInstance(obj))
			{
				return true;
			}
		}
		return false;
	}

	// ------------------------------------------------------------------------------------------------
	// names and looks

	/** What one object of the type is called. */
	public String getCategoryName()
	{
		return d_categoryName;
	}

	/** What the object is called as a kind of object (may be asked with null for the type). */
	public String getCategoryName(T obj)
	{
		return getCategoryName();
	}

	/** The object's name: the name of a named object, else its text. */
	public String getName(T obj)
	{
		if (obj instanceof INamed named)
		{
			return Objects.toString(named.getName(), "");
		}
		return String.valueOf(obj);
	}

	/** The text of the object's row in the tree. */
	public String getDisplayName(T obj)
	{
		return getName(obj);
	}

	/**
	 * The icons of the object: the normal one and the one shown while the object is disabled (null to
	 * derive it from the normal one). An icon that is made later is handed to <tt>whenDone</tt>.
	 */
	public Icon[] getIcons(PyroMod md, T obj, Consumer<Icon[]> whenDone)
	{
		return new Icon[] { d_icon, null };
	}

	/** The font of the object's row in the tree. */
	public Font getBaseFont(PyroMod md, T obj)
	{
		return s_plain;
	}

	/** Whether the object shows in the 3D view (a group: one of its members does). */
	public boolean isVisible(PyroMod md, T obj)
	{
		return !(obj instanceof IDisplayableGeomSrc geom) || geom.isVisible();
	}

	/** Whether the object is enabled (shown struck out in the tree when not). */
	public boolean isEnabled(PyroMod md, T obj)
	{
		return !(obj instanceof IPyroObject pobj) || pobj.isEnabled();
	}

	/** Whether the object hides what is behind it when picking in the 3D view. */
	public boolean isOccluder(PyroMod md, T obj)
	{
		return true;
	}

	/** Whether drawing tools snap to the object. */
	public boolean isDrawingSnappable(PyroMod md, T obj)
	{
		return true;
	}

	// ------------------------------------------------------------------------------------------------
	// place in the tree

	/** Whether the object is in the model. */
	public boolean objectInModel(PyroMod md, T obj)
	{
		return md != null && obj instanceof IPyroObject pobj && pobj.getDomain() == md;
	}

	/** Whether the object shows in the tree (where its parent shows its members). */
	public boolean showInTree(PyroMod md, T obj)
	{
		return true;
	}

	/** Whether the object has no children in the tree (a group is never a leaf). */
	public boolean isLeaf(PyroMod md, T obj)
	{
		return !(obj instanceof Composite<?>) && getTreeviewChildren(md, obj).isEmpty();
	}

	/** The children of the object in the tree: its members that show in the tree. */
	public Collection<?> getTreeviewChildren(PyroMod md, T obj)
	{
		if (!(obj instanceof IPyroObject pobj))
		{
			return Collections.emptyList();
		}
		List<Object> children = new ArrayList<>();
		for (IPyroObject member : pobj.getMembers())
		{
			if (TVEntryPoints.ep((Object) member).showInTree(md, member))
			{
				children.add(member);
			}
		}
		return children;
	}

	/** The parent of the object in the tree: the object holding it, or the model for its top objects. */
	public Object getTreeviewParent(PyroMod md, T obj)
	{
		if (!(obj instanceof IPyroObject pobj))
		{
			return null;
		}
		if (pobj.getParent() != null)
		{
			return pobj.getParent();
		}
		return md.getMembers().stream().anyMatch(m -> m == obj) ? md : null;
	}

	/**
	 * The top object of the object's category: the outermost group holding the object (a copy not in
	 * the model: the top group of the model that would take it), or null if it has none.
	 */
	public Object getCategoryRoot(PyroMod md, T obj)
	{
		if (!(obj instanceof IPyroObject pobj))
		{
			return null;
		}
		if (pobj.getDomain() == md)
		{
			IPyroObject holder = pobj instanceof Composite<?> ? pobj : pobj.getParent();
			if (holder instanceof Composite<?> comp)
			{
				return Hierarchy.getCategoryRoot(comp);
			}
			if (holder != null)
			{
				return TVEntryPoints.ep((Object) holder).getCategoryRoot(md, holder);
			}
			return null;
		}
		for (IPyroObject member : md.getMembers())
		{
			if (member instanceof Composite<?> comp && comp.accept(pobj))
			{
				return comp;
			}
		}
		return null;
	}

	/** Where a copy of the object is pasted when no place is chosen (null: a place must be chosen). */
	public Object getPasteLocation(PyroMod md, T obj)
	{
		return getCategoryRoot(md, obj);
	}

	// ------------------------------------------------------------------------------------------------
	// renaming and deleting

	/** Whether the user may rename the object. */
	public boolean canRename(PyroMod md, T obj)
	{
		return obj instanceof INamed;
	}

	/**
	 * The objects among which the object's name must be unique: those of its name group in the model
	 * (see {@link PyroMod#getNameGroup}), or null if its name need not be unique.
	 */
	public IRenameGroup getRenameGroup(PyroMod md, T obj)
	{
		Class<?> group = obj == null ? null : PyroMod.getNameGroup(obj.getClass());
		if (group == null)
		{
			return null;
		}
		return pyMod -> Hierarchy.flatten(pyMod.getMembers(), group);
	}

	/** The undoable task that gives the (named) object the new name. */
	public Task getRenameTask(PyroMod md, T obj, String newName)
	{
		INamed named = (INamed) obj;
		return new AUndoableTask()
		{
			private String d_oldName;

			@Override
			public void run()
			{
				d_oldName = named.getName();
				named.setName(newName);
			}

			@Override
			public void undo()
			{
				named.setName(d_oldName);
			}
		};
	}

	/** Whether <tt>child</tt> may be deleted from the object; only containers allow it. */
	public boolean canDelete(PyroMod md, T obj, Object child)
	{
		return false;
	}

	/** Whether objects that depend on the object can exist (false spares looking for them). */
	public boolean mayBeReferenced(PyroMod md, T obj)
	{
		return true;
	}

	// ------------------------------------------------------------------------------------------------
	// container operations (used by the tasks that add, delete, replace and move objects)

	/** Whether the object can hold <tt>child</tt>. */
	public boolean isContainer(PyroMod md, T obj, Object child)
	{
		return false;
	}

	/** Puts the child in the object; false if it was not put in. */
	public boolean add(T obj, Object child)
	{
		return false;
	}

	/** Puts the children in the object; false if none was put in. */
	public boolean addAll(T obj, Collection<?> children)
	{
		boolean changed = false;
		for (Object child : children)
		{
			changed |= add(obj, child);
		}
		return changed;
	}

	/** Takes the child out of the object; false if it was not in it. */
	public boolean remove(T obj, Object child)
	{
		return false;
	}

	/** Takes the children out of the object; false if none was in it. */
	public boolean removeAll(T obj, Collection<?> children)
	{
		boolean changed = false;
		for (Object child : children)
		{
			changed |= remove(obj, child);
		}
		return changed;
	}

	/** Puts the object's children in the given order; a container whose children have no order ignores it. */
	public void reorder(T obj, Collection<?> newOrder)
	{
	}

	// ------------------------------------------------------------------------------------------------
	// pasting

	/**
	 * The object of the category (this entry point's object being the category root) that a pasted
	 * object would clash with, or null.
	 */
	public Object getConflict(PyroMod md, T categoryRoot, Object child)
	{
		return null;
	}

	/** Whether the clashing objects are the same, so that pasting the copy can be skipped. */
	public boolean isEquivalent(PyroMod md, T categoryRoot, Object original, Object copy)
	{
		return original instanceof IPyroObject pobj && pobj.isEquiv(copy);
	}

	/** Whether the object exists only once, along with the object that uses it (a reaction's fuel). */
	public boolean isDependentSingleton(PyroMod md, T obj)
	{
		return false;
	}

	/** Whether a pasted object of the type is merged into the model's one instead of replacing it. */
	public boolean canMerge(PyroMod md, T obj)
	{
		return false;
	}

	/** The merge of the pasted object with the model's one (when {@link #canMerge}). */
	public T mergeToRoot(PyroMod md, T obj)
	{
		return obj;
	}

	/** Whether the object may be pasted into this object. */
	public boolean canPaste(PyroMod md, T obj, Object pasteObj)
	{
		return isContainer(md, obj, pasteObj);
	}

	/**
	 * The task that pastes <tt>newObj</tt> into <tt>pasteLoc</tt>. If it clashes with <tt>existingObj</tt>,
	 * either the pasted object takes the existing one's place (what referred to the existing one is
	 * redirected to it, the existing one is deleted) or it is renamed to a free name.
	 *
	 * @param deps the dependencies of the model (for redirecting).
	 */
	public Task paste(PyroMod md, T pasteLoc, Object newObj, Object existingObj, ConflictResolution cr, DepSnapshot deps)
	{
		IPyroObject pasted = (IPyroObject) newObj;
		if (existingObj == null)
		{
			return new AddTask<>(pasteLoc, pasted);
		}
		CompositeTask<PyroMod> task = new CompositeTask<>(md);
		if (cr == ConflictResolution.OVERWRITE_EXISTING)
		{
			IPyroObject existing = (IPyroObject) existingObj;
			for (Dependency dep : deps.getDependents(existing))
			{
				task.addTask(DepUtil.getReplacementTask(deps, dep.source, existing, pasted));
			}
			task.addTask(Tasks.delete(existing));
		}
		else if (newObj instanceof INamed named)
		{
			task.addTask(new AutoRenameTask<>(md, named));
		}
		task.addTask(new AddTask<>(pasteLoc, pasted));
		return task;
	}

	// ------------------------------------------------------------------------------------------------
	// drag and drop in the tree

	/** Whether objects can be dropped onto the object. */
	public boolean isDroppable(PyroMod md, T target)
	{
		return false;
	}

	/**
	 * Whether the objects may be dropped into the object.
	 *
	 * @param commonParent the nearest object holding all of them.
	 */
	public boolean canDrop(PyroMod md, T obj, Set<?> objs, Object commonParent)
	{
		return false;
	}

	/** The task that moves the dropped objects into the target, at the member position <tt>insertPos</tt>. */
	public Task drop(PyroMod md, T target, int insertPos, Collection<?> objs)
	{
		throw new UnsupportedOperationException(getCategoryName() + " takes no dropped objects");
	}
}
