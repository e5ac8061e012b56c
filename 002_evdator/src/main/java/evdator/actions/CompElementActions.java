/*
 * Reads and writes one named property across a collection of composite elements, with undo.
 * DefProp saves undo state for the elements that define the property locally, found by descending
 * into children, and then sets the value on each given object. Its getter reduces the values to
 * one shared value, NON_UNIFORM, or NOT_SUPPORTED. setProperty wraps this for callers that have
 * only a property key.
 */
package evdator.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import melvotra.util.theUtil;

import evdator.data.Composite;
import evdator.data.ICompElement;
import evdator.data.EvdatorData;

public class CompElementActions
{
	/**
	 * An action to modify a group of objects in an undoable fashion.
	 */
	public interface IObjectProp<ObjT, PropT>
	{
		void set(EvdatorData md, Collection<? extends ObjT> objs, PropT newVal);
		Object get(EvdatorData md, Collection<? extends ObjT> objs);
	}
	
	/**
	 * Default property setter.
	 */
	public static class DefProp<ObjT extends ICompElement, PropT> implements IObjectProp<ObjT, PropT>
	{
		/**
		 * Key used by every get and set; the prop argument of the protected hooks is ignored in
		 * favour of this field.
		 */
		private final Object d_prop;
		
		public DefProp(Object prop)
		{ d_prop = prop; }
		
		public Object getProp()
		{ return d_prop; }
		
		protected void saveState(EvdatorData md, Object prop, Collection<? extends ObjT> objs, PropT newVal)
		{
			// Undo covers the elements that define the property locally, not necessarily the
			// objects passed in.
			List<ICompElement> modObjs = flattenToLocallyDefined(d_prop, objs);
			Undo.insertUndoEntry_propRestore(md, modObjs, d_prop);
		}
		
		protected void set(EvdatorData md, Object prop, ObjT obj, PropT newVal)
		{ obj.setProperty(d_prop, newVal); }
		
		protected Object get(EvdatorData md, Object prop, ObjT obj)
		{ return obj.getProperty(d_prop); }

		protected boolean equal(EvdatorData md, PropT obj1, PropT obj2)
		{ return Objects.equals(obj1, obj2); }
		
		@Override
		public void set(EvdatorData md, Collection<? extends ObjT> objs, PropT newVal)
		{
			// State is saved before any value changes so that the restore sees the old values.
			saveState(md, d_prop, objs, newVal);
			for (ObjT obj : objs)
				set(md, d_prop, obj, newVal);
		}

		@SuppressWarnings("unchecked")
		@Override
		public Object get(EvdatorData md, Collection<? extends ObjT> objs)
		{
			if (objs.isEmpty())
				return ICompElement.NOT_SUPPORTED;
			// Unsupported values are skipped and the first supported one becomes the reference:
			// [NOT_SUPPORTED, 5, 5] gives 5, [5, 6] gives NON_UNIFORM, and an all-unsupported list
			// gives NOT_SUPPORTED.
			PropT val = (PropT)ICompElement.NOT_SUPPORTED;
			for (ObjT obj : objs)
			{
				PropT val2 = (PropT)get(md, d_prop, obj);
				if (val2 == ICompElement.NON_UNIFORM)
					return ICompElement.NON_UNIFORM;
				if (val2 == ICompElement.NOT_SUPPORTED)
					continue;
				if (val == ICompElement.NOT_SUPPORTED)
				{
					val = val2;
					continue;
				}
				if (!equal(md, val, val2))
					return ICompElement.NON_UNIFORM;
			}
			return val;
		}
	}
	
	/**
	 * Set the given, generically-named property on a set of composite objects.
	 * The undo state is saved for the objects, or their descendants, that
	 * define the property locally.
	 * 
	 * This is an undoable action.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void setProperty(Object prop, Collection<? extends ICompElement> objs, Object newval)
	{
		// The undo entry is recorded against the domain that owns the objects.
		EvdatorData md = Composite.getDomain(objs);
		
		((IObjectProp)new DefProp(prop)).set(md, objs, newval);
	}
	
	public static List<ICompElement> flattenToLocallyDefined(Object prop, Collection<? extends ICompElement> objs)
	{
		List<ICompElement> modObjs = new ArrayList<ICompElement>();
		flattenToLocallyDefined(prop, objs, modObjs);
		return modObjs;
	}
	
	/**
	 * Depth-first: an element that defines the property is taken and its children are not
	 * searched; otherwise the search goes on through its ICompElement children.
	 */
	private static void flattenToLocallyDefined(Object prop, Collection<? extends ICompElement> objs, List<ICompElement> result)
	{
		for (ICompElement obj : objs)
		{
			if (obj.getPropTypes(1).contains(prop))
			{
				result.add(obj);
				continue;
			}
			
			flattenToLocallyDefined(prop, theUtil.filter(obj.getChildren(), ICompElement.class), result);
		}
	}
}
