package eltabex.gui.geom;

import eltabex.Intl;
import eltabex.unitsystem.UnitSystem;

import melvotra.gui.GridBagHelper;
import melvotra.gui.TitleSeparator;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.guiPanel;
import melvotra.units.UnitDouble;

/** The X, Y and Z coordinates of a point, in the length unit of the unit system. */
public class Point3DPanel extends guiPanel
{
	private static final long serialVersionUID = 1L;

	private final ValueField<UnitDouble> d_x = ValueFields.udFld(UnitSystem.getSource(UnitSystem.LENGTH));
	private final ValueField<UnitDouble> d_y = ValueFields.udFld(UnitSystem.getSource(UnitSystem.LENGTH));
	private final ValueField<UnitDouble> d_z = ValueFields.udFld(UnitSystem.getSource(UnitSystem.LENGTH));

	/**
	 * @param title shown above the fields, or null.
	 * @param mixedAllowed a coordinate may be left empty (it differs among the objects edited: unchanged).
	 */
	public Point3DPanel(String title, boolean mixedAllowed)
	{
		d_x.setNullAllowed(mixedAllowed);
		d_y.setNullAllowed(mixedAllowed);
		d_z.setNullAllowed(mixedAllowed);
		GridBagHelper gb = new GridBagHelper(this);
		if (title != null)
		{
			gb.addFilledRow(new TitleSeparator(title));
		}
		gb.addRow(Intl.intl("X:"), d_x, 1.0);
		gb.addRow(Intl.intl("Y:"), d_y, 1.0);
		gb.addRow(Intl.intl("Z:"), d_z, 1.0);
		gb.finalizeRows();
	}

	public UnitDouble x()
	{
		return d_x.getValue();
	}

	public UnitDouble y()
	{
		return d_y.getValue();
	}

	public UnitDouble z()
	{
		return d_z.getValue();
	}

	public void setX(UnitDouble x)
	{
		d_x.setValue(x);
	}

	public void setY(UnitDouble y)
	{
		d_y.setValue(y);
	}

	public void setZ(UnitDouble z)
	{
		d_z.setValue(z);
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		d_x.setEnabled(enabled);
		d_y.setEnabled(enabled);
		d_z.setEnabled(enabled);
	}
}
