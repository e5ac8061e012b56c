package eltabex.gui;

import java.awt.CardLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JButton;

import eltabex.Intl;
import eltabex.domain.ramp.IRampInput;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.variant.ConstProfile;
import eltabex.domain.variant.DefRampProfile;
import eltabex.domain.variant.Variant;
import eltabex.domain.variant.VariantProfile;
import eltabex.unitsystem.UnitSystem;

import melvotra.gui.GridBagHelper;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.units.UnitDouble;

/**
 * The fields of a {@link Variant} value: a label, a combo box of the kinds its profile offers (FDS default,
 * constant, ramp) and an editor showing the kind's value (a value field, or a button editing the ramp). The
 * caller places the three in its form.
 */
public class VariantEditor
{
	private static final String NONE_CARD = "NONE";
	private static final String CONST_CARD = "CONST";
	private static final String RAMP_CARD = "RAMP";

	private final String d_valDesc;
	private final boolean d_fractional;
	private final guiLabel d_label;
	private final guiComboBox<VariantProfile.Profile> d_combo;
	private final CardLayout d_cards = new CardLayout();
	private final guiPanel d_editor = new guiPanel(d_cards);
	private final guiPanel d_constPnl = new guiPanel();
	private final guiPanel d_rampPnl = new guiPanel();
	private ValueField<UnitDouble> d_constFld;
	private final guiLabel d_rampLbl = new guiLabel("");
	/** The constant a fractional ramp multiplies. */
	private ValueField<UnitDouble> d_fracConstFld;
	private Ramp d_ramp;

	/**
	 * @param label the text of the label.
	 * @param valDesc what the values are (the column of the ramp's values).
	 * @param profile the kinds the value may take.
	 * @param fractional a ramp is entered as fractions of a constant value.
	 */
	public VariantEditor(String label, String valDesc, VariantProfile profile, boolean fractional)
	{
		d_valDesc = valDesc;
		d_fractional = fractional;
		d_label = new guiLabel(label + ":");
		d_combo = new guiComboBox<>(profile.getProfiles());
		JButton edit = new JButton(Intl.intl("Edit..."));
		edit.addActionListener(e -> editRamp());
		d_editor.add(new guiPanel(), NONE_CARD);
		d_editor.add(d_constPnl, CONST_CARD);
		d_editor.add(d_rampPnl, RAMP_CARD);
		GridBagHelper gb = new GridBagHelper(d_rampPnl, false, 0, 6);
		gb.addRow(edit, d_rampLbl);
		gb.finalizeRows();
		d_combo.addActionListener(e -> profileChanged());
		profileChanged();
	}

	public guiLabel getLabel()
	{
		return d_label;
	}

	public guiComboBox<VariantProfile.Profile> getCombo()
	{
		return d_combo;
	}

	public guiPanel getEditor()
	{
		return d_editor;
	}

	/**
	 * Shows the value (a value no profile accepts shows as the default of the first).
	 *
	 * @param clearModified mark the fields unmodified.
	 */
	public void init(Variant value, boolean clearModified)
	{
		VariantProfile.Profile profile = null;
		for (int m = 0; m < d_combo.getItemCount(); m++)
		{
			if (d_combo.getItemAt(m).accepts(value) || value != null && value.isFractionalRamp()
					&& d_combo.getItemAt(m).getType() == Variant.Type.RAMP)
			{
				profile = d_combo.getItemAt(m);
				break;
			}
		}
		if (profile == null)
		{
			profile = d_combo.getItemAt(0);
			value = profile.getDefault();
		}
		d_combo.setSelectedItem(profile);
		profileChanged();
		d_ramp = null;
		if (value.isConstant())
		{
			d_constFld.setValue((UnitDouble) value.val);
		}
		else if (value.isRamp())
		{
			d_ramp = ((Ramp) value.val).clone();
		}
		else if (value.isFractionalRamp())
		{
			Variant.FractionalRamp frac = (Variant.FractionalRamp) value.val;
			d_ramp = frac.fractionalRamp.clone();
			if (d_fracConstFld != null)
			{
				d_fracConstFld.setValue(frac.constInput);
			}
		}
		updateRampLabel();
		if (clearModified)
		{
			d_editor.setModified(false);
			d_combo.setModified(false);
		}
	}

