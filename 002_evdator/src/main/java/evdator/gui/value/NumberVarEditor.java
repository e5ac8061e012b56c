/*
 * Describes numeric variants through the prototype field's formatter and hands panel creation,
 * loading and saving to DefaultVarEditorPnl. load and save cast their panel argument to
 * DefaultVarEditorPnl, so they expect a panel returned by getEditorPanel.
 */
package evdator.gui.value;

import java.util.Collections;

import melvotra.gui.ValueField;
import melvotra.gui.guiFormattedFld;
import melvotra.gui.guiPanel;
import melvotra.units.IUnitSrc;

import evdator.Intl;
import evdator.data.value.ConstVariant;
import evdator.data.value.DiscreteVariant;
import evdator.data.value.IVariant;

public class NumberVarEditor<T extends Number> implements IVariantEditor<T> {

	private final Class<T> d_type;
	private final ValueField<T> d_protoField;
	public NumberVarEditor(Class<T> type, ValueField<T> protoField) {
		d_type = type;
		d_protoField = protoField;
		// This changes the formatter of the caller's prototype field itself, so that field also
		// allows null afterwards.
		getFormatter().setNullAllowed(true);
	}
	private guiFormattedFld.Formatter<T> getFormatter() {
		return (guiFormattedFld.Formatter<T>)d_protoField.getFormatter();
	}
	@Override
	public String describe(IVariant<T> variant) {
		guiFormattedFld.Formatter<T> format = getFormatter();
		if(variant instanceof ConstVariant) {
			return String.format(Intl.intl("Always %s"),format.valueToString(((ConstVariant<T>)variant).value));
		} else if(variant instanceof DiscreteVariant) {
			DiscreteVariant<T> dvar = (DiscreteVariant<T>)variant;
			// Only the initial value is shown, followed by an ellipsis for the later steps.
			return String.format(Intl.intl("t(0) = %s, ..."),format.valueToString(dvar.initVal));
		}
		// Variants that are neither constant nor discrete get an empty description.
		return "";
	}
	@Override
	public guiPanel getEditorPanel(IUnitSrc timeUnit) {
		// No extra options are passed, so the panel shows only its default controls.
		return DefaultVarEditorPnl.newPnl(timeUnit, d_type, d_protoField, Collections.emptyList());
	}
	@Override
	public void load(guiPanel editorPanel, IVariant<T> variant) {
		@SuppressWarnings("unchecked")
		DefaultVarEditorPnl<T> epnl = (DefaultVarEditorPnl<T>)editorPanel;
		epnl.load(variant);
	}
	@Override
	public IVariant<T> save(guiPanel editorPanel) {
		@SuppressWarnings("unchecked")
		DefaultVarEditorPnl<T> epnl = (DefaultVarEditorPnl<T>)editorPanel;
		return epnl.save();
	}
}
