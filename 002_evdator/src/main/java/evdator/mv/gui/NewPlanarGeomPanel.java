package evdator.mv.gui;

import melvotra.gui.GridBagHelper;
import melvotra.units.UnitDouble;

import evdator.Intl;
import evdator.builders.PlanarGeomBuilder;
import evdator.data.EvdatorData;
import evdator.gui.APropEditPanel;
import evdator.gui.MerlinUDF;
import evdator.unitsystem.UnitSystem;

/**
 * Base of the panels of the tools drawing planar room geometry: sections chosen by option bits, the first
 * being the elevation (Z) of the working plane the shape is drawn on.
 *
 * @param <T> the builder the panel edits
 */
public abstract class NewPlanarGeomPanel<T extends PlanarGeomBuilder> extends APropEditPanel<T>
{
	private static final long serialVersionUID = 1L;

	/** option: show the working plane elevation = {@value} */
	public static final int PANEL_Z_LOC = 1;

	/**
	 * @param data the model the shapes are drawn in
	 * @param options the sections to show (bits)
	 */
	public NewPlanarGeomPanel(EvdatorData data, int options)
	{
		super();
		if (testOption(options, PANEL_Z_LOC))
			addSection(new ZLocPanel<T>());
	}

	/** @return whether the option bit is set in options */
	protected static boolean testOption(int options, int option)
	{
		return (options & option) == option;
	}

	/** Elevation of the working plane. */
	private static class ZLocPanel<T extends PlanarGeomBuilder> extends APropEditPanel<T>
	{
		private static final long serialVersionUID = 1L;
		private final MerlinUDF d_z = initValueField(new MerlinUDF(UnitSystem.LENGTH));

		public ZLocPanel()
		{
			super(PlanarGeomBuilder.Z_LOC);
			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(Intl.intl("Z:"), d_z);
		}

		@Override
		protected void updateToProps(T props)
		{
			props.setZLoc((UnitDouble)d_z.getValue());
		}

		@Override
		protected void updateFromProps(T props)
		{
			d_z.setValue(props.getZLoc());
		}
	}
}