	/** The value entered. */
	public Variant getValue()
	{
		VariantProfile.Profile profile = (VariantProfile.Profile) d_combo.getSelectedItem();
		if (profile instanceof ConstProfile)
		{
			return Variant.constant(d_constFld.getValue());
		}
		if (profile instanceof DefRampProfile)
		{
			if (d_ramp == null)
			{
				return profile.getDefault();
			}
			return d_fractional ? Variant.fracRamp(d_fracConstFld.getValue(), d_ramp) : Variant.ramp(d_ramp);
		}
		return profile.getDefault();
	}

	/** A constant must be entered; a ramp needs values. */
	public boolean validateData(boolean showWarn, boolean allowModify)
	{
		VariantProfile.Profile profile = (VariantProfile.Profile) d_combo.getSelectedItem();
		if (profile instanceof ConstProfile && d_constFld.getValue() == null)
		{
			return invalid(showWarn, String.format(Intl.intl("Please enter the %s."), d_valDesc.toLowerCase()));
		}
		if (profile instanceof DefRampProfile && (d_ramp == null || d_ramp.getRecords().isEmpty()))
		{
			return invalid(showWarn, String.format(Intl.intl("Please enter the values of the %s ramp."),
					d_label.getText().replace(":", "").toLowerCase()));
		}
		return d_editor.validateData(showWarn, allowModify);
	}

	private boolean invalid(boolean showWarn, String msg)
	{
		if (showWarn)
		{
			guiDialog.showInvalidEntryMessage(d_editor, msg);
		}
		return false;
	}

	/** Shows the editor of the kind chosen (a constant's field takes the profile's unit). */
	private void profileChanged()
	{
		VariantProfile.Profile profile = (VariantProfile.Profile) d_combo.getSelectedItem();
		if (profile instanceof ConstProfile cp)
		{
			d_constPnl.removeAll();
			d_constFld = ValueFields.udFld(UnitSystem.getSource(cp.getUnitType()));
			d_constFld.setValue(cp.getDefaultValue() != null ? cp.getDefaultValue()
					: new UnitDouble(0, UnitSystem.getSource(cp.getUnitType()).getUnit()));
			GridBagHelper gb = new GridBagHelper(d_constPnl, false, 0, 6);
			gb.addRow(d_constFld, 1.0);
			gb.finalizeRows();
			d_cards.show(d_editor, CONST_CARD);
		}
		else if (profile instanceof DefRampProfile rp)
		{
			if (d_fractional && d_fracConstFld == null)
			{
				d_fracConstFld = ValueFields.udFld(UnitSystem.getSource(rp.getUnitType()));
				d_fracConstFld.setValue(new UnitDouble(1, UnitSystem.getSource(rp.getUnitType()).getUnit()));
				d_rampPnl.add(d_fracConstFld);
			}
			d_cards.show(d_editor, RAMP_CARD);
		}
		else
		{
			d_cards.show(d_editor, NONE_CARD);
		}
		d_editor.revalidate();
	}

	/** Edits the ramp in the ramp dialog. */
	private void editRamp()
	{
		if (!(d_combo.getSelectedItem() instanceof DefRampProfile rp))
		{
			return;
		}
		Collection<IRampInput> inputs = new ArrayList<>();
		for (DefRampProfile.Input input : rp.getInputs())
		{
			inputs.add(input.rampInput);
		}
		int unitType = d_fractional ? UnitSystem.FRACTION : rp.getUnitType();
		RampFuncDlg dlg = new RampFuncDlg(rp.getDefaultInput(), unitType, d_valDesc, inputs);
		Ramp ramp = d_ramp != null ? d_ramp : (Ramp) ((Variant) rp.getDefault()).val;
		dlg.loadData(ramp);
		if (dlg.doModal() == guiDialog.OK)
		{
			d_ramp = dlg.getRamp();
			updateRampLabel();
			d_editor.setModified(true);
		}
	}

	private void updateRampLabel()
	{
		List<Ramp.Entry> entries = d_ramp != null ? d_ramp.getRecords() : List.of();
		d_rampLbl.setText(String.format(Intl.intl("(%d points)"), entries.size()));
	}
}
