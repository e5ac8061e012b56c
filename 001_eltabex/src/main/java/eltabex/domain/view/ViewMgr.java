package eltabex.domain.view;

import java.util.List;

import eltabex.domain.Composite;

/**
 * The views of a model, in groups: the root group knows the active view, whose camera and section box the 3D
 * view shows. Changing the active view reports {@link #EVT_ACTIVE_VIEW} on the root.
 */
public abstract class ViewMgr extends Composite<View>
{
	private static final long serialVersionUID = 1L;

	/** Event key: the active view changed. */
	public static final Object EVT_ACTIVE_VIEW = new Object();

	private View d_activeView;

	protected ViewMgr(String name)
	{
		super(name, View.class);
	}

	/** The outermost group of views. */
	public ViewMgr getRoot()
	{
		ViewMgr root = this;
		while (root.getParent() instanceof ViewMgr parent)
		{
			root = parent;
		}
		return root;
	}

	/** The active view: the one made active if it is still among the views, else the first view; null if none. */
	public View getActiveView()
	{
		ViewMgr root = getRoot();
		List<View> views = root.flatten();
		if (views.stream().anyMatch(v -> v == root.d_activeView))
		{
			return root.d_activeView;
		}
		return views.isEmpty() ? null : views.get(0);
	}

	public void setActiveView(View view)
	{
		ViewMgr root = getRoot();
		if (root.d_activeView != view)
		{
			root.d_activeView = view;
			root.changedEvt(EVT_ACTIVE_VIEW);
		}
	}
}
