package eltabex.gui;

import melvotra.gui.GridBagHelper;

/** A part of a form that puts its rows into a grid-bag layout, to line up with the form's other rows. */
public interface IGridBagAdder
{
	/** Adds the part's rows. */
	void add(GridBagHelper gb);
}
