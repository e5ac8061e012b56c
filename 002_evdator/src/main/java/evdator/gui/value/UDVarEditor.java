/*
 * Summarizes and edits variant UnitDouble values around one prototype field: the field's format
 * supplies the unit for summaries, and the field, together with any added messages, goes into the
 * DefaultVarEditorPnl that getEditorPanel builds. load and save cast their panel to
 * DefaultVarEditorPnl, so they work only with a panel from getEditorPanel.
 */
package evdator.gui.value;

import static evdator.Intl.intl;

import java.util.ArrayList;
import java.util.List;

import melvotra.gui.ValueField;
import melvotra.gui.format.UnitDoubleFormat;
import melvotra.gui.guiFormattedFld;
import melvotra.gui.guiPanel;
import melvotra.units.IUnitSrc;
import melvotra.units.UnitDouble;
import melvotra.util.Global;

import evdator.data.value.ConstVariant;
import evdator.data.value.DiscreteVariant;
import evdator.data.value.IVariant;
import evdator.util.MerlinUtil;

/**
 * Editor for variant values with unit doubles
 */
public class UDVarEditor implements IVariantEditor<UnitDouble> {
	private final ValueField<UnitDouble> d_protoField;
	private final List<String> d_additionalMessages = new ArrayList<>();

	public UDVarEditor(ValueField<UnitDouble> protoField) {
		d_protoField = protoField;
		((guiFormattedFld.Formatter)d_protoField.getFormatter()).setNullAllowed(true);
	}

	@Override
	public String describe(IVariant<UnitDouble> variant) {
		// Constant variants show their single value, and discrete variants show only their initial
		// value in the field's unit; any other variant yields an empty string.
		if (variant instanceof ConstVariant)
			return String.format(intl("Always %s"), Global.format((UnitDouble)((ConstVariant)variant).value));
		else if (variant instanceof DiscreteVariant<UnitDouble> dvar)
			return String.format(intl("t(0) = %s, ..."), MerlinUtil.format(dvar.initVal, getUnitType()));
		else
			return "";
	}
	
	private IUnitSrc getUnitType() {
		var udFormat = (UnitDoubleFormat)d_protoField.getFormat();
		return udFormat.getUnitType();
	}
	
	/** Add a message to pass to the editor panel **/
	public void addAdditionalMessage(String message) {
		d_additionalMessages.add(message);
	}
	
	/** @inheritDoc */
	@Override
	public guiPanel getEditorPanel(IUnitSrc timeUnit) {
		return DefaultVarEditorPnl.newPnl(timeUnit, UnitDouble.class, d_protoField, d_additionalMessages);
	}

	/** @inheritDoc */
	@Override
	@SuppressWarnings("unchecked")
	public void load(guiPanel editorPanel, IVariant<UnitDouble> variant) {
		var epnl = (DefaultVarEditorPnl<UnitDouble>)editorPanel;
		epnl.load(variant);
	}

	/** @inheritDoc */
	@Override
	@SuppressWarnings("unchecked")
	public IVariant<UnitDouble> save(guiPanel editorPanel) {
		var epnl = (DefaultVarEditorPnl<UnitDouble>)editorPanel;
		return epnl.save();
	}

}
