package eltabex.domain.view;

import eltabex.Intl;

/** A group of views; the model's root group starts with one view, active. */
public class ViewList extends ViewMgr
{
	private static final long serialVersionUID = 1L;

	/** The model's views: one default view. */
	public ViewList()
	{
		super(Intl.intl("Views"));
		add(new View(Intl.intl("Default View")));
	}

	/** An empty group of views. */
	public ViewList(String name)
	{
		super(name);
	}
}
