package eltabex.gui.geom;

import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Property;
import eltabex.domain.geom.PartCloud;
import eltabex.unitsystem.UnitSystem;

import melvotra.gui.GridBagHelper;
import melvotra.gui.LinkStatus;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.guiButtonGroup;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiPanel;
import melvotra.gui.guiRadioButton;
import melvotra.units.UnitDouble;
import melvotra.util.IntVR;
import melvotra.util.Pair;

/** The panels of the properties of particle clouds: how many particles they start with and how they are put in. */
public final class PartCloudEditor
{
	private PartCloudEditor()
	{
	}

	/** The number of particles a cloud starts with. */
	public static class DropletCountPanel extends guiPanel
	{
		private static final long serialVersionUID = 1L;

		private final ValueField<Integer> d_count = ValueFields.intFld(1, IntVR.ge(1));

		/**
		 * @param mixedAllowed the field may be left empty (the clouds edited differ: each keeps its own).
		 */
		public DropletCountPanel(boolean mixedAllowed)
		{
			d_count.setNullAllowed(mixedAllowed);
			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(Intl.intl("Number of Particles:"), d_count, 1.0);
			gb.finalizeRows();
		}

		public void loadData(Property<PartCloud.IDropletCount> count)
		{
			PartCloud.IDropletCount c = count.get();
			d_count.setValue(count.isMixed() || c == null ? null : c.getNumDrops(null));
		}

		/** The count entered (mixed if left empty). */
		public Property<PartCloud.IDropletCount> saveData()
		{
			Integer count = d_count.getValue();
			return count == null ? Property.mixed() : Property.of(new PartCloud.ConstDropletCount(count));
		}

		/** Particles are counted whatever their mass and region. */
		public void updateEnabled(Property<Boolean> massless, Property<Boolean> geom3d)
		{
			d_count.setEnabled(isEnabled());
		}
	}

	/**
	 * How the particles of a cloud are put in: once at the start, or a mass every time interval; and the mass
	 * of particles per volume of the region. Massless particles have no mass, and a region that is not a
	 * volume has no mass per volume.
	 */
	public static class InsertionPanel extends guiPanel
	{
		private static final long serialVersionUID = 1L;

		private final Function<Object, Stream<String>> d_names;
		private final guiRadioButton d_once = new guiRadioButton(Intl.intl("Insert once, at the start"));
		private final guiRadioButton d_periodic = new guiRadioButton(Intl.intl("Insert periodically"));
		private final ValueField<UnitDouble> d_dt = ValueFields.udFld(UnitSystem.getSource(UnitSystem.TIME));
		private final ValueField<UnitDouble> d_massPerTime = ValueFields.udFld(UnitSystem.getSource(UnitSystem.MASS_FLOW));
		private final guiCheckBox d_specifyMassPerVol = new guiCheckBox(Intl.intl("Mass per Volume:"));
		private final ValueField<UnitDouble> d_massPerVol = ValueFields.udFld(UnitSystem.getSource(UnitSystem.DENSITY));
		private boolean d_massless;
		private boolean d_geom3d = true;

		/**
		 * @param names the names of the clouds edited, for messages.
		 * @param mixedAllowed fields may be left empty (the clouds edited differ: each keeps its own).
		 */
		public InsertionPanel(PyroMod mediator, Function<Object, Stream<String>> names, boolean mixedAllowed)
		{
			d_names = names;
			d_dt.setNullAllowed(mixedAllowed);
			d_massPerTime.setNullAllowed(mixedAllowed);
			d_massPerVol.setNullAllowed(mixedAllowed);
			new guiButtonGroup(d_once, d_periodic);
			d_once.setSelected(true);
			LinkStatus.link(d_periodic, d_dt, d_massPerTime);
			LinkStatus.link(d_specifyMassPerVol, d_massPerVol);
			d_dt.setValue(new UnitDouble(1, UnitSystem.getSource(UnitSystem.TIME).getUnit()));
			d_massPerTime.setValue(new UnitDouble(0.01, UnitSystem.getSource(UnitSystem.MASS_FLOW).getUnit()));
			d_massPerVol.setValue(new UnitDouble(1, UnitSystem.getSource(UnitSystem.DENSITY).getUnit()));
			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(d_once, GridBagHelper.REMAINING);
			gb.addRow(d_periodic, GridBagHelper.REMAINING);
			gb.indent();
			gb.addRow(Intl.intl("Insertion Interval:"), d_dt, 1.0);
			gb.addRow(Intl.intl("Mass per Interval Time:"), d_massPerTime, 1.0);
			gb.unindent();
			gb.addRow(d_specifyMassPerVol, d_massPerVol, 1.0);
			gb.finalizeRows();
		}

		/** Shows the insertion (null: once at the start) and the mass per volume (null: not given). */
		public void loadData(PartCloud.IInsertion insertion, UnitDouble massPerVolume)
		{
			if (insertion instanceof PartCloud.InsertPeriodically ip)
			{
				d_periodic.setSelected(true);
				d_dt.setValue(ip.dt);
				d_massPerTime.setValue(ip.massPerTime);
			}
			else
			{
				d_once.setSelected(true);
			}
			d_specifyMassPerVol.setSelected(massPerVolume != null);
			if (massPerVolume != null)
			{
				d_massPerVol.setValue(massPerVolume);
			}
			updateFields();
		}

		/** The insertion entered (null: once at the start) and the mass per volume (null: not given). */
		public Pair<PartCloud.IInsertion, UnitDouble> saveData()
		{
			PartCloud.IInsertion insertion = d_periodic.isSelected() && !d_massless
					? new PartCloud.InsertPeriodically(d_dt.getValue(), d_massPerTime.getValue()) : null;
			UnitDouble massPerVol = d_specifyMassPerVol.isSelected() && !d_massless && d_geom3d ? d_massPerVol.getValue()
					: null;
			return new Pair<>(insertion, massPerVol);
		}

		/** Masses apply to particles with mass only; a mass per volume to a region that is a volume only. */
		public void updateEnabled(Property<Boolean> massless, Property<Boolean> geom3d)
		{
			d_massless = Boolean.TRUE.equals(massless.get());
			d_geom3d = !Boolean.FALSE.equals(geom3d.get());
			updateFields();
		}

		private void updateFields()
		{
			d_periodic.setEnabled(!d_massless);
			d_once.setEnabled(!d_massless);
			if (d_massless)
			{
				d_once.setSelected(true);
			}
			d_specifyMassPerVol.setEnabled(!d_massless && d_geom3d);
		}

		@Override
		public boolean validateData(boolean showWarn, boolean allowModify)
		{
			if (d_periodic.isSelected() && !d_massless && d_dt.getValue() != null && d_dt.getValue().getValueNoUnit() <= 0)
			{
				if (showWarn)
				{
					guiDialog.showInvalidEntryMessage(this, String.format(
							Intl.intl("The insertion interval of %s must be positive."),
							d_names.apply(null).collect(Collectors.joining(", "))));
				}
				return false;
			}
			return super.validateData(showWarn, allowModify);
		}
	}
}
