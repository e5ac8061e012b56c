package eltabex.domain.tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

import eltabex.domain.view.View;

import melvotra.util.AUndoableTask;
import melvotra.util.IPropertySet;
import melvotra.util.Task;

/** Tasks that set a property of views. */
public final class ViewPropTask
{
	private ViewPropTask()
	{
	}

	/** Sets the property of each view (the i-th to value(view, i)); undoing restores the old values. */
	public static <T> Task set(List<View> views, IPropertySet.Prop<T> prop, BiFunction<View, Integer, T> value)
	{
		return new AUndoableTask()
		{
			private final List<T> d_old = new ArrayList<>();
			private final List<Boolean> d_defined = new ArrayList<>();

			@Override
			public void run()
			{
				d_old.clear();
				d_defined.clear();
				for (int m = 0; m < views.size(); m++)
				{
					View view = views.get(m);
					d_defined.add(view.isDefined(prop));
					d_old.add(view.get(prop));
					view.set(prop, value.apply(view, m));
				}
			}

			@Override
			public void undo()
			{
				for (int m = views.size() - 1; m >= 0; m--)
				{
					if (d_defined.get(m))
					{
						views.get(m).set(prop, d_old.get(m));
					}
					else
					{
						views.get(m).remove(prop);
					}
				}
			}
		};
	}
}
