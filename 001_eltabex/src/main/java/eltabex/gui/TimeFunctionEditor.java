package eltabex.gui;

import java.awt.CardLayout;
import java.util.List;

import javax.swing.JButton;

import eltabex.Intl;
import eltabex.domain.TimeFunction;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.ramp.RampInputs;
import eltabex.unitsystem.UnitSystem;

import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.units.UnitDouble;

/**
 * The fields of a {@link TimeFunction}: a label, a combo box of its kinds (FDS default, tanh, t-squared,
 * custom) and an editor showing the kind's value (the time constant, or a button editing the custom ramp).
 * The caller places the three in its form.
 */
public class TimeFunctionEditor
{
	private static final String DEFAULT = Intl.intl("Default");
	private static final String TANH = Intl.intl("Tanh");
	private static final String TSQUARED = Intl.intl("t\u00b2");
	private static final String CUSTOM = Intl.intl("Custom");
	private static final String NONE_CARD = "NONE";
	private static final String TAU_CARD = "TAU";
	private static final String RAMP_CARD = "RAMP";

	private final guiLabel d_label;
	private final guiComboBox<String> d_combo = new guiComboBox<>(DEFAULT, TANH, TSQUARED, CUSTOM);
	private final CardLayout d_cards = new CardLayout();
	private final guiPanel d_editor = new guiPanel(d_cards);
	private final ValueField<UnitDouble> d_tau;
	private Ramp d_ramp;

	/**
	 * @param label the text of the label.
	 * @param tauUnitType the unit type of the time constant.
	 */
	public TimeFunctionEditor(String label, int tauUnitType)
	{
		d_label = new guiLabel(label + ":");
		d_tau = ValueFields.udFld(UnitSystem.getSource(tauUnitType));
		d_tau.setValue(new UnitDouble(1, UnitSystem.getSource(tauUnitType).getUnit()));
		JButton edit = new JButton(Intl.intl("Edit..."));
		edit.addActionListener(e -> editRamp());
		d_editor.add(new guiPanel(), NONE_CARD);
		d_editor.add(d_tau, TAU_CARD);
		d_editor.add(edit, RAMP_CARD);
		d_combo.addActionListener(e -> showCard());
		showCard();
	}

	public guiLabel getLabel()
	{
		return d_label;
	}

	public guiComboBox<String> getCombo()
	{
		return d_combo;
	}

	public guiPanel getEditor()
	{
		return d_editor;
	}

	/** Shows the function. */
	public void loadFunction(TimeFunction func)
	{
		d_ramp = null;
		if (func instanceof TimeFunction.Tanh tanh)
		{
			d_combo.setSelectedItem(TANH);
			d_tau.setValue(tanh.tau);
		}
		else if (func instanceof TimeFunction.TSquared tsq)
		{
			d_combo.setSelectedItem(TSQUARED);
			d_tau.setValue(tsq.tau);
		}
		else if (func instanceof TimeFunction.Custom custom)
		{
			d_combo.setSelectedItem(CUSTOM);
			d_ramp = custom.val.clone();
		}
		else
		{
			d_combo.setSelectedItem(DEFAULT);
		}
		showCard();
	}

	/** The function entered. */
	public TimeFunction saveFunction()
	{
		Object kind = d_combo.getSelectedItem();
		if (TANH.equals(kind))
		{
			return TimeFunction.newTanh(d_tau.getValue());
		}
		if (TSQUARED.equals(kind))
		{
			return TimeFunction.newTSquared(d_tau.getValue());
		}
		if (CUSTOM.equals(kind) && d_ramp != null)
		{
			return TimeFunction.newCustom(d_ramp);
		}
		return TimeFunction.newDefault();
	}

	/** A time constant must be positive; a custom function needs a ramp. */
	public boolean validateData(boolean showWarn, boolean allowModify)
	{
		Object kind = d_combo.getSelectedItem();
		if ((TANH.equals(kind) || TSQUARED.equals(kind))
				&& (d_tau.getValue() == null || d_tau.getValue().getValueNoUnit() <= 0))
		{
			if (showWarn)
			{
				guiDialog.showInvalidEntryMessage(d_editor, String.format(Intl.intl("%s must be positive."),
						d_label.getText().replace(":", "")));
			}
			if (allowModify)
			{
				d_tau.requestFocus();
			}
			return false;
		}
		if (CUSTOM.equals(kind) && (d_ramp == null || d_ramp.getRecords().isEmpty()))
		{
			if (showWarn)
			{
				guiDialog.showInvalidEntryMessage(d_editor, Intl.intl("Please enter the values of the custom ramp."));
			}
			return false;
		}
		return true;
	}

	private void showCard()
	{
		Object kind = d_combo.getSelectedItem();
		d_cards.show(d_editor,
				TANH.equals(kind) || TSQUARED.equals(kind) ? TAU_CARD : CUSTOM.equals(kind) ? RAMP_CARD : NONE_CARD);
	}

	/** Edits the custom ramp of fractions over time. */
	private void editRamp()
	{
		Ramp ramp = d_ramp != null ? d_ramp
				: new Ramp(List.of(), RampInputs.TIME, RampInputs.TIME, UnitSystem.FRACTION);
		RampFuncDlg dlg = RampFuncDlg.newTimeFracDlg(ramp);
		if (dlg.doModal() == guiDialog.OK)
		{
			d_ramp = dlg.getRamp();
			d_editor.setModified(true);
		}
	}
}
