/*
 * Opens a manager dialog listing every object of one type found under a root composite. run takes
 * the root from the given function and calls editObject with no initial object. editObject posts
 * work to the UI side that builds a CompositeManager, sorting by a name property without regard to
 * case, and hands it to the dialog factory. The manager flattens the composite on every call, so
 * it reflects the current contents.
 */
package evdator.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

import evdator.EvdatorApp;
import evdator.data.Composite;
import evdator.data.ICompElement;
import evdator.data.EvdatorData;
import evdator.gui.ManagerDlg;

public class EditObjects<T extends ICompElement> extends AMerlinOp
{
	private final Object d_propName;
	private final Function<EvdatorData, Composite<? super T>> d_getRoot;
	private final BiConsumer<CompositeManager<T>, T> d_createDlg;
	private final Class<T> d_clazz;
	
	public EditObjects(
		Object propName,
		Function<EvdatorData, Composite<? super T>> getRoot,
		BiConsumer<CompositeManager<T>, T> createDlg,
		Class<T> clazz)
	{
		d_propName = propName;
		d_getRoot = getRoot;
		d_createDlg = createDlg;
		d_clazz = clazz;
	}
	
	@Override
	public void run(EvdatorApp app, EvdatorData md)
	{
		Composite<? super T> group = d_getRoot.apply(md);
		// No object is preselected when started from the action.
		editObject(app, md, null, d_propName, group, d_createDlg, d_clazz);
	}
	
	@SuppressWarnings("checkstyle:typename")
	public static <T extends ICompElement, TDlg extends ManagerDlg<?, ?>> void editObject(
		EvdatorApp app, EvdatorData md,
		T init,
		Object propName, 
		Composite<? extends ICompElement> group,
		BiConsumer<CompositeManager<T>, T> createDlg,
		Class<T> clazz)
	{		
		Runnable runner = new Runnable()
		{
			@Override
			public void run()
			{
				Comparator<T> cmp = new Comparator<T>()
				{
					@Override
					public int compare(T o1, T o2)
					{
						// The property value is cast to String, so it must hold text; "abc" sorts
						// before "Bcd".
						String n1 = (String)o1.getProperty(propName);
						String n2 = (String)o2.getProperty(propName);
						return n1.compareToIgnoreCase(n2);
					}
				};
				CompositeManager<T> mgr = new CompositeManager<T>(group, cmp, clazz);
				createDlg.accept(mgr, init);
			}
		};
		
		// Create the dialog later on the UI side.
		md.uiLater(runner);
	}
	
	public static class CompositeManager<T extends ICompElement> implements ManagerDlg.IManager<T>
	{
		private final Composite<?> d_objs;
		private final Class<T> d_clazz;
		private final Comparator<T> d_cmp;
		
		public CompositeManager(Composite<?> objs, Comparator<T> cmp, Class<T> clazz)
		{
			d_objs = objs;
			d_clazz = clazz;
			d_cmp = cmp;
		}
		
		@Override
		public String describe(T obj)
		{ return obj.getName(); }

		@Override
		public Collection<T> getSorted()
		{
			// The flattened result is copied before sorting, so the composite itself is left
			// unchanged.
			List<T> sorted = new ArrayList<T>(d_objs.flatten(d_clazz));
			Collections.sort(sorted, d_cmp);
			return sorted;
		}
		
		@Override
		public int size()
		{ return d_objs.flatten(d_clazz).size(); }
	}
}
