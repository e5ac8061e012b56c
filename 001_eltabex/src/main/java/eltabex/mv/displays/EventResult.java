package eltabex.mv.displays;

/** What the handling of one delivery of model events found that the view must still bring up to date. */
public class EventResult
{
	/** The group box (the groups new objects go to) must be filled again. */
	public boolean d_groupBoxUpdateNeeded;
	/** The selection changed: the tools working on the selection must check it again. */
	public boolean d_selectionChanged;
}
