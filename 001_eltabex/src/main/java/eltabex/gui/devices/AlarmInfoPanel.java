package eltabex.gui.devices;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.domain.devices.AlarmInfo;
import eltabex.domain.quantity.IQuantity;
import eltabex.unitsystem.UnitSystem;

import melvotra.gui.GridBagHelper;
import melvotra.gui.LinkStatus;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.units.UnitDouble;

/**
 * The alarm of a measuring device: whether it has a set point, the set point in the unit of the measured
 * quantity, and whether it trips when the value rises above or falls below it.
 */
public class AlarmInfoPanel extends guiPanel
{
	private static final long serialVersionUID = 1L;

	/** The bit of {@link AlarmInfo#tripFlags} of an alarm that trips when the value rises above the set point. */
	public static final int TRIP_ABOVE = 0x1;

	/** The fields of an alarm, to be placed in a form. */
	public static class AlarmInfoPanelModel
	{
		private final guiCheckBox d_enabled = new guiCheckBox(Intl.intl("Activate at Setpoint"));
		private final guiLabel d_setpointLbl = new guiLabel(Intl.intl("Setpoint:"));
		private final ValueField<UnitDouble> d_setpoint;
		private final guiLabel d_tripLbl = new guiLabel(Intl.intl("Trip Direction:"));
		private final guiComboBox<String> d_trip;
		private static final String ABOVE = Intl.intl("Rising above setpoint");
		private static final String BELOW = Intl.intl("Falling below setpoint");

		/** The fields of an alarm whose set point has the unit type. */
		public AlarmInfoPanelModel(int unitType)
		{
			d_setpoint = ValueFields.udFld(UnitSystem.getSource(unitType));
			d_setpoint.setValue(new UnitDouble(0, UnitSystem.getSource(unitType).getUnit()));
			d_trip = new guiComboBox<>(ABOVE, BELOW);
			LinkStatus.link(d_enabled, d_setpointLbl, d_setpoint, d_tripLbl, d_trip);
		}

		/** Adds the fields as rows of the form, indented by the given steps. */
		public void addComponents(GridBagHelper gbh, int indent)
		{
			for (int m = 0; m < indent; m++)
			{
				gbh.indent();
			}
			gbh.addRow(d_enabled, GridBagHelper.REMAINING);
			gbh.indent();
			gbh.addRow(d_setpointLbl, d_setpoint);
			gbh.addRow(d_tripLbl, d_trip);
			gbh.unindent();
			for (int m = 0; m < indent; m++)
			{
				gbh.unindent();
			}
		}

		/** Shows the alarm (none if null), its set point in the unit type. */
		public void load(int unitType, AlarmInfo alarm)
		{
			setUnitType(unitType);
			d_enabled.setSelected(alarm != null);
			if (alarm != null)
			{
				d_setpoint.setValue(alarm.setpoint);
				d_trip.setSelectedItem((alarm.tripFlags & TRIP_ABOVE) != 0 ? ABOVE : BELOW);
			}
			else
			{
				d_trip.setSelectedItem(ABOVE);
			}
		}

		/** The set point takes the unit type (its value converted if the unit fits, else kept). */
		void setUnitType(int unitType)
		{
			UnitDouble old = d_setpoint.getValue();
			Unit unit = UnitSystem.getSource(unitType).getUnit();
			if (old != null && !old.getUnit().isCompatible(unit))
			{
				// a value the new unit cannot show is not kept while the unit changes
				d_setpoint.setValue(null);
			}
			ValueFields.setUnitSource(d_setpoint, UnitSystem.getSource(unitType));
			if (old == null)
			{
				d_setpoint.setValue(new UnitDouble(0, unit));
			}
			else if (!old.getUnit().isCompatible(unit))
			{
				d_setpoint.setValue(new UnitDouble(old.getValueNoUnit(), unit));
			}
		}

		/** The alarm entered, or null if the device has none. */
		public AlarmInfo save()
		{
			if (!d_enabled.isSelected() || d_setpoint.getValue() == null)
			{
				return null;
			}
			return new AlarmInfo(d_setpoint.getValue(), ABOVE.equals(d_trip.getSelectedItem()) ? TRIP_ABOVE : 0);
		}
	}

	private final AlarmInfoPanelModel d_model;

	/** The alarm of a device measuring the quantity (none yet: its unit is that of the fraction). */
	public AlarmInfoPanel(IQuantity currentMsr)
	{
		d_model = new AlarmInfoPanelModel(currentMsr != null ? currentMsr.get().unitType : UnitSystem.FRACTION);
		GridBagHelper gbh = new GridBagHelper(this);
		d_model.addComponents(gbh, 0);
		gbh.finalizeRows();
	}

	/** The device measures another quantity: the set point takes its unit. */
	public void setCurrentMsr(IQuantity msr)
	{
		if (msr != null)
		{
			d_model.setUnitType(msr.get().unitType);
		}
	}

	/** Shows the alarm of a device measuring the quantity (none if null). */
	public void load(IQuantity msr, AlarmInfo alarm)
	{
		d_model.load(msr != null ? msr.get().unitType : UnitSystem.FRACTION, alarm);
	}

	/** The alarm entered, or null if the device has none. */
	public AlarmInfo save()
	{
		return d_model.save();
	}
}
