package eltabex.gui.output;

import java.text.ParseException;
import java.util.function.Predicate;

import eltabex.EltaBex;
import eltabex.Intl;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.ObjectQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.QuantityUtil;

import melvotra.gui.table.guiTable;

/**
 * Copies a table's quantity cells as their text (e.g. <tt>VOLUME FRACTION (CARBON DIOXIDE)</tt>) and pastes
 * such text back as the quantity it names, among those the filter accepts (those taken of objects with the
 * objects of the open model).
 */
public class QuantityClipboard implements guiTable.IClipboard
{
	private final Predicate<Quantity> d_filter;

	public QuantityClipboard(Predicate<Quantity> filter)
	{
		d_filter = filter;
	}

	@Override
	public String copy(Object value)
	{
		return value instanceof IQuantity q ? q.getDescription() : "";
	}

	@Override
	public Object paste(String text) throws ParseException
	{
		String t = text.trim();
		for (Quantity q : QuantityUtil.generateStaticQuantities(d_filter, false))
		{
			if (q.getDescription().equalsIgnoreCase(t) || q.getFDSName().equalsIgnoreCase(t))
			{
				return q;
			}
		}
		EltaBex app = EltaBex.getApp();
		if (app != null)
		{
			for (ObjectQuantity q : QuantityUtil.generateAllObjectQuanties(app.getMediator(), d_filter, false))
			{
				if (q.getDescription().equalsIgnoreCase(t))
				{
					return q;
				}
			}
		}
		throw new ParseException(String.format(Intl.intl("\"%s\" is not a quantity of this column."), t), 0);
	}
}
